/*
 * Broadcast receiver for SetRingtoneService results on Radio63384; it tells the RINGTONE_SET and
 * ERROR actions apart, and both branches are empty, so the activity is not changed.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and removed in onStop, so ringtone results arriving while the activity is
 * stopped are not seen here.
 */
public class Radio63384SetRingtoneReceiver extends BroadcastReceiver {
        final Radio63384 radio;

        public Radio63384SetRingtoneReceiver(Radio63384 theRadio) {
            radio = theRadio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action matches neither literal and is ignored.
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev28487.app300367.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }
