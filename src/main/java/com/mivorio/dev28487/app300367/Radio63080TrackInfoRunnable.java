/*
 * Shows stream metadata for one item: removes dialog 3, lets applyTrackInfo fill the fields,
 * resets the scroll offset, marks the info as showing, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev28487.app300367;

final class Radio63080TrackInfoRunnable implements Runnable {
	final Radio63080 radio;
	final AudioItem item;
	final StreamMetadata info;

	Radio63080TrackInfoRunnable(Radio63080 _radio, AudioItem _item, StreamMetadata _trackInfo) {
		radio = _radio;
		item = _item;
		info = _trackInfo;
	}

	public final void run() {
		radio.removeDialog(3);
		radio.applyTrackInfo(item, info);
		// Set after applyTrackInfo, so 0 overrides any offset that call stored.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		// The analytics label records whether the item's url differs from lastHtml.
		if (radio.isNewTrackHtml(item.getUri()))
			Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
		else
			Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
	}
}
