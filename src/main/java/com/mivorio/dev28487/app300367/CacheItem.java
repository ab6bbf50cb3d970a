/*
 * Holds one cache entry's fields, which package code sets directly; empty() gives a fresh NONE
 * entry.
 */
package com.mivorio.dev28487.app300367;

/**
 * One entry of an AudioCacheMap: its state, the time that state's hold ends, and the string,
 * int and boolean values put under the same key.
 */
public final class CacheItem {
	CacheState status = CacheState.NONE;
	/** Wall-clock millis; a state put without a lifespan is expired at once. */
	long expiresAt = Long.MAX_VALUE;
	String text = "";
	int number;
	boolean flag;

	/** The item of a key that isn't cached: NONE, never expired. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getStatus() {
		return status;
	}

	public boolean isExpired() {
		// Expired once the clock reaches expiresAt; at the default Long.MAX_VALUE that never
		// happens.
		return System.currentTimeMillis() >= expiresAt;
	}
}
