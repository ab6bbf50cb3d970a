/*
 * Cancel listener for loading dialog 3 on Radio63085, which ends an in-progress lookup.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63085TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Radio63085 radio;

	Radio63085TrackInfoProgressCancelListener(Radio63085 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		// Without a running lookup nothing is cleaned up; otherwise it is cancelled and dialog 3
		// removed.
		if (radio.downloadTask != null) {
			// cancel(true) lets AsyncTask interrupt the worker thread. The reference is then
			// dropped, so later checks see no lookup running.
			radio.downloadTask.cancel(true);
			radio.downloadTask = null;
			radio.trackInfoItem = null;
			radio.removeDialog(3);
		}
	}
}
