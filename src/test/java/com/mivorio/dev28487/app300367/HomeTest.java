package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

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
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(ListView list, int row, int id) {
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
        for (int row = 0; row < 5; row++) {
            ImageView icon = list.getChildAt(row).findViewById(android.R.id.icon);
            while (icon.getDrawable() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("icon of row " + row, icon.getDrawable());
        }
        ImageView third = list.getChildAt(2).findViewById(android.R.id.icon);
        assertEquals(0xFF1976D2, ((BitmapDrawable) third.getDrawable()).getBitmap().getPixel(16, 16));
    }

    /** Stands for a radio screen until one is in the build: "up" set up and handled as the screens do. */
    public static class ChildScreen extends SherlockActivity {
        private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBarHelper.setupActionBar(getSupportActionBar(), false, homeAsUpPolicy.shouldUseHomeAsUp(this, "none"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    @Test
    public void upGoesToTheParentTheManifestNames() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = ChildScreen.class.getName();
        info.parentActivityName = Home.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
