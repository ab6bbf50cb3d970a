/*
 * Checks three shared helpers on Robolectric's main looper. TimeFormatter turns milliseconds into
 * m:ss or h:mm:ss. ProgressIndicator repeats its task until stopped. ActivityLauncher defers a
 * start to the next looper pass and keeps only the latest request.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenSharedTest {
    @Test
    public void formatsPositionAsMinutesThenHours() {
        // 999 ms shows 0:00 because partial seconds are dropped. 3599999 ms is the last value
        // without hours, and 3605000 gains the hour field.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void pausedTimeBlinksUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        ProgressIndicator indicator = new ProgressIndicator(runs::incrementAndGet);
        indicator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second of looper time gives three runs; after stop, two more seconds add none.
        assertEquals(3, runs.get());
        indicator.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs.get());
    }

    @Test
    public void launchStartsOnlyTheNewestRequestAfterTheCurrentEvent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.launch(activity, new Intent("first"));
        ActivityLauncher.launch(activity, new Intent("second"));
        // Nothing starts during the launch calls themselves. After idle, only the newer intent
        // starts and the older one is gone.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
