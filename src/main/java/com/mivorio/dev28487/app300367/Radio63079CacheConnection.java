/*
 * Keeps the activity's cache-service fields in step with the binding: on connect it takes the
 * service from the binder, marks it bound and sets its cache file; on disconnect it clears both
 * fields. Each callback then calls Radio63079.usesAudioCache().
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63079CacheConnection implements ServiceConnection {
	final Radio63079 radio;

	Radio63079CacheConnection(Radio63079 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) _service).getService();
		radio.cacheBound = true;
		radio.audioCacheService.setCacheFile("Radio63079_cache.dat");

		Radio63079.usesAudioCache();
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.cacheBound = false;
		radio.audioCacheService = null;

		Radio63079.usesAudioCache();
	}
}
