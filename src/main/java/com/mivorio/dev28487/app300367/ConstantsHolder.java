/*
 * Holds one shared ConstructorTag, built through its package-visible byte constructor.
 */
package com.mivorio.dev28487.app300367;

final class ConstantsHolder {
	public static final ConstructorTag TAG = new ConstructorTag((byte) 0);
}
