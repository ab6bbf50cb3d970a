package com.mivorio.dev28487.app300367;

final class Radio63080VisibilityToggle implements Runnable {
	final Radio63080 radio;

	Radio63080VisibilityToggle(Radio63080 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips hasMetadata, so repeated runs make the time text alternate between visible
	 * and invisible.
	 */
	public final void run() {
		if (radio.timeView != null) {
			if (radio.hasMetadata)
				radio.timeView.setVisibility(0); // VISIBLE
			else
				radio.timeView.setVisibility(4); // INVISIBLE
					
			radio.hasMetadata = !radio.hasMetadata;
		}
	}
}
