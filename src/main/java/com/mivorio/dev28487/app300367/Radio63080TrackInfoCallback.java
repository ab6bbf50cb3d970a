/*
 * Handles metadata loaded for one item. It removes dialog 3, clears pendingTrackItem and infoTask,
 * fills the trackInfo fields from the item and the metadata, resets the scroll offset, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev28487.app300367;

final class Radio63080TrackInfoCallback implements MetadataCallback {
	final Radio63080 radio;
	final AudioItem item;

	Radio63080TrackInfoCallback(Radio63080 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3); // DIALOG_GET_TRACK_INFO
		radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.getTitle();
		// Null metadata sets artist, album and year to empty strings, so values from an earlier
		// item are not kept.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.getArtist();
			radio.trackInfoAlbum = metadata.getAlbum();
			radio.trackInfoYear = metadata.getYear();
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getUri();
		// A scroll offset of 0 makes the shown info start at the top instead of at the last saved
		// position.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.infoTask = null;
		radio.showDialog(2); // DIALOG_TRACK_INFO

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
