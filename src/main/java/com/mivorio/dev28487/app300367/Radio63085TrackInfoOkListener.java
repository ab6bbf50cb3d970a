/*
 * Click handler for the Radio63085 track info dialog button; it changes no screen state except
 * showingTrackInfo.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63085TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Radio63085 radio;

	Radio63085TrackInfoOkListener(Radio63085 _radio) {
		radio = _radio;
	}

	public final void onClick(DialogInterface _dialog, int which) {
		// The button clears the flag, the same as cancelling.
		radio.showingTrackInfo = false;
	}
}
