package com.mivorio.dev28487.app300367;

/**
 * Supertype of MediaEventListener. No file calls a member of it.
 */
public interface MediaSourceListener {
}
