/*
 * Handles each intent on the IntentService worker thread. onHandleIntent reads the extras, skips
 * live streams and calls setRingtone. setRingtone builds media-store values for the chosen sound
 * type and inserts a row with an output stream: a media-store stream from Android 10 on, a file in
 * the public folder before that. It then copies the asset or url bytes into the stream and makes
 * the row the system default. Any IOException or runtime failure inside that call ends in the
 * ERROR broadcast, so callers learn the outcome only by listening for the two broadcast actions.
 */
package com.mivorio.dev28487.app300367;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies the audio of the AUDIO_ITEM extra to external storage, registers it with the media store
 * and makes it the default sound of the RINGTONE_TYPE extra. Reports RINGTONE_SET, or ERROR for a
 * live stream or a failed copy.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and broadcast action is this prefix plus a short name, e.g. PREFIX +
	 * "RINGTONE_SET".
	 */
	private static final String PREFIX = "com.mivorio.dev28487.app300367.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// A missing type extra means the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// A live stream has no file to copy.
		if (item != null && !item.getType().isLiveStream()) {
			try {
				set = setRingtone(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
	}

	private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
		String url = item.getUri();
		// The file name is the last path segment of the item's uri, e.g. "songs/a.mp3" gives
		// "a.mp3"; it names the stored file, and its extension drives the mime-type guess.
		String name = url.substring(url.lastIndexOf('/') + 1);
		// Notification and alarm types go to their own standard folders; every other type value,
		// ringtone included, goes to the ringtones folder.
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String mimeType = URLConnection.guessContentTypeFromName(name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		// A name whose extension gives no known type falls back to audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// For the three known types exactly one of these flags is true, and IS_MUSIC is false so
		// the sound is not listed as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 the media store places the file itself and hands out a stream to it.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A failed insert leaves out null, so the method returns false before any bytes are
			// read.
			out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is ignored; a missing folder shows up as the
			// FileNotFoundException of the FileOutputStream, which onHandleIntent catches.
			dir.mkdirs();
			File file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Before Android 10 the row points at the file through DATA, and the row is inserted
			// before the file's bytes are written.
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			out = new FileOutputStream(file);
		}
		if (out == null) {
			return false;
		}

		// Bundled items are assets, under the playlist's folder when it has one.
		try {
			// An asset path is the url relative to the folder, e.g. folder "pop" and url "a.mp3"
			// give "pop/a.mp3"; every other item is read from the network.
			InputStream in = item.isAsset()
					? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + url : url)
					: new URL(url).openStream();
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The nested finally blocks close the input even if a write fails, and close the
				// output even if opening the input fails.
				in.close();
			}
		} finally {
			out.close();
		}
		// A null uri from the insert leaves no row to make the default, so false is returned.
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
