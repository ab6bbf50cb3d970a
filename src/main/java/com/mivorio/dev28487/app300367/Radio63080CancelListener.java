/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63080CancelListener implements DialogInterface.OnCancelListener {
	final Radio63080 radio;

	Radio63080CancelListener(Radio63080 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		radio.showingTrackInfo = false;
	}
}
