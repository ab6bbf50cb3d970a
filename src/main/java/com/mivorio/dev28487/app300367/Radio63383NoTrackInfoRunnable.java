/*
 * Runnable the Radio63383 screen runs when track info can't be fetched; it shows only a toast and
 * no info dialog.
 */
package com.mivorio.dev28487.app300367;

import android.widget.Toast;

final class Radio63383NoTrackInfoRunnable implements Runnable {
	final Radio63383 radio;

	Radio63383NoTrackInfoRunnable(Radio63383 _radio) {
		radio = _radio;
	}

	public final void run() {
		// Closes the loading dialog and reports the failure by toast instead of dialog 2.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
