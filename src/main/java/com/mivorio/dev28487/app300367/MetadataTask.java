/*
 * AsyncTask that reads media tags from the first AssetFileDescriptor passed to execute and builds
 * a TrackMetadata off the main thread. When it finishes, it hands the result to a MetadataCallback
 * unless the task was cancelled. A null descriptor or a read failure produces
 * TrackMetadata.empty().
 */
package com.mivorio.dev28487.app300367;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask implements MetadataSink {
	private MetadataCallback listener;

	public MetadataTask(final MetadataCallback listener) {
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		// The params array is cast to AssetFileDescriptor[], and only its first element is read.
		return extractMetadata((AssetFileDescriptor[]) params);
	}

	/**
	 * Clearing the listener releases it once the task is cancelled. onPostExecute also checks
	 * isCancelled before calling it.
	 */
	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final TrackMetadata trackMetadata = (TrackMetadata) result;
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(trackMetadata);
		}
	}

	private static TrackMetadata extractMetadata(final AssetFileDescriptor... afdHolder) {
		// An empty params array throws ArrayIndexOutOfBoundsException here, outside the try.
		if (afdHolder[0] != null) {
			final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				final AssetFileDescriptor afd = afdHolder[0];
				// Only the descriptor's byte range is read, so an asset stored inside a larger
				// file is parsed from its offset for its length.
				mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
				// Artist falls back to the album artist when the artist tag is absent. Every other
				// field gets the raw string the retriever returns, which may be null.
				return new TrackMetadataBuilder()
						.title(mmr
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
						.artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
								: mmr
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
						.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
						.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.duration(mmr
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
						.genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
						.build();
			} catch (final IllegalArgumentException iae) {
				iae.printStackTrace();
			} catch (final RuntimeException rt) {
				rt.printStackTrace();
			} finally {
				// release runs on every path, including after a successful build, and its
				// IOException is only printed.
				try { mmr.release(); } catch (final java.io.IOException ioe) { ioe.printStackTrace(); }
			}
		}
		// Reached when the descriptor is null or when reading threw.
		return TrackMetadata.empty();
	}
}
