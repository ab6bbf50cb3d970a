/*
 * Works out on the first call only whether home-as-up applies: true unless the placement is "none"
 * and the activity has no parent name. A null placement counts as not "none".
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;

public final class HomeAsUpPolicy {
    private boolean homeAsUp;
    private boolean homeAsUpResolved;

    public final boolean shouldUseHomeAsUp(Activity activity, String actionBarAdsPlacement) {
        if ( !this.homeAsUpResolved ) { // computed at most once
            this.homeAsUp = !"none".equals(actionBarAdsPlacement) 
                    || ActionBarHelper.getParentActivityName(activity) != null;
            this.homeAsUpResolved = true;
        }
        return this.homeAsUp;
    }
}
