/*
 * Clears showingTrackInfo when any dialog button is pressed, because the which argument is never
 * checked.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63080ClickListener implements DialogInterface.OnClickListener {
	final Radio63080 radio;

	Radio63080ClickListener(Radio63080 _radio) {
		radio = _radio;
	}

	public final void onClick(DialogInterface _dialog, int which) {
        radio.showingTrackInfo = false;
	}
}
