/*
 * Does no background work: doInBackground ignores its arguments and returns null.
 */
package com.mivorio.dev28487.app300367;

import android.os.AsyncTask;

/** The type of the screen's task field; the screen only cancels it. */
final class Radio63085TrackInfoTask extends AsyncTask {
	@Override
	protected final Object doInBackground(Object[] parameters) {
		return null;
	}
}
