/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63079CancelListener implements DialogInterface.OnCancelListener {
	final Radio63079 radio;

	Radio63079CancelListener(Radio63079 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		radio.showingTrackInfo = false;
	}
}
