/*
 * Drives a FallbackChain through create, resume, twelve loads into a root view, one load with a
 * null root and pause, and expects the holder placed inside the root to stay empty. A bare
 * Activity and two plain FrameLayouts are all it needs.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackChainTest {
    @Test
    public void noConfiguredNetworkShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout holder = new FrameLayout(activity);
        holder.setId(0);
        root.addView(holder);
        FallbackChain chain = new FallbackChain();
        FallbackChain.dispatchCreate(activity);
        FallbackChain.dispatchResume(activity);
        chain.resetFallback();
        for (int i = 0; i < 12; i++) {
            chain.loadNextFallback(activity, root);
        }
        // A null root must be accepted without throwing, since the assertion below only runs if
        // this call returns.
        chain.loadNextFallback(activity, null);
        FallbackChain.dispatchPause(activity);
        assertEquals(0, holder.getChildCount());
    }
}
