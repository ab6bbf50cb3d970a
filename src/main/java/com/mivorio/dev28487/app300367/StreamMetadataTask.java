/*
 * doInBackground runs on a worker thread, where it fetches and parses the page and records the url
 * and an error code in fields that onPostExecute reads later on the main thread. A null result
 * from the worker means failure, and that is the only case in which the error code is read.
 * onCancelled drops the listener, so nothing is reported after cancellation.
 */
package com.mivorio.dev28487.app300367;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html at the server's root) of the live stream whose url is passed to
 * execute, and hands the result to the listener on the main thread unless the task was cancelled.
 * On an error the listener gets onTrackError and then StreamMetadata.empty(), so the screen shows
 * what it has.
 */
public final class StreamMetadataTask extends AsyncTask<String, Void, StreamMetadata> implements DownloadTask {
	/** The status page could not be fetched: no connection, or an HTTP status other than 200. */
	static final int ERROR_NO_STATUS_PAGE = -1;
	/** The status page was fetched but holds no status line. */
	static final int ERROR_BAD_STATUS_PAGE = -3;

	private TrackListener listener;
	private String url;
	/**
	 * Stays 0 when parsing succeeds and is read only when the result is null.
	 */
	private int error;

	public StreamMetadataTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// SHOUTcast servers send the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Fifteen-second limits on connecting and reading stop a silent server from holding
			// the worker thread indefinitely.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200 counts as no page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_NO_STATUS_PAGE;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reading stops once 64 KB has been collected; the size check comes before each
				// write, so the page can go past that by up to one 4 KB read.
				for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536;) {
					page.write(buffer, 0, n);
				}
				// ISO-8859-1 maps every byte to one char, so decoding never fails on unexpected
				// bytes.
				StreamMetadata metadata = StreamMetadata.parse(page.toString("ISO-8859-1"));
				if (metadata == null) {
					error = ERROR_BAD_STATUS_PAGE;
				}
				return metadata;
			} finally {
				// Disconnect runs on every exit from the inner block, including the early return
				// for a bad status.
				connection.disconnect();
			}
		} catch (IOException e) {
			// Connection and read failures, timeouts included, share the no-page code.
			error = ERROR_NO_STATUS_PAGE;
			return null;
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (isCancelled() || listener == null) {
			return;
		}
		if (metadata == null) {
			listener.onTrackError(url, error);
			metadata = StreamMetadata.empty();
		}
		listener.onTrackLoaded(metadata);
	}
}
