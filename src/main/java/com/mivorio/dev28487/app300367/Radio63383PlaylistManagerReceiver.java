/*
 * Reacts to playlist manager broadcasts on the Radio63383 screen. A loaded or expanded playlist
 * replaces the screen's playlist, with repeat off and the current shuffle mode. It is then synced
 * to the service, shown in the list and, if the service was on the old list, installed there too.
 * Only a loaded playlist is saved and refreshes the playback UI. A load failure asks the screen to
 * expand a playlist. Expansion and the ERROR_EXPANDING status both hide the refresh progress.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcast notifications from PlaylistManager
 */
public class Radio63383PlaylistManagerReceiver extends
        BroadcastReceiver {
    /** Activity to receive notifications */
    final Radio63383 activity;

    /**
     * Create instance.
     *
     * @param activity
     *                the Activity to receive notifications
     */
    public Radio63383PlaylistManagerReceiver(Radio63383 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, because equals is always called on the constant
        // strings.
        final String action = intent.getAction();
        if ("com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Computed before the playlist is replaced. No service gives false, a service without
            // a playlist gives true, and otherwise it compares with the old playlist.
            final boolean samePlaylist = activity.audioService == null ?
                false : activity.audioService.getPlaylist() == null ?
                  true : activity.audioService.getPlaylist().isSameAs(activity.playlist);
            // Every loaded playlist starts with repeat off and the activity's shuffle mode.
            final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode shuffleMode = activity.getShuffleMode();
            // The playlist is fetched statically from the manager, not from the intent. A null
            // result leaves the screen and service untouched.
            Playlist newPlaylist = Radio63383_PlaylistManager
                    .getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                // Repeat and shuffle are set on the new object before it is passed to
                // syncServicePlaylist and the adapter.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // The loaded playlist is written back to the playlist file.
                activity.savePlaylist();
                // If the service was on the old playlist, it switches to the new one; samePlaylist
                // is false without a service.
                if (samePlaylist) {
                    // Example: the service holds list A and the screen holds an equal A, so
                    // samePlaylist is true and the service gets the new list and a reset. A
                    // service with no playlist also gets the new one here.
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                // Runs after any service swap, so the UI shows the reset state. A paused service
                // on this playlist then starts the indicator.
                activity.updatePlaybackUi();
                if (activity.audioService != null
                    && activity.isPlayingPlaylist()
                    && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    activity.startProgressIndicator();
                }
            }
        }
        else if ("com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // create a new playlist from arrays
            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same steps as for PLAYLIST_LOADED, without saving again.
            final boolean samePlaylist = activity.audioService == null ?
                false : activity.audioService.getPlaylist() == null ?
                  true : activity.audioService.getPlaylist().isSameAs(activity.playlist);
            final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Radio63383_PlaylistManager
                    .getCurrentPlaylist();
            // Unlike PLAYLIST_LOADED, there is no playback UI refresh and no paused check after
            // the swap.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (samePlaylist) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
            }
            // Progress is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        }
        else if (!"com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                 && "com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            // Only ERROR actions reach here. PLAYLIST_SAVED fails the first test, so a save
            // changes nothing on screen.
            final String statusString = intent
                    .getStringExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS");
            // A missing STATUS extra skips the switch and leaves the refresh progress as it is.
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for an unknown status name. Only
                // ERROR_EXPANDING hides the refresh progress.
                final PlaylistStatus status = PlaylistStatus
                        .valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
