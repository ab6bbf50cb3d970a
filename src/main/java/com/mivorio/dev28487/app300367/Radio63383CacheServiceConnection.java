/*
 * Tracks the cache service for Radio63383. Connect stores it, sets cacheBound and names this
 * screen's cache file. Disconnect clears both, so audioCacheService is null whenever cacheBound is
 * false after a disconnect.
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63383CacheServiceConnection implements ServiceConnection {
	final Radio63383 radio;

	Radio63383CacheServiceConnection(Radio63383 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		// The binder must be this app's ServiceBinder; any other binder fails the cast with
		// ClassCastException.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) _service).getService();
		// cacheBound is set before setCacheFile, so it is already true if that call throws.
		radio.cacheBound = true;
		// Each screen uses its own cache file name.
		radio.audioCacheService.setCacheFile("Radio63383_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.cacheBound = false;
		radio.audioCacheService = null;
	}
}
