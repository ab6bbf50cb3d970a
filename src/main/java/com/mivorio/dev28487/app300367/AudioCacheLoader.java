/*
 * Runs on the IntentService worker thread. It reads the whole file into memory, rebuilds the map
 * from those bytes through a Parcel, and reports by broadcast so AudioCacheLoaderReceiver can
 * install the map. The result intent is built up front with LOADED and FILENAME; on failure only
 * its action changes.
 */
package com.mivorio.dev28487.app300367;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the map AudioCacheSaver wrote to the app's private file FILENAME and broadcasts LOADED
 * with it as AUDIO_CACHE, or ERROR, with that FILENAME. A file not saved yet loads as an empty
 * map, so the service still gets a file to save to.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
		final Intent result = new Intent("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev28487.app300367.extra.FILENAME", file);
		final Parcel parcel = Parcel.obtain();
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// openFileInput throws FileNotFoundException for a file never saved, and the first
			// catch turns that into an empty map rather than an error.
			final InputStream in = openFileInput(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
			} finally {
				in.close();
			}
			// The bytes must have the layout AudioCacheMap.writeToParcel produces.
			// setDataPosition(0) rewinds so the constructor reads from the start; a layout that
			// makes it throw is reported as ERROR.
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);
			result.putExtra("com.mivorio.dev28487.app300367.extra.AUDIO_CACHE", new AudioCacheMap(parcel));
		} catch (FileNotFoundException e) {
			result.putExtra("com.mivorio.dev28487.app300367.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (Exception e) {
			// An ERROR broadcast still carries FILENAME but has no AUDIO_CACHE extra.
			result.setAction("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
