/*
 * Updates the seek bar and time text from the service position, using "0:00" when the position is
 * -1. While the service is playing it posts radio.timeUpdater again after 1000 ms. When there is
 * no seek bar, it calls showsSeekBar and updates only the text, posting through timeView.
 */
package com.mivorio.dev28487.app300367;

final class Radio63080ProgressUpdater implements Runnable {
	final Radio63080 radio;

	Radio63080ProgressUpdater(Radio63080 _radio) {
		radio = _radio;
	}

	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int _position = radio.audioService.getPosition();

				if (_position != -1) {
					radio.seekBar.setProgress(_position);
					radio.setTimeText(TimeFormatter.format(_position));
				}
				else {
					// The -1 position is still passed to setProgress on this branch.
					radio.seekBar.setProgress(_position);
					radio.setTimeText("0:00");
				}
				
				// The ticking stops once playback stops, until timeUpdater is posted again.
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.timeUpdater, 1000);
			}
			else {
				Radio63080.showsSeekBar();
				int _position = radio.audioService.getPosition();

				if (_position != -1)
					radio.setTimeText(TimeFormatter.format(_position));
				else
					radio.setTimeText("0:00");
				
				if (radio.audioService.isPlaying())
					radio.timeView.postDelayed(radio.timeUpdater, 1000);
			}
		}
	}
}
