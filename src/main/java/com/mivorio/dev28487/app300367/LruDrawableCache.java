/*
 * DrawableCache backed by a Picasso LruCache of bitmaps keyed by the id as a decimal string, so id
 * 42 is stored under "42". Drawables are stored as bitmaps and rebuilt as BitmapDrawables on read,
 * using the resources of a weakly held context.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache {
	private final LruCache lruCache;
	private WeakReference contextRef = null;

	public LruDrawableCache(final Context ctx) {
		lruCache = new LruCache(ctx);
		contextRef = new WeakReference(ctx);
	}

	@Override
	public final Drawable getDrawable(final int id) {
		Drawable result = null;
		Resources resources = null;

		final Bitmap bitmap = lruCache.get(Integer.toString(id));
		final Context ctx;

		if (contextRef != null) {
			ctx = (Context) contextRef.get();
			if (ctx != null) {
				resources = ctx.getResources();
			}
		}

		// Returns null when the bitmap is missing or the context is gone, even while hasDrawable
		// reports the bitmap as present.
		if (bitmap != null && resources != null) {
			result = new BitmapDrawable(resources, bitmap);
		}

		return result;
	}

	@Override
	public final void putDrawable(final int id, final Drawable drawable) {
		Bitmap bitmap;
		// Bitmap drawables are stored with their existing bitmap. Any other drawable is drawn into
		// a new bitmap.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Sizes of zero or less become 1. For example, a color drawable reporting -1 by -1 is
			// drawn into a 1x1 ARGB_8888 bitmap.
			int w = drawable.getIntrinsicWidth();
			if (w <= 0) {
				w = 1;
			}
			int h = drawable.getIntrinsicHeight();
			if (h <= 0) {
				h = 1;
			}
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			/*/
             * Now create a canvas and draw our drawable on it.
             */
			final Canvas canvas = new Canvas(bitmap);
			// Bounds cover the whole canvas so the drawable fills the bitmap. This also changes
			// the drawable's own bounds.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			/*/
             * and draw it.
             */
			drawable.draw(canvas);
		}
		// A BitmapDrawable without a bitmap stores nothing.
		if (bitmap != null) {
			lruCache.set(Integer.toString(id), bitmap);
		}
	}

	@Override
	public final boolean hasDrawable(final int id) {
		// Checks presence only and, unlike getDrawable, does not need the context.
		return lruCache.get(Integer.toString(id)) != null;
	}
}
