/*
 * Receives the result of a stream metadata lookup for one AudioItem. A success is passed to
 * postTrackInfo together with that item. A status-page failure records the failing URL in
 * lastBad7Html.
 */
package com.mivorio.dev28487.app300367;

final class Radio63085StreamMetadataCallback implements TrackListener {
	final Radio63085 radio;
	final AudioItem item;

	Radio63085StreamMetadataCallback(Radio63085 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	public final void onTrackLoaded(StreamMetadata _trackInfo) {
		radio.postTrackInfo(item, _trackInfo);
	}

	public final void onTrackError(String _url, int error) {
		switch (error) {
		// Only these two errors store the URL in lastBad7Html; every other code is ignored.
		case StreamMetadataTask.ERROR_BAD_STATUS_PAGE:
		case StreamMetadataTask.ERROR_NO_STATUS_PAGE:
			radio.lastBad7Html = _url;
			break;

		default:
			break;
		}
	}
}
