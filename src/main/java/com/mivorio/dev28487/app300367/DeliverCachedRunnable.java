/*
 * Runnable that IconLoadRunnable posts to hand an already cached icon to a request's callback. It
 * reads the drawable from the cache when it runs and skips delivery if the callback or the
 * drawable is null.
 */
package com.mivorio.dev28487.app300367;

import android.graphics.drawable.Drawable;

final class DeliverCachedRunnable implements Runnable {
	final IconLoadRunnable loader;
	final LoadRequest request;

	DeliverCachedRunnable(final IconLoadRunnable loader, final LoadRequest request) {
		this.loader = loader;
		this.request = request;
	}

	@Override
	public final void run() {
		if (request.callback != null) {
			final Drawable icon = loader.owner.iconCache.getDrawable(request.iconIndex);
			if (icon != null) {
				request.callback.onDrawableLoaded(icon);
			}
		}
	}
}
