/*
 * Carries a station and its fetched stream metadata to the UI thread. There, run swaps the loading
 * dialog for the filled info dialog and logs which kind of status page was shown.
 */
package com.mivorio.dev28487.app300367;

final class Radio63079TrackInfoRunnable implements Runnable {
	final Radio63079 radio;
	final AudioItem item;
	final StreamMetadata info;

	Radio63079TrackInfoRunnable(Radio63079 _radio, AudioItem _item, StreamMetadata _trackInfo) {
		radio = _radio;
		item = _item;
		info = _trackInfo;
	}

	/**
	 * Replaces loading dialog 3 with info dialog 2.
	 */
	public final void run() {
		radio.removeDialog(3);
		Radio63079.applyTrackInfo(radio, item, info);
		// The info page's scroll position is reset to 0 before the dialog shows.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		// The analytics label records whether the item's url differs from lastBadHtml.
		if (Radio63079.isNewTrackHtmlFor(radio, item.getUri()))
			Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
		else
			Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
	}
}
