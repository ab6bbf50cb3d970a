/*
 * Refreshes the playback position display once, and while the service reports playing, posts
 * radio.progressUpdater again after 1000 ms so the time keeps updating. A position of -1 shows
 * "0:00". When there is no seek bar, it calls showsSeekBar and updates only the time text.
 */
package com.mivorio.dev28487.app300367;

final class Radio63079ProgressUpdater implements Runnable {
	final Radio63079 radio;

	Radio63079ProgressUpdater(Radio63079 _radio) {
		radio = _radio;
	}

	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int _position = radio.audioService.getPosition();

				if (_position != -1) {
					radio.seekBar.setProgress(_position);
					Radio63079.setTimeTextFor(radio, Radio63079.formatTime(_position));
				}
				else {
					// The -1 position is still handed to setProgress on this branch.
					radio.seekBar.setProgress(_position);
					Radio63079.setTimeTextFor(radio, "0:00");
				}
				
				// When playback stops, the rescheduling stops; something else must post
				// progressUpdater to start it again.
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.progressUpdater, 1000);
			}
			else {
				Radio63079.showsSeekBar();
				int _position = radio.audioService.getPosition();

				if (_position != -1)
					Radio63079.setTimeTextFor(radio, Radio63079.formatTime(_position));
				else
					Radio63079.setTimeTextFor(radio, "0:00");
				
				if (radio.audioService.isPlaying())
					radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
			}
		}
	}
}
