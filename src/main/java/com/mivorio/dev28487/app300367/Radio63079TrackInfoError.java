/*
 * On the error path, removes dialog 3, clears the pending item and the loader, and shows dialog 2
 * with the item's title and URI and every other field empty.
 */
package com.mivorio.dev28487.app300367;

final class Radio63079TrackInfoError implements Runnable {
	final Radio63079 radio;
	final AudioItem item;

	Radio63079TrackInfoError(Radio63079 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	public final void run() {
		radio.removeDialog(3); // DIALOG_GET_TRACK_INFO
		radio.pendingTrackItem = null;
		radio.trackInfoLoader = null;

		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getUri();

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2); // DIALOG_TRACK_INFO

		// This label separates error views from successful metadata loads in analytics.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
