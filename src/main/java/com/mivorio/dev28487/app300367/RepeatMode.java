/*
 * OFF stops after the last track, ONE_TRACK replays it, and ALL_TRACKS wraps to the first.
 */
package com.mivorio.dev28487.app300367;

/** What moving past a playlist's ends, or finishing a track, does. */
enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
