/*
 * Runnable that IconLoadRunnable posts to the loader's handler to pass a freshly loaded drawable
 * to the request's callback. Nothing is delivered when the callback is null.
 */
package com.mivorio.dev28487.app300367;

import android.graphics.drawable.Drawable;

final class DeliverDrawableRunnable implements Runnable {
	final IconLoadRunnable loader;
	final LoadRequest request;
	final Drawable drawable;

	DeliverDrawableRunnable(final IconLoadRunnable loader, final LoadRequest request,
													final Drawable drawable) {
		this.loader = loader;
		this.request = request;
		this.drawable = drawable;
	}

	@Override
	public final void run() {
		if (request.callback != null) {
			request.callback.onDrawableLoaded(drawable);
		}
	}
}
