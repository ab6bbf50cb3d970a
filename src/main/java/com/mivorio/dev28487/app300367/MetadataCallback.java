/*
 * Receives a finished metadata read as a TrackMetadata object.
 */
package com.mivorio.dev28487.app300367;

/**
 * Gets the tags a MetadataTask read, on the main thread.
 */
public interface MetadataCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
