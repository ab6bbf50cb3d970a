/*
 * Holds per-url cache records in a HashMap guarded by the object's monitor and maps each url to a
 * file path under the app's cache folder. Each put goes through edit, which creates a record on
 * first use. It then goes through changed, which tells the single listener the record's state
 * while the lock is still held. writeToParcel and the Parcel constructor use the same field order,
 * and that is also the byte format AudioCacheSaver writes to disk and AudioCacheLoader reads back.
 */
package com.mivorio.dev28487.app300367;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * CacheManager kept as a map of CacheItems by url. Every put fires the listener with the key's
 * state. A state's hold ends after the lifespan given to putTimedItem; putItem gives none, so
 * isExpired is true for it at once and false only for an unknown key or a hold still running.
 * Only the items travel through a Parcel, not the listener.
 */
public final class AudioCacheMap implements CacheManager, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	public static final Parcelable.Creator CREATOR = new ParcelCreator();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Only one listener is kept: addListener replaces any earlier one, and a map rebuilt from a
	 * Parcel starts with none.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	AudioCacheMap(final Parcel in) {
		// Reads count records in writeToParcel's order. A count of zero or less gives an empty
		// map, and an unknown state name makes CacheState.valueOf throw.
		for (int count = in.readInt(); count > 0; count--) {
			final String key = in.readString();
			final CacheItem item = new CacheItem();
			item.status = CacheState.valueOf(in.readString());
			item.expiresAt = in.readLong();
			item.text = in.readString();
			item.number = in.readInt();
			item.flag = in.readInt() != 0;
			items.put(key, item);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeLong(item.expiresAt);
			out.writeString(item.text);
			out.writeInt(item.number);
			out.writeInt(item.flag ? 1 : 0);
		}
	}

	/** The app's cache folder (java.io.tmpdir is set to it on Android), sub-folder audio. */
	@Override
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public synchronized void addListener(final CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the stored record itself, creating and storing an empty one for a new key, so any
	 * put on an unknown key adds that key.
	 */
	private CacheItem edit(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(final String key, final CacheItem item) {
		// The callback runs inside the caller's synchronized put. A listener that calls back into
		// this map re-enters the same lock on the same thread.
		if (listener != null) listener.onItemCached(key, item.status);
	}

	@Override
	public synchronized void putString(final String key, final String value) {
		final CacheItem item = edit(key);
		item.text = value;
		changed(key, item);
	}

	@Override
	public synchronized void putInt(final String key, final int value) {
		final CacheItem item = edit(key);
		item.number = value;
		changed(key, item);
	}

	@Override
	public synchronized void putBoolean(final String key, final boolean value) {
		final CacheItem item = edit(key);
		item.flag = value;
		changed(key, item);
	}

	@Override
	public synchronized void putTimedItem(final String key, final int lifespanMs, final CacheState state) {
		final CacheItem item = edit(key);
		item.status = state;
		// expiresAt is an absolute wall-clock time. For example, a put at 1,000,000 ms with
		// lifespanMs 5000 holds until 1,005,000; the int lifespan is widened to long in the
		// addition.
		item.expiresAt = System.currentTimeMillis() + lifespanMs;
		changed(key, item);
	}

	@Override
	public void putItem(final String key, final CacheState state) {
		// A lifespan of 0 sets expiresAt to the current time, so the hold is already over when the
		// put returns.
		putTimedItem(key, 0, state);
	}

	@Override
	public synchronized boolean containsKey(final String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isExpired(final String key) {
		return getItem(key).isExpired();
	}

	@Override
	public CacheState getCachedItem(final String key) {
		return getItem(key).getStatus();
	}

	@Override
	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// Unknown keys get CacheItem.empty() instead of null, so isExpired and getCachedItem work
		// on any key without a null check.
		return item != null ? item : CacheItem.empty();
	}

	/** The file in getDirectory() named by the url's MD5, with the url's extension. */
	@Override
	public String getPath(final String key) {
		String name;
		try {
			final byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// BigInteger with signum 1 reads the digest as positive, and %032x pads with leading
			// zeros, so the name is always 32 hex digits even when the digest starts with zero
			// bytes.
			name = String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			// The fallback name is the hex form of String.hashCode, at most 8 digits.
			name = Integer.toHexString(key.hashCode());
		}
		final String path = key.replaceFirst("[?#].*", "");
		final int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) name += path.substring(dot);
		return new File(getDirectory(), name).getPath();
	}

	/** The cached url whose file is at the given path, or "". */
	@Override
	public synchronized String getUrl(final String path) {
		// A linear scan that hashes every key, so the cost grows with the number of entries; the
		// first key whose path matches is returned.
		for (String key : items.keySet()) {
			if (getPath(key).equals(path)) return key;
		}
		return "";
	}

	/** The type put with putString, else the one the url's extension names, else "". */
	@Override
	public synchronized String getMimeType(final String key) {
		final CacheItem item = items.get(key);
		if (item != null && item.text != null && item.text.length() > 0) return item.text;
		// The query and fragment are cut off first so the guess sees the file name's own
		// extension.
		final String guess = URLConnection.guessContentTypeFromName(key.replaceFirst("[?#].*", ""));
		return guess != null ? guess : "";
	}
}
