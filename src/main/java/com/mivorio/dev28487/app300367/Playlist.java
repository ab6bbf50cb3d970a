/*
 * Holds a fixed, copied list of AudioItems plus a movable current index, and moves that index
 * according to the playlist mode and repeat mode. SEQUENTIAL walks the list, SHUFFLE walks
 * shuffleOrder, a permutation dealt when the mode is set, and RANDOM draws any index; wrap decides
 * what happens past either end. Parcelling writes every field, the shuffle order included, in the
 * order the Parcel constructor reads them back.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's station list: its items, the current one, and the play order and repeat mode that
 * moveToNext and moveToPrevious follow. Built by PlaylistBuilder, kept by PlaylistFileStore.
 */
public class Playlist implements Parcelable {

	public static final Parcelable.Creator CREATOR = new PlaylistCreator();

	private static final Random RANDOM = new Random();

	final String id;
	final String name;
	final String description;
	final String owner;
	final PlaylistExpandMode expandMode;
	private final List<AudioItem> items;
	/**
	 * -1 means no current item; otherwise it is always a valid index into items.
	 */
	private int currentIndex;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlayerState playerState = PlayerState.Stopped;
	/** Item indexes in shuffled order; used while the mode is SHUFFLE. */
	private int[] shuffleOrder;

	Playlist(String id, String name, String description, String owner, PlaylistExpandMode expandMode,
			List<AudioItem> items, int currentIndex, PlaylistMode playlistMode, RepeatMode repeatMode) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.owner = owner;
		this.expandMode = expandMode;
		// Copied, so later changes to the caller's list do not reach the playlist.
		this.items = new ArrayList<AudioItem>(items);
		// An out-of-range index, such as 5 for three items, becomes -1.
		this.currentIndex = isValidIndex(currentIndex) ? currentIndex : -1;
		this.repeatMode = repeatMode;
		// Runs after items is set because dealing a shuffle order needs the item count.
		setPlaylistMode(playlistMode);
	}

	Playlist(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString(),
				PlaylistExpandMode.valueOf(in.readString()), in.createTypedArrayList(AudioItem.CREATOR),
				in.readInt(), PlaylistMode.valueOf(in.readString()), RepeatMode.valueOf(in.readString()));
		playerState = PlayerState.valueOf(in.readString());
		// Overwrites the order dealt by setPlaylistMode in the this(...) call, so a restored
		// SHUFFLE playlist keeps its saved order.
		shuffleOrder = in.createIntArray();
	}

	/** Called before two playlists are compared; loading this class is all it needs. */
	static void ensureLoaded() {
	}

	/**
	 * A screen's bundled stations are expanded by its playlist manager (and kept in a file) when
	 * there are any and at least one is fetched over the network; a list of assets only is built
	 * at once.
	 */
	static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
		String[] types = context.getResources().getStringArray(trackTypesId);
		String[] files = context.getResources().getStringArray(trackFilesId);
		// Only positions present in both arrays are checked; extra files without a type are
		// ignored.
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (TrackType.parse(types[i]) != TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getDescription() {
		return description;
	}

	/** The asset folder of the playlist's bundled files: the part of its id before the last '/'. */
	String getFolder() {
		// Example: id "radio/jazz" gives "radio"; an id with no slash, or a null id, gives the
		// empty string.
		int slash = id == null ? -1 : id.lastIndexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	/** Two playlists are the same playlist when they have the same id. */
	boolean isSameAs(Playlist other) {
		// A null id matches nothing, not even the same playlist.
		return other != null && id != null && id.equals(other.id);
	}

	int size() {
		return items.size();
	}

	List<AudioItem> getTracks() {
		return Collections.unmodifiableList(items);
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUrlAt(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** -1 means no current item; any other index outside the list is ignored. */
	void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	/** Switching to SHUFFLE deals a new order; the current item stays current. */
	void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		// Leaving SHUFFLE keeps the old order, unused until SHUFFLE is set again, which deals a
		// new one.
		if (mode == PlaylistMode.SHUFFLE) {
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				order.add(i);
			}
			Collections.shuffle(order, RANDOM);
			shuffleOrder = new int[order.size()];
			for (int i = 0; i < shuffleOrder.length; i++) {
				shuffleOrder[i] = order.get(i);
			}
		}
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	/**
	 * Moves to the next item in the play order. A finished track (not a MANUAL skip) repeats under
	 * ONE_TRACK; past the end the order starts again under ALL_TRACKS and otherwise no item is
	 * current (-1). RANDOM picks any item and has no end.
	 */
	void moveToNext(TrackAdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (repeatMode == RepeatMode.ONE_TRACK && reason != TrackAdvanceReason.MANUAL
				&& currentIndex != -1) {
			// The same track plays again.
		} else {
			move(1);
		}
	}

	/**
	 * Moves to the previous item in the play order. Before the first item it wraps to the last
	 * under ALL_TRACKS and otherwise stays on the first.
	 */
	void moveToPrevious() {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else {
			move(-1);
		}
	}

	private void move(int step) {
		int size = items.size();
		switch (PlaybackOrderSwitchMap.CASE_NUMBERS[playlistMode.ordinal()]) {
		case 1: // RANDOM
			// size is above zero here because both callers return early on an empty list.
			currentIndex = RANDOM.nextInt(size);
			return;
		case 3: // SHUFFLE: step through the dealt order
			// With no current item, stepping forward starts before position 0 and stepping back
			// starts past the end, so the first move lands on the first or last position.
			int pos = currentIndex == -1 ? (step > 0 ? -1 : size) : positionInShuffle(currentIndex);
			pos = wrap(pos + step, size);
			// wrap returns -1 only past the end without ALL_TRACKS, which clears the current item.
			currentIndex = pos == -1 ? -1 : shuffleOrder[pos];
			return;
		default: // SEQUENTIAL
			int index = currentIndex == -1 ? (step > 0 ? -1 : size) : currentIndex;
			// Example with three items: from 2, +1 gives 0 under ALL_TRACKS and -1 otherwise; from
			// -1, -1 gives 2.
			currentIndex = wrap(index + step, size);
		}
	}

	/** Position past either end: wraps under ALL_TRACKS, else -1 past the end and 0 before the start. */
	private int wrap(int pos, int size) {
		if (pos >= size) {
			return repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		if (pos < 0) {
			return repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
		}
		return pos;
	}

	private int positionInShuffle(int index) {
		for (int i = 0; i < shuffleOrder.length; i++) {
			if (shuffleOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order must match the Parcel constructor exactly: strings, items, index, modes,
		// player state, then the shuffle order.
		out.writeString(id);
		out.writeString(name);
		out.writeString(description);
		out.writeString(owner);
		out.writeString(expandMode.name());
		out.writeTypedList(items);
		out.writeInt(currentIndex);
		out.writeString(playlistMode.name());
		out.writeString(repeatMode.name());
		out.writeString(playerState.name());
		// shuffleOrder may be null when SHUFFLE was never set; writeIntArray and createIntArray
		// carry null through.
		out.writeIntArray(shuffleOrder);
	}
}
