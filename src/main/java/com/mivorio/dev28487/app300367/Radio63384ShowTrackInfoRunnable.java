/*
 * Runnable holding an AudioItem and its stream metadata; when run, it applies them to the
 * Radio63384 info fields through static helpers, resets the scroll offset, shows the info dialog
 * and logs whether the item's URI was new.
 */
package com.mivorio.dev28487.app300367;

final class Radio63384ShowTrackInfoRunnable implements Runnable {
	final Radio63384 radio;
	final AudioItem item;
	final StreamMetadata info;

	Radio63384ShowTrackInfoRunnable(Radio63384 _radio, AudioItem _item, StreamMetadata _trackInfo) {
		radio = _radio;
		item = _item;
		info = _trackInfo;
	}

	/**
	 * Replaces loading dialog 3 with info dialog 2.
	 */
	public final void run() {
		radio.removeDialog(3);
		Radio63384.applyTrackInfo(radio, item, info);
		Radio63384.resetScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		// The analytics label records whether the item's URI differs from lastBadHtml.
		if (Radio63384.checkNewBadHtml(radio, item.getUri()))
			Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
		else
			Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
	}
}
