/*
 * AdBannerBase that never loads or shows anything. Load and show both return false, it never
 * reports ready, and its holder view id is 0.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdBanner extends AdBannerBase {
	@Override
	public final boolean loadAd(final Activity activity,
												 final ViewGroup holderView,
												 final AdRequest adRequest) {
		return false;
	}

	@Override
	protected final boolean showAd(final Activity activity, final View adView) {
		return false;
	}

	@Override
	protected final int getHolderViewId() {
		return 0;
	}

	@Override
	protected final boolean isReady() {
		return false;
	}
}
