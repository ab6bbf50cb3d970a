/*
 * Runnable used when track info cannot be read for an AudioItem: it drops the loading dialog and
 * the pending task, fills the Radio63383 info fields with only title and URI, and shows the info
 * dialog.
 */
package com.mivorio.dev28487.app300367;

final class Radio63383TrackInfoErrorRunnable implements Runnable {
	final Radio63383 radio;
	final AudioItem item;

	Radio63383TrackInfoErrorRunnable(Radio63383 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	/**
	 * Error path: shows dialog 2 with only title and URI; the analytics label separates
	 * it from the metadata path.
	 */
	public final void run() {
		radio.removeDialog(3); // DIALOG_GETTING_TRACK_INFO_ID
		radio.trackInfoItem = null;
		radio.loadTask = null;

		radio.trackInfoTitle = item.getTitle();
		// Every metadata field is set to empty, so values from an earlier item do not remain in
		// the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getUri();

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2); // DIALOG_TRACK_INFO

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
