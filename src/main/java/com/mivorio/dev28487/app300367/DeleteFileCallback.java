/*
 * Runs on the main thread after DeleteFileTask, turning the file check into cache updates and a
 * broadcast through the owning service.
 */
package com.mivorio.dev28487.app300367;

/**
 * Ends a deleteItem on the main thread: a deleted file resets the url's entry to false and READY,
 * as deleteItem does for a missing file, and is broadcast as DELETED; a file that stays is an error.
 */
final class DeleteFileCallback {
	final AudioCacheService service;
	final String url;
	final String path;

	DeleteFileCallback(final AudioCacheService service, final String url, final String path) {
		this.service = service;
		this.url = url;
		this.path = path;
	}

	void onFileChecked(final boolean gone) {
		// The service may have been destroyed while the file was being deleted.
		if (service.cache == null) return;
		if (gone) {
			service.cache.putBoolean(url, false);
			service.cache.putItem(url, CacheState.READY);
			service.broadcastDeleted(url, path);
		} else {
			// The cache entry is left as it was; only an error message naming the path goes out.
			service.broadcastErrorMessage(url, "Could not delete " + path);
		}
	}
}
