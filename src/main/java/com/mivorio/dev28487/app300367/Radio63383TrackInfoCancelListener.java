/*
 * Cancel listener for the Radio63383 info dialog that clears showingTrackInfo, so the dialog
 * counts as no longer shown.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63383TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Radio63383 radio;

	Radio63383TrackInfoCancelListener(Radio63383 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		// Keeps the flag false once the info dialog is cancelled.
		radio.showingTrackInfo = false;
	}
}
