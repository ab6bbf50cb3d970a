/*
 * Button listener for the Radio63383 info dialog; whichever button is pressed, it clears
 * showingTrackInfo.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63383TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Radio63383 radio;

	Radio63383TrackInfoOkListener(Radio63383 _radio) {
		radio = _radio;
	}

	public final void onClick(DialogInterface _dialog, int which) {
		// Any button clears the flag, the same as cancelling.
		radio.showingTrackInfo = false;
	}
}
