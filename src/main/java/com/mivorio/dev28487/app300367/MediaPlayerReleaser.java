/*
 * Releases one MediaPlayer when run, as PlayerController does on a new thread; a second run does
 * nothing.
 */
package com.mivorio.dev28487.app300367;

import android.media.MediaPlayer;

final class MediaPlayerReleaser implements Runnable {

    private MediaPlayer player;
    
    MediaPlayerReleaser(MediaPlayer player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        if ( player != null ) {
            player.release();
            player = null;
        }
    }
};
