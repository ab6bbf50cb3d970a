package com.mivorio.dev28487.app300367;

final class Radio63079VisibilityToggle implements Runnable {
	final Radio63079 radio;

	Radio63079VisibilityToggle(Radio63079 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips hasCurrentTrack, so repeated runs make the time text alternate between
	 * visible and invisible.
	 */
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.hasCurrentTrack)
				radio.currentTimeView.setVisibility(0); // VISIBLE
			else
				radio.currentTimeView.setVisibility(4); // INVISIBLE
					
			radio.hasCurrentTrack = !radio.hasCurrentTrack;
		}
	}
}
