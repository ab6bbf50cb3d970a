/*
 * Tracks the cache-service binding: on connect it stores the service from the binder, sets
 * cacheBound and gives the service its own cache file; on disconnect it clears cacheService and
 * cacheBound. Both callbacks end with Radio63080.usesAudioCache().
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63080CacheConnection implements ServiceConnection {
	final Radio63080 radio;

	Radio63080CacheConnection(Radio63080 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		radio.cacheService = (AudioCacheService) ((ServiceBinder) _service).getService();
		radio.cacheBound = true;
		radio.cacheService.setCacheFile("Radio63080_cache.dat");

		Radio63080.usesAudioCache();
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.cacheBound = false;
		radio.cacheService = null;

		Radio63080.usesAudioCache();
	}
}
