/*
 * Passes screen lifecycle events on to the ad chain and posts screen-start requests on the main
 * thread. schedule and clearPending share the static handler and pending request, so only the
 * request posted last is tracked. The remaining callbacks are hooks with no effect.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;

/**
 * What every screen reports of its lifecycle. Creation, resume and pause reach the ad networks
 * through FallbackChain; the other steps have nothing to pass on. Screen starts requested through
 * ActivityLauncher run once the current event is done, unless a newer request clears them first.
 */
final class ActivityLifecycleHelper {
	private static Handler handler;
	private static LaunchRequest pending;

	/**
	 * A new main-looper Handler replaces the previous one on every call and pending is
	 * overwritten, so clearPending can only cancel the latest request.
	 */
	static void schedule(Activity activity, LaunchRequest request) {
		handler = new Handler(activity.getMainLooper());
		pending = request;
		handler.post(request);
	}

	/**
	 * Does nothing when no request is tracked; after a removal pending is null, so a second call
	 * also does nothing.
	 */
	static void clearPending() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
	}

	/**
	 * Called from onCreate once the layout is set; contentLayout is the screen's content area
	 * that holds the ad views.
	 */
	static void attachContent(Activity activity, LinearLayout contentLayout) {
		FallbackChain.dispatchCreate(activity);
	}

	static void onResume(Activity activity) {
		FallbackChain.dispatchResume(activity);
	}

	static void onPause(Activity activity) {
		FallbackChain.dispatchPause(activity);
	}

	static void onStart(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onRestart() {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
