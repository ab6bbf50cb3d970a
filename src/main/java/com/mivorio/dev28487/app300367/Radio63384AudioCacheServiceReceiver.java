/*
 * Broadcast receiver for audio cache events; its onReceive calls the static
 * Radio63384.usesAudioCache for each broadcast without reading the intent or context.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles audio cache broadcasts; onReceive changes no activity or list state.
 */
public class Radio63384AudioCacheServiceReceiver extends BroadcastReceiver {
        /* package */ Radio63384 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio63384.usesAudioCache();
        }
    }
