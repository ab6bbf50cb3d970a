/*
 * Passes each cached-item event first to the service's broadcast, then to the service's own
 * listener when one is set.
 */
package com.mivorio.dev28487.app300367;

final class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	ServiceCacheListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public final void onItemCached(final String key, final CacheState state) {
		service.broadcastStatusChange(key, state);
		if (service.listener != null) {
			service.listener.onItemCached(key, state);
		}
	}
}
