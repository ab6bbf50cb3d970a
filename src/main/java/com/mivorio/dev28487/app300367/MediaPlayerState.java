/*
 * Names the states the wrapped MediaPlayer can be in; PlayerCommand lists which of them each call
 * is allowed in.
 */
package com.mivorio.dev28487.app300367;

/**
 * Lifecycle states of the wrapped MediaPlayer.
 */
public enum MediaPlayerState
{
    /**
     * IDLE is the state after construction, reset() and recreatePlayer().
     */
    IDLE, 

    ERROR, 

    INITIALIZED, 

    PREPARING, 

    PREPARED, 

    STARTED, 

    STOPPED, 

    PLAYBACK_COMPLETED, 

    PAUSED, 
    
    /**
     * Set while release() is running.
     */
    RELEASING, RELEASED,
}
