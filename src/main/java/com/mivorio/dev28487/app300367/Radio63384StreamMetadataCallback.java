/*
 * Listener for one AudioItem's stream metadata fetch: success is posted to Radio63384 through
 * postTrackInfoResult, while bad or missing status pages store the failing URL in lastBadHtml.
 */
package com.mivorio.dev28487.app300367;

final class Radio63384StreamMetadataCallback implements TrackListener {
	final Radio63384 radio;
	final AudioItem item;

	Radio63384StreamMetadataCallback(Radio63384 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	public final void onTrackLoaded(StreamMetadata _trackInfo) {
		Radio63384.postTrackInfoResult(radio, item, _trackInfo);
	}

	public final void onTrackError(String _url, int error) {
		switch (error) {
		// Only these two errors store the URL in lastBadHtml; every other code is ignored.
		case StreamMetadataTask.ERROR_BAD_STATUS_PAGE:
		case StreamMetadataTask.ERROR_NO_STATUS_PAGE:
			radio.lastBadHtml = _url;
			break;

		default:
			break;
		}
	}
}
