/*
 * Runnable that carries an audio item and its fetched stream metadata; when run, it fills the
 * Radio63383 track-info fields, resets their scroll offset, shows the info dialog and logs an
 * analytics event.
 */
package com.mivorio.dev28487.app300367;

final class Radio63383ShowTrackInfoRunnable implements Runnable {
	final Radio63383 radio;
	final AudioItem item;
	final StreamMetadata info;

	Radio63383ShowTrackInfoRunnable(Radio63383 _radio, AudioItem _item, StreamMetadata _trackInfo) {
		radio = _radio;
		item = _item;
		info = _trackInfo;
	}

	/**
	 * Replaces loading dialog 3 with info dialog 2.
	 */
	public final void run() {
		radio.removeDialog(3);
		radio.setTrackInfo(item, info);
		// A zero offset makes the dialog open at the top rather than at a saved position.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		// The analytics label records whether the item's URI differs from lastHtml.
		if (radio.differsFromLast(item.getUri()))
			Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
		else
			Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
	}
}
