/*
 * Hides or shows the Radio63384's currentTimeView on each run and keeps the on/off phase in its
 * own flag, so whatever posts it over and over gets a blinking time.
 */
package com.mivorio.dev28487.app300367;

import android.view.View;

final class Radio63384TimeBlinkCallback implements Runnable {
	final Radio63384 radio;
	/** Whether the next run shows the time text; Radio63384 has no field for it. */
	boolean visible;

	Radio63384TimeBlinkCallback(Radio63384 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips visible, so repeated runs make the time text alternate between visible and
	 * invisible.
	 */
	public final void run() {
		// A null view leaves the flag as it is, so the phase picks up where it stopped once the
		// view exists; because visible starts false, the first run hides the text.
		if (radio.currentTimeView != null) {
			if (visible)
				radio.currentTimeView.setVisibility(View.VISIBLE);
			else
				radio.currentTimeView.setVisibility(View.INVISIBLE);

			visible = !visible;
		}
	}
}
