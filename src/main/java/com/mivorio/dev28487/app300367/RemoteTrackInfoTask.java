/*
 * Opens a remote url with MediaMetadataRetriever on a worker thread and chains
 * TrackMetadataBuilder setters with its artist, album and year tags. onPostExecute then passes the
 * result to the MetadataCallback given to the constructor.
 */
package com.mivorio.dev28487.app300367;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of the remote audio file whose url is passed to execute. The listener gets the
 * result on the main thread unless the task was cancelled; TrackMetadata.empty() when nothing
 * could be read.
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements DownloadTask {
	private MetadataCallback listener;

	public RemoteTrackInfoTask(MetadataCallback listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// Passing a header map selects the setDataSource overload that accepts remote http
			// sources.
			mmr.setDataSource(urls[0], new HashMap<String, String>());
			String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// Artist falls back to the album-artist tag when the artist tag is missing; either one
			// may still be null, and the builder keeps nulls as they are.
			return new TrackMetadataBuilder()
					.artist(artist != null ? artist
							: mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.build();
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Any runtime failure, such as an unreachable url, yields empty metadata rather than
			// null, so the listener still gets a result.
			return TrackMetadata.empty();
		} finally {
			try {
				// Release runs on both paths; a failure inside it is only logged, so it cannot
				// replace the value being returned.
				mmr.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener on cancel means a result that comes later is discarded by the
		// check in onPostExecute.
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(metadata);
		}
	}
}
