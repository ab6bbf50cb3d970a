/*
 * Declares no members beyond those it takes from MediaSourceListener.
 */
package com.mivorio.dev28487.app300367;

public interface MediaEventListener extends MediaSourceListener {
}
