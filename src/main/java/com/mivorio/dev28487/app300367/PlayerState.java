/*
 * Four coarse playback states a playlist stores for drawing its rows.
 */
package com.mivorio.dev28487.app300367;

/** The player's state as a playlist keeps it for its rows. */
enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
