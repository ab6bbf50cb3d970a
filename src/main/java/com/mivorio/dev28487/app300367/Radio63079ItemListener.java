package com.mivorio.dev28487.app300367;

final class Radio63079ItemListener implements TrackListener {
	final Radio63079 radio;
	final AudioItem item;

	Radio63079ItemListener(Radio63079 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	public final void onTrackLoaded(StreamMetadata _trackInfo) {
		Radio63079.postTrackInfoFor(radio, item, _trackInfo);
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
