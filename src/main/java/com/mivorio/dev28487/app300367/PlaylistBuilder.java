/*
 * Collects playlist settings through chained setters, keeps any starting items and the last set of
 * station arrays, and assembles the Playlist in build(). The volatile state lets cancel() from
 * another thread be seen; build checks it before starting, after each array item and after
 * constructing the playlist, returning null on any hit.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist: a screen builds its bundled one from a Context and its four station arrays,
 * a playlist manager expands one from an id and name. cancel() (from another thread) makes a
 * running build stop and return null.
 */
class PlaylistBuilder {

	private String id;
	private String name;
	private String description;
	private String owner;
	private PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int currentIndex = -1;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private String[][] arrays;
	/**
	 * Starts PENDING; build sets RUNNING, then FINISHED on success; cancel sets CANCELLED at any
	 * time.
	 */
	private volatile TaskState state = TaskState.PENDING;

	PlaylistBuilder(Context context) {
	}

	PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	/** The class name of the screen the playlist belongs to. */
	PlaylistBuilder setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	PlaylistBuilder setExpandMode(PlaylistExpandMode expandMode) {
		this.expandMode = expandMode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	/** Items the playlist starts with, ahead of those from the arrays. */
	PlaylistBuilder withTracks(List<AudioItem> items) {
		// Several calls append in order; all these items come before the array items.
		tracks.addAll(items);
		return this;
	}

	/** The four station arrays, read from the context's resources by their ids. */
	PlaylistBuilder setResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources res = context.getResources();
		return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
				res.getStringArray(descriptionsId), res.getStringArray(typesId));
	}

	/** One item per file; a missing title, description or type is left empty (a remote file). */
	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Only the latest arrays are kept; a second call replaces the first.
		arrays = new String[][] { files, titles, descriptions, types };
		return this;
	}

	/** Null when cancelled. */
	Playlist build() {
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.RUNNING;
		// The array items are appended to a copy of tracks, so tracks stays as given.
		List<AudioItem> items = new ArrayList<AudioItem>(tracks);
		// files (arrays[0]) sets the item count; a shorter titles array gives null titles, so
		// three files and two titles leave the third title null.
		for (int i = 0; arrays != null && i < arrays[0].length; i++) {
			if (state == TaskState.CANCELLED) {
				return null;
			}
			items.add(new AudioItem(arrays[0][i], at(arrays[1], i), at(arrays[2], i),
					TrackType.parse(at(arrays[3], i)), null, null, null));
		}
		// The Playlist constructor then clears an out-of-range currentIndex to -1 and deals a
		// shuffle order if needed.
		Playlist playlist = new Playlist(id, name, description, owner, expandMode, items,
				currentIndex, playlistMode, repeatMode);
		// A cancel during construction still discards the finished playlist.
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	private static String at(String[] array, int i) {
		return i < array.length ? array[i] : null;
	}

	void cancel() {
		state = TaskState.CANCELLED;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
