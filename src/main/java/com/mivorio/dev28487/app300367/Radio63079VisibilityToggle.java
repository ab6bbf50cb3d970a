package com.mivorio.dev28487.app300367;

import android.view.View;

final class Radio63079VisibilityToggle implements Runnable {
	final Radio63079 radio;

	Radio63079VisibilityToggle(Radio63079 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips timeVisible, so repeated runs make the time text alternate between
	 * visible and invisible.
	 */
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.timeVisible)
				radio.currentTimeView.setVisibility(View.VISIBLE);
			else
				radio.currentTimeView.setVisibility(View.INVISIBLE);
					
			radio.timeVisible = !radio.timeVisible;
		}
	}
}
