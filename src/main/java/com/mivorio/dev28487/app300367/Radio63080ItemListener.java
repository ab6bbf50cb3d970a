package com.mivorio.dev28487.app300367;

final class Radio63080ItemListener implements TrackListener {
	final Radio63080 radio;
	final AudioItem item;

	Radio63080ItemListener(Radio63080 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	public final void onTrackLoaded(StreamMetadata _trackInfo) {
		radio.postTrackInfo(item, _trackInfo);
	}

	public final void onTrackError(String _url, int error) {
		switch (error) {
    	// Only these two errors store the URL in lastHtml; every other code is ignored.
    	case StreamMetadataTask.ERROR_BAD_STATUS_PAGE:
    	case StreamMetadataTask.ERROR_NO_STATUS_PAGE:
    		radio.lastHtml = _url;
    	break;
    	
    	default:
    	break;
    	}
	}
}
