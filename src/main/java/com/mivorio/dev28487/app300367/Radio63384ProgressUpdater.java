/*
 * Runnable that copies the audio service position into the Radio63384 seek bar and time text, and
 * picks which view to repost on: the seek bar when present, otherwise currentTimeView.
 */
package com.mivorio.dev28487.app300367;

final class Radio63384ProgressUpdater implements Runnable {
	final Radio63384 radio;

	Radio63384ProgressUpdater(Radio63384 _radio) {
		radio = _radio;
	}

	/**
	 * Reposts itself every 1000 ms only while playing, so updates stop on pause or stop.
	 */
	public final void run() {
		// With no service nothing is updated or reposted, which ends the loop.
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int _position = radio.audioService.getPosition();

				// A position of -1 is shown as 0:00.
				radio.seekBar.setProgress(_position);
				if (_position != -1)
					Radio63384.updateTimeText(radio, Radio63384.formatTime(_position));
				else
					Radio63384.updateTimeText(radio, "0:00");

				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.progressUpdater, 1000);
			}
			else {
				// Without a seek bar, only the time text is updated.
				Radio63384.showsElapsedTime();
				int _position = radio.audioService.getPosition();

				if (_position != -1)
					Radio63384.updateTimeText(radio, Radio63384.formatTime(_position));
				else
					Radio63384.updateTimeText(radio, "0:00");

				// This branch reposts on currentTimeView, so that view must exist whenever the
				// seek bar is null and the service is playing.
				if (radio.audioService.isPlaying())
					radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
			}
		}
	}
}
