/*
 * Two causes: a user's skip, or the end of the current track.
 */
package com.mivorio.dev28487.app300367;

/** Why a playlist moves to its next track: MANUAL skips even under RepeatMode.ONE_TRACK. */
enum TrackAdvanceReason {
    MANUAL, COMPLETED
}
