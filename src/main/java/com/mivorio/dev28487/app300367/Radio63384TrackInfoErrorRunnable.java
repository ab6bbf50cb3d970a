/*
 * Closes the track-info loading dialog and opens the info dialog for an item whose tags could not
 * be read, filling the radio's trackInfo fields from the item alone. It then logs which path
 * produced the dialog.
 */
package com.mivorio.dev28487.app300367;

final class Radio63384TrackInfoErrorRunnable implements Runnable {
	final Radio63384 radio;
	final AudioItem item;

	Radio63384TrackInfoErrorRunnable(Radio63384 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	/**
	 * Error path: shows dialog 2 with only title and description; the analytics label separates
	 * it from the metadata path.
	 */
	public final void run() {
		radio.removeDialog(3); // DIALOG_GETTING_TRACK_INFO
		// The pending item and the task reference on the radio are both cleared before the dialog
		// shows.
		Radio63384.clearGettingTrackInfoItem(radio);
		Radio63384.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.getTitle();
		// The tag fields are blanked so that values from an earlier track never appear beside this
		// item's title.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		Radio63384.resetScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2); // DIALOG_TRACK_INFO

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
