/*
 * A fluent builder: each setter stores its value, or ignores it, and returns the same builder so
 * calls chain, as in RemoteTrackInfoTask; build copies the three kept fields into a new
 * TrackMetadata.
 */
package com.mivorio.dev28487.app300367;

/**
 * Builds a TrackMetadata. Title, duration and genre are accepted but not kept, since no caller
 * reads them from the result.
 */
public final class TrackMetadataBuilder {
	/**
	 * Fields never set stay null and reach TrackMetadata as null.
	 */
	private String artist;
	private String album;
	private String year;

	public TrackMetadataBuilder title(final String title) {
		return this;
	}

	public TrackMetadataBuilder artist(final String artist) {
		this.artist = artist;
		return this;
	}

	public TrackMetadataBuilder album(final String album) {
		this.album = album;
		return this;
	}

	public TrackMetadataBuilder year(final String year) {
		this.year = year;
		return this;
	}

	public TrackMetadataBuilder duration(final String duration) {
		return this;
	}

	public TrackMetadataBuilder genre(final String genre) {
		return this;
	}

	/**
	 * The builder stays usable after build, so a later build sees any values set since.
	 */
	public TrackMetadata build() {
		return new TrackMetadata(artist, album, year);
	}
}
