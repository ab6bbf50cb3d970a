/*
 * Base for one network's banner. showAd runs the enabled and placement checks, makes sure the
 * holder is a ViewGroup, then calls the subclass's loadAd with a fresh AdRequest. By default a
 * banner is enabled, always shows, is not ready, and has zero height and holder id 0; subclasses
 * override what their network needs.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner of one ad network. FallbackChain links a banner it picks back to itself through
 * fallbackStep and marks it with isFallback, then shows it in the holder view that getHolderViewId
 * names. The lifecycle methods do nothing unless a network needs them.
 */
public abstract class AdBannerBase {
	FallbackStep fallbackStep;
	boolean isFallback;

	public abstract boolean loadAd(Activity activity, ViewGroup holderView, AdRequest adRequest);

	/**
	 * Loads an ad into the holder view if the banner is enabled and wants to show there.
	 */
	protected boolean showAd(final Activity activity, final View holderView) {
		// The && chain stops at the first false, so loadAd is never called for a disabled banner
		// or a holder that is not a ViewGroup, and the result is false then.
		return isAdEnabled() && shouldShowAd(activity, holderView) && holderView instanceof ViewGroup
				&& loadAd(activity, (ViewGroup) holderView, new AdRequest());
	}

	protected int getHolderViewId() {
		return 0;
	}

	protected boolean isReady() {
		return false;
	}

	protected boolean isAdEnabled() {
		return true;
	}

	protected boolean shouldShowAd(final Activity activity, final View holderView) {
		return true;
	}

	protected int getAdHeight() {
		return 0;
	}

	public void onCreate(final Activity activity) {
	}

	public void onResume(final Activity activity) {
	}

	public void onPause(final Activity activity) {
	}
}
