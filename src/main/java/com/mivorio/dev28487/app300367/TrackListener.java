/*
 * StreamMetadataTask calls onTrackError only for a failed fetch and then always calls
 * onTrackLoaded, so an implementation gets onTrackLoaded once for every task that finishes
 * uncancelled.
 */
package com.mivorio.dev28487.app300367;

/**
 * Gets what a StreamMetadataTask read from a stream's status page, on the main thread.
 */
public interface TrackListener {
	void onTrackLoaded(StreamMetadata metadata);

	/**
	 * @param error StreamMetadataTask.ERROR_NO_STATUS_PAGE (-1) or
	 *            StreamMetadataTask.ERROR_BAD_STATUS_PAGE (-3)
	 */
	void onTrackError(String url, int error);
}
