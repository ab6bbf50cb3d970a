/*
 * Cancel listener for the Radio63384 loading dialog that stops a pending track-info task and
 * clears both the task and its item.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63384ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Radio63384 radio;

	Radio63384ProgressCancelListener(Radio63384 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		// Without a task nothing is cleaned up; otherwise the task is cancelled and dialog 3
		// removed.
		if (radio.trackInfoTask != null) {
			// Passing true lets cancel interrupt the task's running thread.
			radio.trackInfoTask.cancel(true);
			Radio63384.clearTrackInfoTask(radio);
			Radio63384.clearGettingTrackInfoItem(radio);
			radio.removeDialog(3); // DIALOG_GETTING_TRACK_INFO
		}
	}
}
