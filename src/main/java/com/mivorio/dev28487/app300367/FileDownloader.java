/*
 * Accepts start intents, queues each new url on a single worker thread, and streams the response
 * to TO_PATH in 8 KB chunks. The active map keeps a url from being fetched twice and lets a CANCEL
 * intent disconnect the open connection; the cancelled map is polled by the worker before
 * connecting, between reads and after copying. Each download ends with one final broadcast built
 * from the same extras, and the service stops itself once active is empty and no newer start has
 * arrived.
 */
package com.mivorio.dev28487.app300367;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and reports each step as a
 * FileDownloader broadcast (DOWNLOADING, DOWNLOADED, CANCELLED, ERROR) carrying FROM_URI. A
 * response whose type is in UNACCEPTABLE_MIME_TYPES, or that isn't 200, is an ERROR. The CANCEL
 * action stops a queued or running download of its FROM_URI; a stopped or failed download leaves
 * no file behind.
 */
public class FileDownloader extends Service {
	/**
	 * One thread, so queued downloads run one after another in the order they were started.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** Queued or running urls, each with its open connection once there is one. */
	private final Map<String, Object> active = new ConcurrentHashMap<String, Object>();
	/**
	 * Urls whose CANCEL arrived while they were active; an entry is cleared when its download
	 * finishes.
	 */
	private final Map<String, Boolean> cancelled = new ConcurrentHashMap<String, Boolean>();
	/** Set after active is filled, so a worker that finds active empty never stops a newer start. */
	private volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
		// Without FROM_URI there is nothing to key on, so the intent is dropped.
		if (url == null) return START_NOT_STICKY;
		if ("com.mivorio.dev28487.app300367.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final Object connection = active.get(url);
			// The value is still the url string while queued, so a queued download is only marked;
			// the worker sees the mark before it connects.
			if (connection != null) {
				cancelled.put(url, Boolean.TRUE);
				// Disconnecting makes a blocked read throw, which download then reports as
				// CANCELLED.
				if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
			}
			lastStartId = startId;
			// stopSelf(startId) takes effect only if no later start has come in.
			if (active.isEmpty()) stopSelf(startId);
			return START_NOT_STICKY;
		}
		// a url already queued or running is not fetched twice
		if (active.containsKey(url)) return START_NOT_STICKY;
		// The url stands in for the connection because ConcurrentHashMap takes no null values.
		active.put(url, url);
		lastStartId = startId;
		worker.execute(new Runnable() {
			public void run() {
				download(intent, url);
				cancelled.remove(url);
				active.remove(url);
				final int id = lastStartId;
				if (active.isEmpty()) stopSelf(id);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
	}

	void download(final Intent request, final String url) {
		final String path = request.getStringExtra("com.mivorio.dev28487.app300367.extra.TO_PATH");
		final Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", url);
		result.putExtra("com.mivorio.dev28487.app300367.extra.TO_PATH", path);
		result.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY",
				request.getBooleanExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", false));
		String outcome = "DOWNLOADED";
		HttpURLConnection connection = null;
		try {
			if (cancelled.containsKey(url)) throw new InterruptedException();
			connection = (HttpURLConnection) new URL(url).openConnection();
			active.put(url, connection);
			final String accept = request.getStringExtra("com.mivorio.dev28487.app300367.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
			final String type = connection.getContentType();
			final ArrayList<String> refused = request.getStringArrayListExtra("com.mivorio.dev28487.app300367.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased: "text/HTML; charset=UTF-8" becomes
			// "text/html", so the refused list must hold lowercase types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new Exception("Unacceptable type " + type);
			}
			// Copied so the later setAction on result cannot alter it; sent only once status and
			// type have passed.
			sendBroadcast(new Intent(result).setAction("com.mivorio.dev28487.app300367.FileDownloader.broadcast.DOWNLOADING"));
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(path);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !cancelled.containsKey(url)) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled.containsKey(url)) throw new InterruptedException();
		} catch (Exception e) {
			// Any failure after a cancel, including the exception a disconnect causes, counts as
			// CANCELLED; a null TO_PATH fails at the output stream as ERROR.
			outcome = cancelled.containsKey(url) ? "CANCELLED" : "ERROR";
			result.putExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			if (path != null) new File(path).delete();
		} finally {
			if (connection != null) connection.disconnect();
		}
		sendBroadcast(result.setAction("com.mivorio.dev28487.app300367.FileDownloader.broadcast." + outcome));
	}
}
