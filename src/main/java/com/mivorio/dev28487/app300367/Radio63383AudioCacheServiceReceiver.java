package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast notifications from the audio cache service.
 */
public class Radio63383AudioCacheServiceReceiver extends
        BroadcastReceiver {
    /** the Activity to receive broadcasts */
    Radio63383 activity;

    /**
     * Ignores every broadcast; the activity field is not read here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // these broadcasts need no handling here
    }
}
