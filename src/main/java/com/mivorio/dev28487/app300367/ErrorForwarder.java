/*
 * Relays MediaPlayer errors by setting the owner to ERROR, then returning the owner's
 * errorListener result, or false when no listener is set, which tells MediaPlayer the error was
 * not handled.
 */
package com.mivorio.dev28487.app300367;

import android.media.MediaPlayer;

final class ErrorForwarder implements MediaPlayer.OnErrorListener {
    final PlayerController owner;
    ErrorForwarder(PlayerController owner) {
        this.owner = owner;
    }
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        owner.setState(MediaPlayerState.ERROR);
        return (owner.errorListener != null 
            ? owner.errorListener.onError(mp, what, extra) : false);
    }
}
