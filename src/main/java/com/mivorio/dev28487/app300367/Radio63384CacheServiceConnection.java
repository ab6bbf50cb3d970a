/*
 * Connection for the Radio63384 audio cache service. On connect it stores the service, marks it
 * bound and points it at this screen's cache file. On disconnect it clears the reference, the flag
 * and the cache manager.
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63384CacheServiceConnection implements ServiceConnection {
	final Radio63384 radio;

	Radio63384CacheServiceConnection(Radio63384 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		// The binder must be this app's ServiceBinder; any other binder fails the cast with
		// ClassCastException.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) _service).getService();
		radio.cacheServiceBound = true;
		// Each screen uses its own cache file name.
		radio.audioCacheService.setCacheFile("Radio63384_cache.dat");

		Radio63384.usesAudioCache();
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.cacheServiceBound = false;
		radio.audioCacheService = null;
		// clearCacheManager runs after the reference is nulled, so the activity holds neither.
		Radio63384.clearCacheManager(radio);

		Radio63384.usesAudioCache();
	}
}
