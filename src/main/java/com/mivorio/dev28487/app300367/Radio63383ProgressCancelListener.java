/*
 * Cancel handler for the Radio63383 loading dialog: it stops the pending track-info task and drops
 * its item.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63383ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Radio63383 radio;

	Radio63383ProgressCancelListener(Radio63383 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		// Cancelling the loading dialog stops the running fetch, so no info dialog follows, and
		// the dialog is removed.
		if (radio.loadTask != null) {
			// Passing true lets cancel interrupt the task's running worker thread.
			radio.loadTask.cancel(true);
			radio.loadTask = null;
			radio.trackInfoItem = null;
			radio.removeDialog(3);
		}
	}
}
