/*
 * Runnable that shows or hides the Radio63383 current-time view according to timeVisible, then
 * inverts that flag, making one blink step per run.
 */
package com.mivorio.dev28487.app300367;

import android.view.View;

final class Radio63383TimeBlinkCallback implements Runnable {
	final Radio63383 radio;

	Radio63383TimeBlinkCallback(Radio63383 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips timeVisible, so repeated runs make the time text alternate between visible
	 * and invisible.
	 */
	public final void run() {
		// With no view, the flag is left unchanged.
		if (radio.timeCurrentView != null) {
			if (radio.timeVisible)
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			else
				radio.timeCurrentView.setVisibility(View.INVISIBLE);

			radio.timeVisible = !radio.timeVisible;
		}
	}
}
