package com.mivorio.dev28487.app300367;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs off the UI thread to bring the cache's entries in line with the files on disk: an entry
 * whose file is gone is marked false. Returns whether anything changed.
 */
final class Radio63384LoaderTask extends AsyncTask {
	final Radio63384 radio;

	Radio63384LoaderTask(Radio63384 _radio) {
		radio = _radio;
	}

	@Override
	protected final Object doInBackground(Object[] parameters) {
		boolean changed = false;

		// Without a playlist or cache service, nothing is checked and false is returned.
		if (radio.playlist != null && radio.audioCacheService != null) {
			int size = radio.playlist.size();

			for (int index = 0; index < size && !isCancelled(); index++) {
				AudioItem item = radio.playlist.getItem(index);

				if (item != null && radio.audioCacheService.containsKey(item.getUri())
						&& !Radio63384.isCached(radio, item.getUri())) {
					radio.audioCacheService.putBoolean(item.getUri(), false);
					changed = true;
				}
			}
		}

		return Boolean.valueOf(changed);
	}

	protected final void onPostExecute(Object result) {
		// The list is redrawn only if something changed and the task wasn't cancelled.
		if (!isCancelled() && ((Boolean) result).booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();

			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}
	}
}
