/*
 * Holds the state shared with IconLoadRunnable: a drawable cache, a list of pending LoadRequests
 * and a handler for delivering results. It also keeps weak references to a context and to the icon
 * TypedArray obtained from a fixed array resource. The runnable and a thread wrapping it are
 * created with the loader. recycleIcons and reloadIcons release the TypedArray and obtain it
 * again.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader {
	final DrawableCache iconCache;
	final ArrayList pendingRequests;

	/**
	 * new Handler() binds to the looper of the thread that constructs the loader, so posted
	 * deliveries run there.
	 */
	final Handler handler = new Handler();
	final IconLoadRunnable loaderRunnable = new IconLoadRunnable(this);

	WeakReference contextRef = null;
	WeakReference iconArrayRef = null;

	private int iconArrayResId = 0;

	Thread loaderThread = new Thread(loaderRunnable);

	IconLoader(final DrawableCache iconCache, final Context context) {

		this.iconCache = iconCache;
		pendingRequests = new ArrayList();

		this.iconArrayResId = R.array.activity_000_icons;

		contextRef = new WeakReference(context);
		final Resources resources = context.getResources();

		if (resources != null) {
			final TypedArray iconArray = resources.obtainTypedArray(this.iconArrayResId);
			iconArrayRef = new WeakReference(iconArray);
		}
	}

	public final void recycleIcons() {
		if (iconArrayRef != null) {
			final TypedArray iconArray = (TypedArray) iconArrayRef.get();
			if (iconArray != null) {
				iconArray.recycle();
			}
		}
	}

	/**
	 * The current array is recycled first, and a new one is obtained only when resources are
	 * given.
	 */
	public final void reloadIcons(final Resources resources) {
		recycleIcons();
		if (resources != null) {
			final TypedArray iconArray = resources.obtainTypedArray(iconArrayResId);
			iconArrayRef = new WeakReference(iconArray);
		}
	}
}
