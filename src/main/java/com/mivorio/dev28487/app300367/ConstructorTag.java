/*
 * Marker type with no state that only package code can construct, through the byte constructor.
 */
package com.mivorio.dev28487.app300367;

public final class ConstructorTag {
	private ConstructorTag() {
	}

	ConstructorTag(final byte b) {
		this();
	}
}
