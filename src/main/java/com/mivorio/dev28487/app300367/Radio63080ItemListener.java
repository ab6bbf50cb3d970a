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
    	// Only errors -3 and -1 store the URL in lastHtml; every other code is ignored.
    	case -3:
    	case -1:
    		radio.lastHtml = _url;
    	break;
    	
    	default:
    	break;
    	}
	}
}
