/*
 * When a track's tags arrive, closes the loading dialog and copies title and description from the
 * item, and artist, album and year from the metadata, into the radio's trackInfo fields. It then
 * clears the task reference, shows the info dialog and logs the metadata path.
 */
package com.mivorio.dev28487.app300367;

final class Radio63384TrackInfoResultCallback implements MetadataCallback {
	final Radio63384 radio;
	final AudioItem item;

	Radio63384TrackInfoResultCallback(Radio63384 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Loading dialog 3 is removed before info dialog 2 is shown.
		radio.removeDialog(3); // DIALOG_GETTING_TRACK_INFO
		Radio63384.clearGettingTrackInfoItem(radio);

		radio.trackInfoTitle = item.getTitle();
		// Null metadata leaves artist, album and year empty.
		if (metadata != null) {
			// Non-null metadata can still hold null tags, because RemoteTrackInfoTask passes
			// retriever results through unchanged, so these fields may end up null.
			radio.trackInfoArtist = metadata.getArtist();
			radio.trackInfoAlbum = metadata.getAlbum();
			radio.trackInfoYear = metadata.getYear();
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked here, so a value from an earlier showing never
		// appears beside these tags.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio63384.resetScrollY(radio);
		radio.showingTrackInfo = true;

		// The task reference is cleared only after every field is filled, right before the dialog
		// is shown.
		Radio63384.clearTrackInfoTask(radio);
		radio.showDialog(2); // DIALOG_TRACK_INFO

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
