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
		// Only errors -3 and -1 store the URL in lastBadHtml; every other code is ignored.
		case -3:
		case -1:
			radio.lastBadHtml = _url;
			break;

		default:
			break;
		}
	}
}
