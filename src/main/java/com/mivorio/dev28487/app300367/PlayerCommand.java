/*
 * Pairs each MediaPlayer call with the set of MediaPlayerState values it may be issued in and
 * whether it counts as a tracked command; isAllowedIn answers the state check.
 */
package com.mivorio.dev28487.app300367;

import static com.mivorio.dev28487.app300367.MediaPlayerState.*;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * The MediaPlayer calls PlayerController makes, each with the states in which Android's MediaPlayer
 * documentation lists it as valid. The two queries are not recorded as the last command.
 */
public enum PlayerCommand {
    /**
     * NONE lists no states, so isAllowedIn is false for it in every state.
     */
    NONE(false),
    SET_VOLUME(true, IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
    SEEK_TO(true, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
    SET_DATA_SOURCE(true, IDLE),
    SET_LOOPING(true, IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
    IS_PLAYING(false, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED),
    /**
     * Example: PAUSE is refused in STOPPED, since STOPPED is not in its list.
     */
    PAUSE(true, STARTED, PAUSED, PLAYBACK_COMPLETED),
    RESET(true, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR),
    /**
     * values() makes RELEASE allowed in every state, RELEASING and RELEASED included.
     */
    RELEASE(true, MediaPlayerState.values()),
    GET_CURRENT_POSITION(false, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED);

    private final boolean tracked;
    private final EnumSet<MediaPlayerState> allowedStates = EnumSet.noneOf(MediaPlayerState.class);

    PlayerCommand(boolean tracked, MediaPlayerState... allowedStates) {
        this.tracked = tracked;
        this.allowedStates.addAll(Arrays.asList(allowedStates));
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean isAllowedIn(MediaPlayerState state) {
        return allowedStates.contains(state);
    }
}
