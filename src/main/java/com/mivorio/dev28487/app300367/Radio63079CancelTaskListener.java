/*
 * On dialog cancel, calls cancel(true) on a pending trackInfoLoader, clears it and
 * pendingTrackItem, and removes dialog 3; it does nothing when no loader is set.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63079CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio63079 radio;

	Radio63079CancelTaskListener(Radio63079 _radio) {
		radio = _radio;
	}

	public final void onCancel(DialogInterface _dialog) {
		if (radio.trackInfoLoader != null) {
			radio.trackInfoLoader.cancel(true);
			radio.trackInfoLoader = null;
			radio.pendingTrackItem = null;
			radio.removeDialog(3);
		}
	}
}
