/*
 * Callback that sets a loaded drawable on an ImageView only while the view's tag still equals the
 * Integer id given at creation. A view whose tag has changed since the request is left alone.
 */
package com.mivorio.dev28487.app300367;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewTarget implements DrawableCallback {
	private final SoftReference viewRef;
	private final int tagId;

	public ImageViewTarget(final ImageView view, final int tagId) {
		this.viewRef = new SoftReference(view);
		this.tagId = tagId;
	}

	@Override
	public final void onDrawableLoaded(final Drawable icon) {
		final ImageView view = (ImageView) viewRef.get();
		if (view != null) {
			final Object viewTag = view.getTag();
			if (viewTag != null && (viewTag instanceof Integer)
					&& ((Integer) viewTag).intValue() == tagId) {
				// Clearing the tag makes any later delivery for the same id skip this view.
				view.setTag(null);
				view.setImageDrawable(icon);
			}
		}
	}
}
