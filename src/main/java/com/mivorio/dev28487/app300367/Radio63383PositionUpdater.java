/*
 * Runnable that copies the audio service's position into the Radio63383 seek bar and time text,
 * then reposts itself on timeCurrentView one second later while the service still plays.
 */
package com.mivorio.dev28487.app300367;

final class Radio63383PositionUpdater implements Runnable {
	final Radio63383 radio;

	Radio63383PositionUpdater(Radio63383 _radio) {
		radio = _radio;
	}

	/**
	 * Reposts itself every 1000 ms only while playing, so updates stop on pause or stop.
	 */
	public final void run() {
		// Without a bound service nothing is updated and nothing is reposted, so the loop ends
		// here.
		if (radio.audioService != null) {
			int _position = radio.audioService.getPosition();

			if (radio.seekBar != null)
				radio.seekBar.setProgress(_position);

			// A position of -1 is shown as 0:00.
			if (_position != -1)
				radio.setTimeText(TimeFormatter.format(_position));
			else
				radio.setTimeText("0:00");

			if (radio.audioService.isPlaying() && radio.timeCurrentView != null)
				radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000);
		}
	}
}
