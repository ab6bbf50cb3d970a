// Stand-in for the analytics service, which is outside this app: every call only writes a log line.
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.util.Log;

final class Analytics {
	private static final String TAG = "Analytics";

	/** Starts the screen's session, from onCreate. */
	static void init(Context context) {
		Log.i(TAG, "session start " + context.getClass().getSimpleName());
	}

	/** Reports the screen as shown, from onStart. */
	static void startSession(Context context, String screen) {
		Log.i(TAG, "screen " + screen + " " + context.getClass().getSimpleName());
	}

	/** Ends the screen's session, from onStop. */
	static void endSession(Context context) {
		Log.i(TAG, "session end " + context.getClass().getSimpleName());
	}

	/** An action the user took: play, refresh. */
	static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	/** A note on what a request gave: the track info source or error, a refresh. */
	static void logEvent(String category, String action, String label) {
		Log.i(TAG, "log " + category + "/" + action + "/" + label);
	}

	/** A screen or task started by name through ActivityLauncher. */
	static void logEvent(String name) {
		Log.i(TAG, "log " + name);
	}
}
