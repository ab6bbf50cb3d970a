/*
 * Receives a drawable once an icon load delivers it.
 */
package com.mivorio.dev28487.app300367;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
	public void onDrawableLoaded(Drawable icon);
}
