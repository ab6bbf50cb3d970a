/*
 * Splits a millisecond position into hours, minutes and seconds and drops the leftover
 * milliseconds.
 */
package com.mivorio.dev28487.app300367;

/**
 * Formats a playback position in milliseconds as the time text: "m:ss" under an hour,
 * "h:mm:ss" from an hour on.
 */
final class TimeFormatter {
	static String format(int position) {
		int seconds = position / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 because hours carries the rest, e.g. 3725000 ms gives "1:02:05" and
		// 125000 ms gives "2:05".
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
