/*
 * Forwards each cache change to the receiver's service: a status broadcast first, then the service
 * listener when one is set.
 */
package com.mivorio.dev28487.app300367;

/**
 * Listener of a cache that came in through a LOADED broadcast: does what ServiceCacheListener does
 * for the receiver's service.
 */
final class LoadCacheListener implements CacheListener {
	final AudioCacheLoaderReceiver receiver;

	LoadCacheListener(final AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onItemCached(final String key, final CacheState state) {
		receiver.service.broadcastStatusChange(key, state);
		// The listener is optional; without one only the broadcast goes out.
		if (receiver.service.listener != null) {
			receiver.service.listener.onItemCached(key, state);
		}
	}
}
