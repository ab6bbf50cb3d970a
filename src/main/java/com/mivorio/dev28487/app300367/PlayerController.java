/*
 * Wraps an android.media.MediaPlayer and mirrors its lifecycle in a MediaPlayerState field, so
 * PlayerCommand.isAllowedIn can check whether a call is legal before it reaches the player. Most
 * public operations record their PlayerCommand with updateCommand, check the state, call the
 * MediaPlayer, then move the state through setState. The three forwarders are attached to every
 * MediaPlayer this class creates and update the state before passing events on to the optional
 * listeners held here. For remote streams it also tracks a millisecond position from seekTo and
 * pause, used when the player reports 0.
 */
package com.mivorio.dev28487.app300367;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * @see android.media.MediaPlayer
 */
public final class PlayerController {
    
    /**
     * Reset to NONE and the empty string by recreatePlayer; set only by a successful
     * setDataSource(String).
     */
    DataSourceType sourceType = DataSourceType.NONE;
    String dataSource = "";

    /**
     * Created once per controller and attached to each new MediaPlayer, so state tracking carries
     * over through recreatePlayer.
     */
    private MediaPlayer.OnPreparedListener preparedForwarder = new PreparedForwarder(this);
    private MediaPlayer.OnCompletionListener completionForwarder = new CompletionForwarder(this);
    private MediaPlayer.OnErrorListener errorForwarder = new ErrorForwarder(this);
    
    PlayerRef playerRef;
    /**
     * The forwarders call preparedListener, completionListener and errorListener after the state
     * change; recreatePlayer attaches the others directly to the player when they are non-null.
     */
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;
    MediaPlayer.OnInfoListener infoListener;
    MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    
    private CommandListener commandListener;
    private StateListener stateListener;
    
    /**
     * recreatePlayer replaces this object and release sets it to null.
     */
    MediaPlayer mediaPlayer;
    
    /**
     * Volatile, so a write made on one thread is seen by the others; after the constructor it
     * changes only through setState.
     */
    volatile MediaPlayerState state;
    
    // Playback position (ms) tracked for streams, used when
    // MediaPlayer.getCurrentPosition() reports 0.
    long accumulatedPosition;
    // Wall-clock time at which the current playback segment started,
    // or 0 when no segment is running.
    long segmentStartTime;
    // Whether the data source is a remote stream; set by setDataSource().
    boolean streaming;
    
    /**
     * The last tracked command; volatile for the same reason as state.
     */
    volatile PlayerCommand command;
    
    /**
     * Starts in IDLE with no command, and only the three forwarders are attached to the new
     * player.
     */
    PlayerController() {
        state = MediaPlayerState.IDLE;
        command = PlayerCommand.NONE;
        
        mediaPlayer = new MediaPlayer();
        
        mediaPlayer.setOnPreparedListener(preparedForwarder);
        mediaPlayer.setOnCompletionListener(completionForwarder);
        mediaPlayer.setOnErrorListener(errorForwarder);
    }
    
    private boolean isPreparing() {
        return (state == MediaPlayerState.PREPARING);
    }
    
