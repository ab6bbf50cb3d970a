/*
 * Runs on the IntentService worker thread and persists one map. The map's writeToParcel output is
 * marshalled to bytes and written in a single call. The outcome word is appended to the action
 * prefix, so AudioCacheSaverReceiver matches SAVED, CANCELLED or ERROR by the full action.
 */
package com.mivorio.dev28487.app300367;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map, as its parcel bytes, to the app's private file FILENAME and
 * broadcasts SAVED, CANCELLED (no map to save) or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
		final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev28487.app300367.extra.AUDIO_CACHE");
		String outcome = "SAVED";
		if (map == null) {
			outcome = "CANCELLED";
		} else {
			final Parcel parcel = Parcel.obtain();
			try {
				map.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces the file's previous contents. Any exception from
				// writeToParcel on, including the open and the write, turns the outcome into
				// ERROR.
				final OutputStream out = openFileOutput(file, MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
			} catch (Exception e) {
				outcome = "ERROR";
			} finally {
				parcel.recycle();
			}
		}
		final Intent result = new Intent("com.mivorio.dev28487.app300367.AudioCacheSaver.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev28487.app300367.extra.FILENAME", file);
		sendBroadcast(result);
	}
}
