/*
 * A static wrapper around View.findViewById with no checks of its own, so a null rootView throws.
 */
package com.mivorio.dev28487.app300367;

import android.view.View;

final class ViewFinder {
	/**
	 * Returns the view with the holder id under rootView, or null if it holds none.
	 */
	static View findAdHolder(final View rootView, final int holderViewId) {
		return rootView.findViewById(holderViewId);
	}
}
