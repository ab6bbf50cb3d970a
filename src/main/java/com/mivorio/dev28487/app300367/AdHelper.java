/*
 * Builds a fresh fallback chain for each screen, resets it to its first banner and asks it to load
 * into the view with id contentLayout.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;

/**
 * Puts the ads into a screen: from onCreate, each screen starts the fallback chain from its top
 * in the screen's content layout.
 */
final class AdHelper {
	static void attach(Activity activity) {
		FallbackChain chain = new FallbackChain();
		chain.resetFallback();
		chain.loadNextFallback(activity, activity.findViewById(R.id.contentLayout));
	}
}
