/*
 * Runnable that starts an animation on a weakly held view, so a posted starter does not keep the
 * view alive. It does nothing if the view is gone from memory, the animation is null or the view
 * is GONE.
 */
package com.mivorio.dev28487.app300367;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference viewRef;
	private final Animation animation;

	public AnimationStarter(final View view, final Animation animation) {
		this.viewRef = new WeakReference(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		final View target = (View) viewRef.get();
		if (target != null && animation != null) {
			if (target.getVisibility() != View.GONE) {
				target.startAnimation(animation);
			}
		}
	}
}
