/*
 * An immutable holder of three tag strings, built either by TrackMetadataBuilder from retriever
 * results or by empty(); only empty() guarantees non-null values.
 */
package com.mivorio.dev28487.app300367;

/**
 * Tags of a track as read by MetadataTask. Any of them may be null when the file lacks the tag.
 */
public final class TrackMetadata {
	private final String artist;
	private final String album;
	private final String year;

	TrackMetadata(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Metadata with no tags, given when nothing could be read. */
	public static TrackMetadata empty() {
		// Each call makes a new instance, unlike StreamMetadata.empty(), so callers cannot detect
		// it by identity.
		return new TrackMetadata("", "", "");
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
