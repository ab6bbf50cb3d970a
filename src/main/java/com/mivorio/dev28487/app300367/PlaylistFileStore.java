/*
 * Saves a Playlist to a private app file as one JSON object stamped with the save time, and
 * rebuilds a Playlist from such a file. read fills only the parsed JSON and the timestamp.
 * toPlaylist then turns that JSON into a Playlist, so it must follow a read that ended FINISHED.
 * write needs the playlist given to the one-argument constructor. The volatile state field reports
 * progress, and another thread can set it to CANCELLED, which read checks between 4096-byte
 * chunks.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a Playlist as JSON in the app's files dir, with the time it was saved. read throws
 * FileNotFoundException for a missing file and IOException when reading fails; a file that is not
 * a playlist leaves the store failed. A playlist manager cancels a job by setting state.
 */
class PlaylistFileStore {

	/** When the playlist read was saved, in System.currentTimeMillis() terms. */
	long timestamp;
	/**
	 * Starts PENDING; read and write set RUNNING, then FINISHED or FAILED. toPlaylist can also set
	 * FAILED when a field is malformed.
	 */
	volatile TaskState state = TaskState.PENDING;
	/**
	 * Set only by the one-argument constructor, and write reads it, so a store made with the
	 * no-argument constructor can only read.
	 */
	private Playlist playlist;
	/**
	 * The object parsed by the last successful read; toPlaylist builds from it.
	 */
	private JSONObject json;

	PlaylistFileStore() {
	}

	PlaylistFileStore(Playlist playlist) {
		this.playlist = playlist;
	}

	void read(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[4096];
			// The loop also stops as soon as state becomes CANCELLED, and the partial buffer is
			// then never parsed.
			for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED;) {
				bytes.write(buffer, 0, n);
			}
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		} finally {
			in.close();
		}
		// A cancelled read returns without parsing, so json and timestamp keep whatever an earlier
		// read left.
		if (state == TaskState.CANCELLED) {
			return;
		}
		try {
			// Text that is not JSON, or lacks a "saved" key, lands in the JSONException branch:
			// the state becomes FAILED and nothing is thrown.
			json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("saved");
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
		}
	}

	/** The playlist last read, or null before a successful read. */
	Playlist toPlaylist(Context context) {
		if (json == null || state != TaskState.FINISHED) {
			return null;
		}
		try {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				// Missing optional fields become null. "type" is required: a missing key fails the
				// whole playlist, and an unknown name makes valueOf throw IllegalArgumentException
				// out of this method.
				items.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
						t.optString("description", null), TrackType.valueOf(t.getString("type")),
						t.optString("album", null), t.optString("artist", null), t.optString("year", null)));
			}
			// expandMode, currentIndex, playlistMode and repeatMode are required keys, and write
			// always stores all of them.
			return new Playlist(json.optString("id", null), json.optString("name", null),
					json.optString("description", null), json.optString("owner", null),
					PlaylistExpandMode.valueOf(json.getString("expandMode")), items,
					json.getInt("currentIndex"), PlaylistMode.valueOf(json.getString("playlistMode")),
					RepeatMode.valueOf(json.getString("repeatMode")));
		} catch (JSONException e) {
			state = TaskState.FAILED;
			return null;
		}
	}

	void write(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		String text;
		try {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getType().name())
						.put("album", item.getAlbum()).put("artist", item.getArtist()).put("year", item.getYear()));
			}
			// These key names must match the ones toPlaylist reads back.
			text = new JSONObject().put("saved", System.currentTimeMillis()).put("id", playlist.id)
					.put("name", playlist.name).put("description", playlist.description)
					.put("owner", playlist.owner).put("expandMode", playlist.expandMode.name())
					.put("playlistMode", playlist.getPlaylistMode().name())
					.put("repeatMode", playlist.getRepeatMode().name())
					.put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks).toString();
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any file of that name. The JSON is built first, so a build failure
		// leaves the old file untouched.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
			state = TaskState.FINISHED;
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		} finally {
			out.close();
		}
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isFailed() {
		return state == TaskState.FAILED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
