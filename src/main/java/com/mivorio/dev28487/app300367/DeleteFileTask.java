/*
 * Performs a deletion on an AsyncTask worker and passes the outcome to DeleteFileCallback on the
 * main thread.
 */
package com.mivorio.dev28487.app300367;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the callback whether the file
 * is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	final DeleteFileCallback callback;

	DeleteFileTask(final DeleteFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		final File file = new File(paths[0]);
		// Only paths[0] is used; a file already missing counts as gone because exists() is then
		// false.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(final Boolean gone) {
		callback.onFileChecked(gone);
	}
}
