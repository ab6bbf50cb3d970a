package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home's jobs that need a radio screen in the build: kept out of the build (pom) until Radio63079 lands. */
@RunWith(RobolectricTestRunner.class)
public class HomeRadioTest {
    private static final String RADIO63079 = "com.mivorio.dev28487.app300367.Radio63079";

    /** Taps the row: the screen it asks Android to start. */
    private static Intent tap(Activity home, int row) {
        ListView list = home.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tappingAnEntryOpensItsScreen() throws Exception {
        assertEquals(RADIO63079, tap(HomeTest.startApp(), 0).getComponent().getClassName());
    }

    @Test
    public void upOnARadioScreenReturnsHome() throws Exception {
        Intent opened = tap(HomeTest.startApp(), 0);
        // Robolectric binds no service by itself: the screen binds AudioService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null,
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        Activity radio = Robolectric.buildActivity(Class.forName(RADIO63079).asSubclass(Activity.class), opened)
                .setup().get();
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(Home.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }
}
