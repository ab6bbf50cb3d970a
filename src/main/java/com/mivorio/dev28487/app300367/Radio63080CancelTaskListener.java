/*
 * On dialog cancel, calls cancel(true) on a pending infoTask, clears it and pendingTrackItem, and
 * removes dialog 3; with no task set it does nothing.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63080CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio63080 radio;

	Radio63080CancelTaskListener(Radio63080 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
			radio.infoTask = null;
			radio.pendingTrackItem = null;
			radio.removeDialog(3);
		}
	}
}
