/*
 * Reacts to PlaylistManager broadcasts for Radio63384. A loaded or expanded playlist becomes the
 * activity's playlist, with the default repeat mode and the activity's playlist mode. It is synced
 * to the service and the list view, and it replaces the service's playlist when the old one was
 * active; a load also saves the list and refreshes now-playing. A not-loaded result starts
 * expansion, and a finished expansion or an expanding error hides the refresh spinner.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists the manager has finished with; it is registered from onStart to onStop.
 */
public class Radio63384PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Activity whose playlist, service and views each branch reads and replaces.
         */
        final Radio63384 radio;

        public Radio63384PlaylistManagerReceiver(Radio63384 theRadio) {
            radio = theRadio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            // Actions are compared with equals on the literal, so a null action matches nothing
            // and the broadcast is ignored.
            if ("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Active when the service has no playlist or one matching ours
                final boolean isPlaylistActive = (radio.audioService == null) ?
                    false : radio.audioService.getPlaylist() == null ?
                    true : radio.audioService.getPlaylist().isSameAs(radio.playlist);
                // isPlaylistActive is taken before radio.playlist is replaced, so it refers to the
                // previous playlist. It is true when the service is connected and holds no
                // playlist or one that matches.
                final RepeatMode repeatMode = Radio63384.defaultRepeatMode();
                // The repeat mode always starts from the default, while the playlist mode carries
                // over from the activity.
                final PlaylistMode playlistMode = radio.getPlaylistMode();
                // The playlist comes from the manager's static current playlist, not from the
                // intent; a null result skips every update.
                final Playlist loadedPlaylist = Radio63384_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Repeat is set to the default and the playlist mode comes from the activity
                    // before the service is given the list.
                    radio.playlist = loadedPlaylist;
                    // The modes are applied to the new list before syncServicePlaylist, so the
                    // service and the list view both get them.
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);
                    Radio63384.syncServicePlaylist(radio, radio.playlist);
                    Radio63384.updateList(radio, radio.getListView());

                    // Save it to disk for easy recovery
                    radio.savePlaylist();

                    // Example: a connected service with no playlist gives true, so the new list is
                    // pushed and the player reset, while a service playing another playlist gives
                    // false and is left alone. A null service gives false, which also keeps the
                    // dereference here from failing.
                    if (isPlaylistActive) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.reset();
                    }

                    Radio63384.usesSeekBar();
                    Radio63384.showsElapsedTime();
                    // updateNowPlaying runs after the service may have been reset, so the title
                    // reflects the new state.
                    radio.updateNowPlaying();

                    // If service is paused on our playlist, start the progress indicator
                    if (radio.audioService != null && radio.isPlaylistActive() && radio.audioService.getPlayerState() == PlayerState.Paused) {
                        Radio63384.startProgressIndicator(radio);
                    }
                    Radio63384.usesAudioCache();
                }
            } else if ("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Expand the playlist
                radio.expandPlaylist();
            } else if ("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Active when the service has no playlist or one matching ours
                final boolean isPlaylistActive = (radio.audioService == null) ?
                    false : radio.audioService.getPlaylist() == null ?
                    true : radio.audioService.getPlaylist().isSameAs(radio.playlist);
                // Same activity test and mode handling as the loaded branch, computed before the
                // list is replaced.
                final RepeatMode repeatMode = Radio63384.defaultRepeatMode();
                final PlaylistMode playlistMode = radio.getPlaylistMode();
                // If the manager returns no playlist, the old list and the service stay untouched.
                final Playlist expandedPlaylist = Radio63384_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // No save request here, because expandPlaylist already asked for saving after
                    // expanding.
                    radio.playlist = expandedPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlaylistMode(playlistMode);
                    Radio63384.syncServicePlaylist(radio, radio.playlist);
                    Radio63384.updateList(radio, radio.getListView());

                    // Unlike the loaded branch, no now-playing refresh or paused indicator follows
                    // the reset.
                    if (isPlaylistActive) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.reset();
                    }

                    Radio63384.usesAudioCache();
                }
                // The spinner is hidden even when no expanded playlist came back.
                radio.hideRefreshProgress();
            } else if ("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String extra = intent.getStringExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws for a status name that PlaylistStatus lacks; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Hiding the spinner here matches the expanded branch, so a failed
                            // expansion does not leave it spinning.
                            radio.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
