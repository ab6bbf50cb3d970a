/*
 * Reads the stored playback mode name and turns it back into a PlaybackMode constant.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback mode, kept under "playback_mode" in the default preferences. Until one is
 * stored, tracks are streamed.
 */
final class PodcastPreferences {
	static PlaybackMode getPlaybackMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("playback_mode", PlaybackMode.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no constant.
		return PlaybackMode.valueOf(mode);
	}
}
