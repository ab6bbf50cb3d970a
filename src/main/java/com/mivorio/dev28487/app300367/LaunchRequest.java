/*
 * Defers a screen start: holding the activity and intent, run() calls startActivity whenever the
 * runnable is executed.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.content.Intent;

/**
 * One screen start waiting to run: starts the intent from the activity.
 */
final class LaunchRequest implements Runnable {
	final Activity activity;
	final Intent intent;

	LaunchRequest(Activity _activity, Intent _intent) {
		activity = _activity;
		intent = _intent;
	}

	public void run() {
		activity.startActivity(intent);
	}
}
