/*
 * Broadcast receiver built with the Radio63383 activity; onReceive reads the intent action and
 * compares it with the SetRingtoneService RINGTONE_SET and ERROR action strings.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver for notifications from the SetRingtoneService */
public class Radio63383SetRingtoneReceiver extends
        BroadcastReceiver {
    final Radio63383 activity;

    public Radio63383SetRingtoneReceiver(Radio63383 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches neither string, because equals is called on the literal, so no
        // NullPointerException arises.
        final String action = intent.getAction();

        // Both the RINGTONE_SET and ERROR broadcasts arrive here, and neither changes anything in
        // the activity.
        if (!"com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
            "com.mivorio.dev28487.app300367.SetRingtoneService.ERROR"
                    .equals(action);
        }
    }
}
