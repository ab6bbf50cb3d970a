/*
 * Checks the launcher screen end to end. startApp resolves the launch intent the manifest
 * declares, builds that activity through its lifecycle and drains the main looper. The tests then
 * read the list rows, wait for icons that are loaded off the main thread, and tap rows to see
 * which screen is asked to start. The last test starts a radio screen by hand with a bound
 * AudioService and presses Up.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** Starts the app as Android does: the manifest's MAIN/LAUNCHER activity. */
    static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry, so the test follows
        // whichever activity the manifest names; a null result would end the test with a
        // NullPointerException on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Runs the work the activity posted during setup, so the list rows exist before the caller
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(ListView list, int row, int id) {
        // Only attached rows can be read, because getChildAt returns null for a position outside
        // the laid-out children.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void appStartsOnHomeListingTheRadioScreensWithTheirIcons() throws Exception {
        Activity home = startApp();
        assertEquals(Home.class, home.getClass());
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(5, list.getChildCount());
        assertEquals("Radio 63079", text(list, 0, android.R.id.text1));
        assertEquals("Stations and player", text(list, 0, android.R.id.text2));
        assertEquals("Radio 63384", text(list, 4, android.R.id.text1));

        // The icons arrive from the loader's thread through the main looper.
        long deadline = System.currentTimeMillis() + 5000;
        // All five rows share one deadline, so the whole wait is capped at about five seconds;
        // each pass sleeps 10 ms and idles the looper to deliver any icon posted meanwhile.
        for (int row = 0; row < 5; row++) {
            ImageView icon = list.getChildAt(row).findViewById(android.R.id.icon);
            while (icon.getDrawable() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("icon of row " + row, icon.getDrawable());
        }
        ImageView third = list.getChildAt(2).findViewById(android.R.id.icon);
        // The centre pixel of the third row's icon must be exactly this opaque colour, which ties
        // the row to its bitmap.
        assertEquals(0xFF1976D2, ((BitmapDrawable) third.getDrawable()).getBitmap().getPixel(16, 16));
    }

    /** Taps the row: the screen it asks Android to start. */
    private static Intent tap(Activity home, int row) {
        ListView list = home.findViewById(android.R.id.list);
        // Fires the list's item listener with the row's view, position and id, and the idle that
        // follows lets any posted start request land.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tappingAnEntryOpensItsScreen() throws Exception {
        assertEquals(Radio63079.class.getName(), tap(startApp(), 0).getComponent().getClassName());
    }

    @Test
    public void upOnARadioScreenReturnsHome() throws Exception {
        Intent opened = tap(startApp(), 0);
        // Robolectric binds no service by itself: the screen binds AudioService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null,
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        // The binder is registered before the screen is built, because the screen binds
        // AudioService while it is being set up.
        Activity radio = Robolectric.buildActivity(Radio63079.class, opened).setup().get();
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Home.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
