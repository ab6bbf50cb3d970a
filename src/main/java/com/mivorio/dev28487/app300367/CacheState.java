/*
 * Names every state a cached item can hold, covering download progress and playback.
 */
package com.mivorio.dev28487.app300367;

/**
 * State of a cached item: where its download stands, or what the player does with it.
 */
public enum CacheState {
	QUEUED,
	PLAYING,
	STREAMING,
	STOPPED,
	PAUSED,
	NONE,
	DOWNLOADING,
	READY,
	DOWNLOADED,
	CANCELLED,
	ERROR,
}
