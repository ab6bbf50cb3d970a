/*
 * Listens for the ringtone service's result broadcasts for a Radio63079 screen. Both the success
 * and the error action are matched, but the screen reacts to neither. The activity reference is
 * kept for its owner.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles intents generated from the ringtone service.
 */
public class Radio63079SetRingtoneReceiver extends BroadcastReceiver {

	/** Owning activity. */
	final Radio63079 activity;

	public Radio63079SetRingtoneReceiver(Radio63079 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions are accepted. Neither a success nor an error changes anything in the
		// activity.
		String action = intent.getAction();

		if ("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// The ringtone was set.
		} else if ("com.mivorio.dev28487.app300367.SetRingtoneService.ERROR".equals(action)) {
			// Setting the ringtone failed.
		}
	}
}
