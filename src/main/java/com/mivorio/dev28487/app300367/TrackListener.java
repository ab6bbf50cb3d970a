package com.mivorio.dev28487.app300367;

/**
 * Gets what a RingtoneFetchTask read from a stream's status page, on the main thread.
 */
public interface TrackListener {
	void onTrackLoaded(StreamMetadata metadata);

	/**
	 * @param error RingtoneFetchTask.ERROR_NO_STATUS_PAGE (-1) or
	 *            RingtoneFetchTask.ERROR_BAD_STATUS_PAGE (-3)
	 */
	void onTrackError(String url, int error);
}
