/*
 * Immutable description of one playable entry, passed between components as a Parcelable. The type
 * decides how AudioService opens it: assets are read from the app's bundled assets, and every
 * other type is handed to the player by URI. Items are matched by URI through isSameItem.
 */
package com.mivorio.dev28487.app300367;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One station or track of a Playlist: its URI, title, description and type, plus album, artist
 * and year when they are known.
 */
public class AudioItem implements Parcelable {

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor takes its arguments in the order writeToParcel writes them, and Java
			// evaluates arguments left to right, so the reads line up. An unknown type name makes
			// TrackType.valueOf throw.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	private final String album;
	private final String artist;
	private final String year;

	AudioItem(String uri, String title, String description, TrackType type,
			String album, String artist, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.album = album;
		this.artist = artist;
		this.year = year;
	}

	/** An item with no URI, equal to no item of a playlist. */
	static AudioItem empty() {
		// Its type is REMOTE_FILE, so an empty item reports isDownloadable true and isAsset false.
		return new AudioItem(null, null, null, TrackType.REMOTE_FILE, null, null, null);
	}

	/** Null-safe: two items are the same when both are null or both have the same URI. */
	static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		// An item with a null URI matches nothing, not even itself: isSameItem(empty(), empty())
		// is false. Two null references, by contrast, match.
		return a.uri != null && a.uri.equals(b.uri);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	TrackType getType() {
		return type;
	}

	String getAlbum() {
		return album;
	}

	String getArtist() {
		return artist;
	}

	String getYear() {
		return year;
	}

	/** A bundled file under the app's assets, opened through the playlist's folder. */
	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Anything not bundled is fetched over the network and can go to the audio cache. */
	boolean isDownloadable() {
		return type != TrackType.ASSET;
	}

	/** A live stream's URI is what others can tune in to, so the now-playing text shows it. */
	boolean shouldShareUri() {
		// Like writeToParcel, this needs a non-null type or it throws.
		return type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeString accepts null, so items without album, artist or year come back with nulls.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}
}
