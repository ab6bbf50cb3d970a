/*
 * Ad banner with the same do-nothing members as NoOpAdBannerA: no load, never enabled, never
 * shown, height 0.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdBannerB extends AdBannerBase {
    @Override
    public final boolean loadAd(@SuppressWarnings("unused") Activity activity,
            @SuppressWarnings("unused") ViewGroup adContainer, 
            @SuppressWarnings("unused") AdRequest adRequest) {
        
        // Reports that no ad was loaded; all three arguments are ignored.
        return false;
    }
    
    @Override
    protected final boolean isAdEnabled() {
        return false;
    }

    @Override
    protected final boolean shouldShowAd(@SuppressWarnings("unused") Activity activity, 
            @SuppressWarnings("unused") View bannerView) {
        return false;
    }
    
    @Override
    protected final int getAdHeight() {
        // A fixed height of zero, matching isAdEnabled returning false.
        return 0;
    }
}
