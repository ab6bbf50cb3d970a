/*
 * Drives a repeating blink on the main thread: start posts a runnable that reschedules itself, and
 * stop removes it.
 */
package com.mivorio.dev28487.app300367;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the screen's blink runnable every half second while started (the time text blinks while
 * playback is paused); stop ends the blinking.
 */
final class ProgressIndicator {
	private static final long BLINK_INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	/**
	 * Calls blink at once, then reposts itself every 500 ms until it is removed.
	 */
	private final Runnable repeat = new Runnable() {
		public void run() {
			blink.run();
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	};

	ProgressIndicator(Runnable _blink) {
		blink = _blink;
	}

	void start() {
		// Removing first keeps a second start from running two chains, which would blink twice as
		// often.
		handler.removeCallbacks(repeat);
		handler.post(repeat);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
