/*
 * Empty marker interface; PlayerController keeps a field of this type but calls nothing on it.
 */
package com.mivorio.dev28487.app300367;

public interface CommandListener {
}
