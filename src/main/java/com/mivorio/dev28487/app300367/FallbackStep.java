/*
 * Lets a banner hand off to the next ad network when its own ad fails.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.view.View;

/**
 * A chain of ad networks tried in turn when a banner cannot show its own ad.
 */
public interface FallbackStep {
	void resetFallback();

	void loadNextFallback(Activity activity, View rootView);
}
