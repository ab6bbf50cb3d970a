/*
 * Turns a colour string into a packed ARGB int by handing it straight to Android's
 * Color.parseColor.
 */
package com.mivorio.dev28487.app300367;

import android.graphics.Color;

/**
 * Reads a colour written as "#RRGGBB" or "#AARRGGBB"; anything else throws
 * IllegalArgumentException, which the screens catch to keep the default colour.
 */
final class ColorParser {
	static int parse(String color) {
		return Color.parseColor(color);
	}
}
