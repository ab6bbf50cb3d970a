/*
 * Lists the three orders in which a playlist's tracks can play.
 */
package com.mivorio.dev28487.app300367;

/** The order a playlist plays in; PlaybackOrderSwitchMap numbers its constants for Playlist's switches. */
enum PlaylistMode {
    SEQUENTIAL, SHUFFLE, RANDOM
}
