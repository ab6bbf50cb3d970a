/*
 * Relays MediaPlayer completion to PlayerController by marking the owner PLAYBACK_COMPLETED first,
 * then calling its completionListener if one is set, so the listener already sees the new state.
 */
package com.mivorio.dev28487.app300367;

import android.media.MediaPlayer;

final class CompletionForwarder implements MediaPlayer.OnCompletionListener {
    final PlayerController owner;
    CompletionForwarder(PlayerController owner) {
        this.owner = owner;
    }
    @Override
    public final void onCompletion(MediaPlayer mp) {
        owner.setState(MediaPlayerState.PLAYBACK_COMPLETED);
        if (owner.completionListener != null) {
            owner.completionListener.onCompletion(mp);
        }
    }
}
