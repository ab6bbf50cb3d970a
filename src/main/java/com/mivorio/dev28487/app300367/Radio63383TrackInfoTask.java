package com.mivorio.dev28487.app300367;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs off the UI thread to bring cached item states in line with the playlist and player; returns
 * whether anything changed.
 */
final class Radio63383TrackInfoTask extends AsyncTask {
	Radio63383 radio;

	protected final void onCancelled() {
	}
	
	@Override
	protected final Object doInBackground(Object[] parameters) {
		boolean changed = false;

		// Without a playlist or cache service, nothing is checked and false is returned.
		if (radio.playlist != null && radio.audioCacheService != null) {
			boolean wifi = NetworkUtil.isWifiConnected();
			boolean mobile = NetworkUtil.isMobileConnected();

			if (radio.audioService != null) {
				boolean sameList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				// When the service plays another playlist, items are compared with an empty item,
				// so none counts as current.
				AudioItem current = (sameList ? radio.audioService.getCurrentItem() : AudioItem.empty());
				int size = radio.playlist.size();

				for (int index = 0; index < size; index++) {
					// Checked before each item, so a cancel ends the loop early; changes already
					// made still count.
					if (isCancelled())
						break;

					AudioItem item = radio.playlist.getItem(index);

					if (item != null) {
						String key = item.getUri();
						boolean sameItem = AudioItem.isSameItem(item, current);

						if (radio.audioCacheService.containsKey(key)) {
							CacheItem cached = radio.audioCacheService.getItem(key);

							if (cached.isExpired()) {
								// Expired entries are rechecked only on Wi-Fi; off Wi-Fi they are
								// always marked false.
								boolean exists = wifi && radio.isTrackCached(key);

								if (!exists) {
									radio.audioCacheService.putBoolean(key, false);
									changed = true;
								}
							}

							CacheState state = cached.getStatus();

							// On mobile, a queued item is downloaded only if downloadable and not a
							// live stream.
							if (mobile && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getType().isLiveStream()) {
									radio.audioCacheService.download(key, false, false);
								}
							}
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// A playing or streaming mark on any item other than the service's
								// current one is reset to STOPPED.
								if (!sameList || !sameItem) {
									radio.audioCacheService.putItem(key, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's state is rewritten from the player on every pass, so
						// changed is true whenever it plays or is paused.
						if (sameList && sameItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.putItem(key, CacheState.STREAMING);
									changed = true;
								}
								else {
									radio.audioCacheService.putItem(key, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (radio.audioService.isPaused()) {
								radio.audioCacheService.putItem(key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else {
				int size = radio.playlist.size();

				for (int index = 0; index < size; index++) {
					if (isCancelled())
						break;

					AudioItem item = radio.playlist.getItem(index);

					if (item != null) {
						String key = item.getUri();

						if (radio.audioCacheService.containsKey(key)) {
							CacheItem cached = radio.audioCacheService.getItem(key);

							if (cached.isExpired()) {
								boolean exists = wifi && radio.isTrackCached(key);

								if (!exists) {
									radio.audioCacheService.putBoolean(key, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}
		else {
			if (radio.playlist != null)
				if (radio.audioCacheService == null)
					;
		}

		return new Boolean(changed);
	}

	protected final void onPostExecute(Object result) {
		boolean changed = ((Boolean) result).booleanValue();

		// Runs on the UI thread; the list is redrawn only if something changed and the task wasn't
		// cancelled.
		if (!isCancelled() && changed) {
			BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();

			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}
	}
}
