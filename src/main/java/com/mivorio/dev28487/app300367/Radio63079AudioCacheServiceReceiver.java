/*
 * Receives audio cache service broadcasts for a Radio63079 screen. The activity field is left for
 * its owner to set, and no broadcast changes the screen.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles events from the audio cache service.
 */
public class Radio63079AudioCacheServiceReceiver extends BroadcastReceiver {

	/** Activity that owns the receiver. */
	Radio63079 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast is ignored.
		Radio63079.usesAudioCache();
	}
}
