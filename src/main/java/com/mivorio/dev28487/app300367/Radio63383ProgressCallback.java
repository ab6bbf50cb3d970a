package com.mivorio.dev28487.app300367;

final class Radio63383ProgressCallback implements Runnable {
	final Radio63383 radio;

	Radio63383ProgressCallback(Radio63383 _radio) {
		radio = _radio;
	}

	/**
	 * Each run flips dirtyFlag, so repeated runs make the time text alternate between visible
	 * and invisible.
	 */
	public final void run() {
		if (radio.timeCurrentView != null) {
			if (radio.dirtyFlag)
				radio.timeCurrentView.setVisibility(0); // VISIBLE
			else
				radio.timeCurrentView.setVisibility(4); // INVISIBLE

			radio.dirtyFlag = !radio.dirtyFlag;
		}
	}
}
