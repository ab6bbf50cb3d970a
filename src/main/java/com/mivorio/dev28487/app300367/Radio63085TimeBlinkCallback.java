/*
 * Blink step for the Radio63085 time text. timeVisible holds the state to show next, so it is
 * applied first and then inverted. With no time view the flag stays unchanged.
 */
package com.mivorio.dev28487.app300367;

import android.view.View;

final class Radio63085TimeBlinkCallback implements Runnable {
	final Radio63085 radio;

	Radio63085TimeBlinkCallback(Radio63085 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips timeVisible, so repeated runs make the time text alternate between visible
	 * and invisible.
	 */
	public final void run() {
		if (radio.timeCurrent != null) {
			if (radio.timeVisible)
				radio.timeCurrent.setVisibility(View.VISIBLE);
			else
				radio.timeCurrent.setVisibility(View.INVISIBLE);

			radio.timeVisible = !radio.timeVisible;
		}
	}
}
