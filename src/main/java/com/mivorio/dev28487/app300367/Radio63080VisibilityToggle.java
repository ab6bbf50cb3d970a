package com.mivorio.dev28487.app300367;

import android.view.View;

final class Radio63080VisibilityToggle implements Runnable {
	final Radio63080 radio;

	Radio63080VisibilityToggle(Radio63080 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips timeVisible, so repeated runs make the time text alternate between visible
	 * and invisible.
	 */
	public final void run() {
		if (radio.timeView != null) {
			if (radio.timeVisible)
				radio.timeView.setVisibility(View.VISIBLE);
			else
				radio.timeView.setVisibility(View.INVISIBLE);
					
			radio.timeVisible = !radio.timeVisible;
		}
	}
}
