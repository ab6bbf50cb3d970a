/*
 * Receives AudioService broadcasts for Radio63384 and, only while the service plays this
 * activity's playlist, maps each action onto the controls. Player-state changes set the play/pause
 * buttons, the seek bar, the title and the paused indicator. Position changes move the seek bar
 * and the time text. Now-playing text and error messages update the title. After any state change
 * the list adapter is told that its data changed.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the controls from AudioService broadcasts; it is registered in onStart and removed in
 * onStop.
 */
public class Radio63384AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Activity whose views and service reference every branch reads and writes; it is set once
         * in the constructor.
         */
        final Radio63384 radio;

        public Radio63384AudioServiceReceiver(Radio63384 theRadio) {
            radio = theRadio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only update the UI if audio service is playing our playlist...
            final String intentAction = intent.getAction();
            // Broadcasts about another playlist are dropped entirely, errors included.
            if (radio.isPlaylistActive()) {
                // Each action is compared with equals on the literal, so a null action falls
                // through every branch.
                if ("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED".equals(intentAction)) {
                    // The service's player state has changed
                    final String state =
                        intent.getStringExtra("com.mivorio.dev28487.app300367.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name, so the STATE extra must
                    // always hold a PlayerState name.
                    switch (PlayerState.valueOf(state)) {
                        case Stopped:
                            Radio63384.resetSeekBar(radio);
                            // The boolean is true for Preparing and Playing and false for Stopped
                            // and Paused.
                            Radio63384.setPlayPauseButtons(radio, false);
                            Radio63384.stopProgressIndicator(radio);
                            // On stop the title is cleared, unless it already shows the no_track
                            // text.
                            if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                radio.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (radio.audioService != null) {
                                // Without a service the title is left as it was, but the buttons
                                // and the seek bar still reset.
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            }
                            Radio63384.setPlayPauseButtons(radio, true);
                            Radio63384.stopProgressIndicator(radio);
                            // A preparing track starts from zero on both the seek bar and the time
                            // text.
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            Radio63384.updateTimeText(radio, "0:00");
                            break;
                        case Playing:
                            Radio63384.usesSeekBar();
                            Radio63384.showsElapsedTime();
                            // Playing refreshes the title through updateNowPlaying rather than
                            // from intent extras.
                            radio.updateNowPlaying();
                            Radio63384.setPlayPauseButtons(radio, true);
                            Radio63384.stopProgressIndicator(radio);
                            break;
                        case Paused:
                            Radio63384.setPlayPauseButtons(radio, false);
                            // The indicator runs only while paused; Stopped, Preparing and Playing
                            // all stop it.
                            Radio63384.startProgressIndicator(radio);
                            break;
                        default:
                            break;
                    }
                    // Refresh the list to reflect the new player state
                    BaseAdapter baseAdapter = (BaseAdapter) radio.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Both branches format the SEEK_POSITION extra into the time text; only the
                    // first also moves the bar.
                    if (radio.seekBar != null) {
                        // A missing position reads as 0 and is shown as formatted elapsed time.
                        final int position = intent.getIntExtra("com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
                        // setProgress receives the raw position, so the seek bar's maximum must
                        // use the same units as the service position.
                        radio.seekBar.setProgress(position);
                        Radio63384.updateTimeText(radio, Radio63384.formatTime(position));
                    } else {
                        Radio63384.showsElapsedTime();
                        // With no seek bar, the time text alone tracks the position.
                        final int position = intent.getIntExtra("com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
                        Radio63384.updateTimeText(radio, Radio63384.formatTime(position));
                    }
                } else if ("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // The now playing text has changed, show it
                    Radio63384.showsNowPlayingText();
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, other text is blanked when the
                    // title already shows something other than no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = radio.getString(R.string.no_track);
                    } else if (radio.audioService != null &&
                        radio.audioService.getPlayerState() == PlayerState.Stopped &&
                        radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                        // Example: the service is stopped, the title shows a track name, and new
                        // text arrives; the title becomes blank instead of showing the new text.
                        nowPlaying = "";
                    }
                    // setTrackTitle always receives a non-null string here: the intent text,
                    // no_track or empty.
                    radio.setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // Nothing to update when the track changes
                } else if ("com.mivorio.dev28487.app300367.broadcast.ERROR".equals(intentAction)) {
                    // An ERROR broadcast without a message leaves the title unchanged.
                    final String extra = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        radio.setTrackTitle(extra);
                    }
                }
            }
        }
    }
