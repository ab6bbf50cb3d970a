package com.mivorio.dev28487.app300367;

final class Radio63085TimeBlinkCallback implements Runnable {
	final Radio63085 radio;

	Radio63085TimeBlinkCallback(Radio63085 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips mediaReady, so repeated runs make the time text alternate between visible
	 * and invisible.
	 */
	public final void run() {
		if (radio.timeCurrent != null) {
			if (radio.mediaReady)
				radio.timeCurrent.setVisibility(0); // VISIBLE
			else
				radio.timeCurrent.setVisibility(4); // INVISIBLE

			radio.mediaReady = !radio.mediaReady;
		}
	}
}
