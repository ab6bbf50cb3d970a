// Stand-in for an outside ad network's banner (FifthAdNetwork): it never loads or shows an ad.
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.view.ViewGroup;

public final class FifthAdNetwork extends AdBannerBase {
	@Override
	public final boolean loadAd(final Activity activity, final ViewGroup holderView, final AdRequest adRequest) {
		return false;
	}
}
