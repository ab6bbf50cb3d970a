/*
 * Tracks the cache service for Radio63085. Connect stores the service and points it at this
 * screen's cache file. Disconnect drops both the service and the screen's cacheManager, so either
 * may be null afterwards.
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63085CacheServiceConnection implements ServiceConnection {
	final Radio63085 radio;

	Radio63085CacheServiceConnection(Radio63085 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		// The binder must be this app's ServiceBinder; any other binder fails the cast with
		// ClassCastException.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) _service).getService();
		// Each screen uses its own cache file name.
		radio.audioCacheService.setCacheFile("Radio63085_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.cacheManager = null;
		radio.audioCacheService = null;
	}
}
