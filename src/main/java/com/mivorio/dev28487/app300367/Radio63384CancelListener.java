/*
 * Cancel listener for the Radio63384 info dialog that clears showingTrackInfo, so the activity
 * treats the dialog as closed.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63384CancelListener implements DialogInterface.OnCancelListener {
	final Radio63384 radio;

	Radio63384CancelListener(Radio63384 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		radio.showingTrackInfo = false;
	}
}
