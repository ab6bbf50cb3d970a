/*
 * Cache of drawables keyed by an int id, with get, put and presence check.
 */
package com.mivorio.dev28487.app300367;

import android.graphics.drawable.Drawable;

public interface DrawableCache {
	public abstract Drawable getDrawable(int id);

	public void putDrawable(int id, Drawable drawable);

	public boolean hasDrawable(int id);
}
