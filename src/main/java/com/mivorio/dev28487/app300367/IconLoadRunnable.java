/*
 * Drains IconLoader's pending request list. Each request is served from the drawable cache when
 * possible; otherwise the icon is read from the icon TypedArray and cached. Every delivery is
 * posted to the loader's handler, so callbacks run on that handler's thread, not the one running
 * this loop.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoadRunnable implements Runnable {
	final IconLoader owner;

	IconLoadRunnable(final IconLoader owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {


		Context context;
		TypedArray iconArray;
		DrawableCache cache;

		// Only one run of this runnable drains at a time, taking requests from the front of the
		// list.
		synchronized (this) {
			while (owner.pendingRequests.size() > 0) {
				final LoadRequest nextRequest = (LoadRequest) owner.pendingRequests.remove(0);
				if (nextRequest != null) {
					cache = owner.iconCache;
					// The check is done twice because, with LruDrawableCache, hasDrawable only
					// tests for a bitmap, while getDrawable returns null once the context is gone.
					// A hit is delivered by DeliverCachedRunnable, which reads the cache again
					// when it runs.
					if (cache.hasDrawable(nextRequest.iconIndex)
							&& cache.getDrawable(nextRequest.iconIndex) != null) {
						final Runnable deliverCachedRunnable = new DeliverCachedRunnable(this, nextRequest);
						owner.handler.post(deliverCachedRunnable);
						continue;
					} else {
						if (owner.contextRef != null) {
							context = (Context) owner.contextRef.get();
						} else {
							context = null;
						}
						if (owner.iconArrayRef != null) {
							iconArray = (TypedArray) owner.iconArrayRef.get();
						} else {
							iconArray = null;
						}
						// If the weak reference to the TypedArray has been cleared, the array is
						// obtained again from the context's resources and read back.
						if (iconArray == null && context != null) {
							owner.reloadIcons(context.getResources());
							if (owner.iconArrayRef != null) {
								iconArray = (TypedArray) owner.iconArrayRef.get();
							}
						}
						// The index must be zero or more, below 16777215 and below the array
						// length. A request for index 5 against a 3-entry array is dropped without
						// any callback.
						if (context != null
								&& iconArray != null
								&& nextRequest != null
								&& nextRequest.iconIndex >= 0
								&& nextRequest.iconIndex
								< 16777215
								&& nextRequest.iconIndex < iconArray.length()) {
							Drawable icon;
							// A missing resource is caught without any output, so that request
							// gets no callback.
							try {
								icon = iconArray.getDrawable(nextRequest.iconIndex);
								if (icon != null) {
									// The icon is cached before delivery, so later requests for
									// the same index take the cache path.
									cache.putDrawable(nextRequest.iconIndex, icon);
									final Runnable deliverDrawableRunnable = new DeliverDrawableRunnable(this,
											nextRequest, icon);
									owner.handler.post(deliverDrawableRunnable);
								}
							} catch (final Resources.NotFoundException nfe) {
							}
						}
					}
				}
			}
		}
	}
}
