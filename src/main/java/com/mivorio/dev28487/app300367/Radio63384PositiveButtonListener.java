/*
 * Button listener for the Radio63384 info dialog; pressing OK clears showingTrackInfo.
 */
package com.mivorio.dev28487.app300367;

import android.content.DialogInterface;

final class Radio63384PositiveButtonListener implements DialogInterface.OnClickListener {
	final Radio63384 radio;

	Radio63384PositiveButtonListener(Radio63384 _radio) {
		radio = _radio;
	}

	public final void onClick(DialogInterface _dialog, int which) {
		// OK clears the flag, the same as cancelling.
		radio.showingTrackInfo = false;
	}
}
