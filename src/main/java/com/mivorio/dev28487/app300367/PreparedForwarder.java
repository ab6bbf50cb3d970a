/*
 * Relays MediaPlayer's prepared event by marking the owner PREPARED, then calling its
 * preparedListener if one is set, so the listener already sees the new state.
 */
package com.mivorio.dev28487.app300367;

import android.media.MediaPlayer;

final class PreparedForwarder implements MediaPlayer.OnPreparedListener {
    final PlayerController owner;
    PreparedForwarder(PlayerController owner) {
        this.owner = owner;
    }
    @Override
    public final void onPrepared(MediaPlayer mp) {
        owner.setState(MediaPlayerState.PREPARED);
        if (owner.preparedListener != null) {
            owner.preparedListener.onPrepared(mp);
        }
    }
}
