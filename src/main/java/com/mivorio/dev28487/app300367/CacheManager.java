/*
 * Contract for a key-based cache. Typed put methods store plain values or CacheState items, one of
 * them with a lifespan in milliseconds. Lookups report presence, expiry, state, item, path, URL
 * and MIME type, and listeners can be added for cached-item events.
 */
package com.mivorio.dev28487.app300367;

public interface CacheManager {
	public abstract String getDirectory();

	public abstract void addListener(final CacheListener listener);

	public abstract void putString(final String key, String value);

	public abstract void putInt(final String key, int value);

	public abstract void putBoolean(final String key, boolean value);

	public abstract void putTimedItem(final String key, final int lifespanMs, final CacheState state);

	public abstract void putItem(final String key, final CacheState state);

	public abstract boolean containsKey(final String key);

	public abstract boolean isExpired(final String key);

	public abstract CacheState getCachedItem(String key);

	public abstract CacheItem getItem(String key);

	public abstract String getPath(String key);

	public abstract String getUrl(String key);

	public abstract String getMimeType(String key);
}
