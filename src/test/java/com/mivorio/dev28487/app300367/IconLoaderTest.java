/*
 * Puts IconLoader requests straight into its pendingRequests queue, runs the loader work on a
 * thread and idles the main looper so results reach the ImageViews. A result must be applied only
 * while the view's tag still equals the requested index, and a repeat request must be answered
 * again.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconLoaderTest {
    private static void queue(IconLoader loader, int index, ImageView view) {
        LoadRequest request = new LoadRequest(loader);
        request.iconIndex = index;
        request.callback = new ImageViewTarget(view, index);
        // Requests are queued before the loader thread starts, so the run below finds both of them
        // waiting.
        loader.pendingRequests.add(request);
    }

    private static int centreColour(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(16, 16);
    }

    @Test
    public void iconReachesOnlyTheViewStillTaggedForIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IconLoader loader = new IconLoader(new LruDrawableCache(context), context);
        ImageView view = new ImageView(context);
        ImageView rebound = new ImageView(context);
        view.setTag(2);
        rebound.setTag(3);
        queue(loader, 2, view);
        queue(loader, 3, rebound);
        // Retagging after queueing imitates a recycled view: the request still carries index 3,
        // but the view now expects 4, so nothing may be drawn into it.
        rebound.setTag(4);

        loader.loaderThread.start();
        loader.loaderThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xFF1976D2, centreColour(view)); // icon_radio63085, third entry
        assertNull(view.getTag());
        assertNull(rebound.getDrawable());

        // A second request for the same icon is served from the cache.
        ImageView again = new ImageView(context);
        again.setTag(2);
        queue(loader, 2, again);
        // A Java Thread cannot be started twice, so the same runnable is run on a new thread.
        Thread second = new Thread(loader.loaderRunnable);
        second.start();
        second.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF1976D2, centreColour(again));
    }
}
