/*
 * Names the one way a bundled playlist gets expanded: automatically.
 */
package com.mivorio.dev28487.app300367;

/** When a bundled playlist is expanded from its station arrays. */
enum PlaylistExpandMode {
    AUTOMATIC
}