    /**
     * Drops the current player and builds a fresh one in IDLE, clearing the command, the source
     * and the stream position. A null player, as left by release(), is skipped, so this also
     * brings a released controller back into use.
     */
    public final void recreatePlayer() {
        if ( isPreparing() ) {
            // A player that is still preparing is released on a separate thread.
            new Thread(new MediaPlayerReleaser(mediaPlayer)).start();
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        this.setState(MediaPlayerState.IDLE);
        this.command = PlayerCommand.NONE;
        if ( commandListener != null ) {
            // CommandListener declares no callbacks.
        }

        this.sourceType = DataSourceType.NONE;
        this.dataSource = "";
        accumulatedPosition = segmentStartTime = 0;
        
        // A new MediaPlayer has no listeners, so the forwarders and any non-null optional
        // listeners must be attached again.
        mediaPlayer.setOnPreparedListener(preparedForwarder);
        mediaPlayer.setOnCompletionListener(completionForwarder);
        mediaPlayer.setOnErrorListener(errorForwarder);
        if (bufferingUpdateListener != null) {
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        }
        if (infoListener != null) {
            mediaPlayer.setOnInfoListener(infoListener);
        }
        if (seekCompleteListener != null) {
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        }
        if (videoSizeChangedListener != null) {
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
        }
    }
    
    public final void setVolume(float leftVolume, float rightVolume) {
        // The command is recorded before the check, so the command field shows SET_VOLUME even
        // when the call is refused with IllegalStateException; the other operations follow the
        // same order.
        this.updateCommand(PlayerCommand.SET_VOLUME);
        if (!isCommandAllowed(PlayerCommand.SET_VOLUME)) {
            throw new IllegalStateException();
        }
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public final void seekTo(int msec) {
        this.updateCommand(PlayerCommand.SEEK_TO);
        if (!isCommandAllowed(PlayerCommand.SEEK_TO)) {
            throw new IllegalStateException();
        }

        mediaPlayer.seekTo(msec);
        // The seek target becomes the tracked position, and the segment clock restarts only in
        // STARTED. A seek to 30000 while paused leaves segmentStartTime at 0, and
        // getCurrentPosition then estimates 30000.
        if (streaming) {
            accumulatedPosition = msec;
            segmentStartTime = (state == MediaPlayerState.STARTED) ? System.currentTimeMillis() : 0;
        }
    }

    final void updateCommand(PlayerCommand command) {
        // PlayerCommand.isTracked decides which commands are stored; the rest leave the field
        // unchanged.
        if (command.isTracked()) {
            this.command = command;
        }
        if (commandListener != null) {
            // CommandListener declares no callbacks.
        }
    }

    final void setState(MediaPlayerState state) {
        // Setting the same state again does nothing, so the listener hook sees only real
        // transitions.
        if (state != this.state) {
            if (stateListener != null) {
                // StateListener declares no callbacks.
            }
            this.state = state;
        }
    }

    /** Sets the data source from a file path or URL.
     * 
     * Only allowed in the Idle state.
     */
    public final void setDataSource(String path) throws IOException {
        this.updateCommand(PlayerCommand.SET_DATA_SOURCE);
        // Checked directly against IDLE rather than through isCommandAllowed.
        if (state != MediaPlayerState.IDLE) {
            throw new IllegalStateException();
        }
        try {
            // The fields are assigned only after MediaPlayer accepts the path, so a failed call
            // leaves sourceType and dataSource as they were while the state becomes ERROR.
            mediaPlayer.setDataSource(path);
            sourceType = DataSourceType.PATH_OR_URL;
            dataSource = path;
            // INITIALIZED must be set before isRemoteSource runs, because that method returns
            // false outside playable states and when sourceType is not PATH_OR_URL.
            setState(MediaPlayerState.INITIALIZED);
            streaming = isRemoteSource();
        } catch (java.lang.IllegalArgumentException ex) {
            setState(MediaPlayerState.ERROR);
            throw ex;
        } catch (java.lang.IllegalStateException ex) {
            setState(MediaPlayerState.ERROR);
            throw ex;
        } catch (java.io.IOException ex) {
            setState(MediaPlayerState.ERROR);
            throw ex;
        }
    }

    public final void setLooping(boolean looping) {
        this.updateCommand(PlayerCommand.SET_LOOPING);
        if (!isCommandAllowed(PlayerCommand.SET_LOOPING)) {
            throw new IllegalStateException();
        }
        mediaPlayer.setLooping(looping);
    }

    /**
     * Returns true if the player is playing, paused, initialized, preparing,
     * prepared or has completed playback.
     */
    public final boolean isInPlayableState() {
        // isPlaying is evaluated first and always calls updateCommand(IS_PLAYING), so this check
        // can change the recorded command when IS_PLAYING is tracked.
        return (isPlaying() || isPaused() || state == MediaPlayerState.INITIALIZED 
                || state == MediaPlayerState.PREPARING || state == MediaPlayerState.PREPARED || state == MediaPlayerState.PLAYBACK_COMPLETED);
    }
    
    public final boolean isCommandAllowed(PlayerCommand command) {
        return command.isAllowedIn(this.state);
    }
    
    /**
     * Returns true if the player is in a playable state and the source path
     * starts with 'http:', 'https:' or 'rtsp:'.
     */
    public final boolean isRemoteSource() {
        if (!isInPlayableState() || sourceType != DataSourceType.PATH_OR_URL) {
            return false;
        }
        String url = dataSource;
        return (url != null 
                && (url.length() > 4 && "http:".equalsIgnoreCase(url.substring(0, 5))
                    || url.length() > 5 && "https:".equalsIgnoreCase(url.substring(0, 6))
                    || url.length() > 4 && "rtsp:".equalsIgnoreCase(url.substring(0, 5))));
    }

    public final boolean isPlaying() {
        this.updateCommand(PlayerCommand.IS_PLAYING);
        // Unlike the mutators, a refused query returns false instead of throwing.
        if (!isCommandAllowed(PlayerCommand.IS_PLAYING)) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }
 
    public final boolean isPaused() {
        return state == MediaPlayerState.PAUSED;
    }
    
    public final void pause() {
        this.updateCommand(PlayerCommand.PAUSE);
        if (!isCommandAllowed(PlayerCommand.PAUSE)) {
            throw new IllegalStateException();
        }
        mediaPlayer.pause();
        // A segmentStartTime above 0 means a segment is running. Its elapsed time is added, so
        // 10000 plus 4000 ms gives 14000, and then the clock stops.
        if (streaming && segmentStartTime > 0) {
            accumulatedPosition += System.currentTimeMillis() - segmentStartTime;
            segmentStartTime = 0;
        }
        this.setState(MediaPlayerState.PAUSED);
    }

    /** Resets the MediaPlayer to its uninitialized state.
     */
    public final void reset() {
        // No state check is made: reset runs in any state and always returns to IDLE.
        this.updateCommand(PlayerCommand.RESET);
        mediaPlayer.reset();
        // Position tracking is cleared only for streams; the streaming flag itself is left as it
        // is.
        if (streaming) {
            accumulatedPosition = segmentStartTime = 0;
        }
        this.setState(MediaPlayerState.IDLE);
    }
    
    /** Releases resources associated with this MediaPlayer object. 
     */
    public synchronized final void release() {
        // Read before setState(RELEASING) replaces the state, since isPreparing would be false
        // after that.
        boolean preparing = isPreparing();
        this.updateCommand(PlayerCommand.RELEASE);
        this.setState(MediaPlayerState.RELEASING);
        if ( preparing ) {
            // A player that is still preparing is released on a separate thread.
            new Thread(new MediaPlayerReleaser(mediaPlayer)).start();
        } else {
            mediaPlayer.release();
        }
        
        this.setState(MediaPlayerState.RELEASED);
        // With the player null, recreatePlayer skips the release step and creates a new player.
        mediaPlayer = null;
    }
    
    /** 
     * Gets the current playback position.
     */
    public final int getCurrentPosition() {
        this.updateCommand(PlayerCommand.GET_CURRENT_POSITION);
        if (!isCommandAllowed(PlayerCommand.GET_CURRENT_POSITION)) {
            // Not allowed in the current state.
            return 0;
        }
    
        int msec;
        // For streams, a reported 0 is treated as unknown and replaced by the tracked estimate:
        // accumulatedPosition 5000 with a segment started 2000 ms ago gives 7000. A nonzero report
        // clears the tracking and turns streaming off, so later calls return the player's value
        // directly.
        if (streaming) {
            msec = mediaPlayer.getCurrentPosition();
            if (msec == 0) {
                // With nothing tracked, the reported 0 is returned as it is.
                if (accumulatedPosition > 0 || segmentStartTime > 0) {
                    // Estimate the position from the tracked segment.
                    msec = (int)((segmentStartTime > 0) ? (accumulatedPosition + (System.currentTimeMillis() - segmentStartTime)) : accumulatedPosition);
                }
            } else {
                accumulatedPosition = segmentStartTime = 0;
                streaming = false;
            }
        } else {
            msec = mediaPlayer.getCurrentPosition();
        }
        return msec;
    }    
    
}
