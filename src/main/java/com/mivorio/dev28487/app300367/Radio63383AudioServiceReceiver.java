/*
 * Turns AudioService broadcasts into UI updates on the Radio63383 screen, but only while that
 * screen's playlist is the one playing. State changes set the title, play/pause buttons, blinking
 * indicator, seek bar and time. Position changes move the seek bar and time text. Now-playing text
 * sets the title, with a placeholder for empty text. Errors show their message as the title. Other
 * actions, TRACK_CHANGED among them, change nothing.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from AudioService
 */
public class Radio63383AudioServiceReceiver extends
        BroadcastReceiver {
    /**
     * Screen whose views and service reference every broadcast updates; final, so one receiver
     * always serves the same screen.
     */
    final Radio63383 activity;

    /**
     * Keeps the activity to update its views. It is registered in onStart and unregistered in
     * onStop.
     */
    public Radio63383AudioServiceReceiver(Radio63383 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction may return null. Every test below calls equals on the constant, so a null
        // action matches no branch.
        final String action = intent.getAction();

        // only handle broadcasts while this activity's playlist is playing
        if (activity.isPlayingPlaylist()) {
            if ("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries the name of a PlayerState constant; PLAYER_TYPE reads as 0 when
                // absent.
                final String playerStateName = intent
                        .getStringExtra("com.mivorio.dev28487.app300367.extra.STATE");
                final int playerType = intent.getIntExtra(
                    "com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name, and
                // NullPointerException when the extra is missing.
                final PlayerState playerState = PlayerState
                        .valueOf(playerStateName);
                switch (playerState) {
                    // Preparing shows pause at once and clears position and time. In this receiver
                    // the progress indicator is started only for Paused and stopped for the other
                    // handled states.
                    case Preparing:
                        if (activity.audioService != null) {
                            // The title comes from the service's current now-playing text; without
                            // a service the old title stays.
                            activity.setTrackTitle(activity.audioService
                                    .getNowPlayingText());
                        }
                        // The button flag is true for Preparing and Playing and false for Stopped
                        // and Paused.
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressIndicator();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the position through the activity, while Preparing sets
                        // the seek bar and time text directly.
                        activity.resetPlaybackPosition();
                        activity.updatePlayPauseButtons(false);
                        activity.stopProgressIndicator();
                        String statusText = activity.statusText;
                        // Clears the title unless it already shows the no_track placeholder.
                        if (statusText != null
                            && !statusText
                                    .equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole playback UI from the service, then stops the
                        // indicator that Paused starts.
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopProgressIndicator();
                        break;
                    case Paused:
                        // Paused is the only state that starts the indicator. It leaves title and
                        // time untouched, so the last position stays shown.
                        activity.updatePlayPauseButtons(false);
                        activity.startProgressIndicator();
                        break;
                    default:
                        // Any other PlayerState leaves the views as they are but still reaches the
                        // adapter refresh below.
                        break;
                }
                // The list redraws after every handled state change, whatever the state.
                BaseAdapter adapter = (BaseAdapter) activity
                        .getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar is null after onStop; the time text is updated either way.
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, so the seek bar and time go to
                    // position 0.
                    final int pos = intent.getIntExtra(
                        "com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    final String timeText = TimeFormatter.format(pos);
                    activity.setTimeText(timeText);
                }
                else {
                    // Same position read and formatting as the branch above, without the seek bar.
                    final int pos = intent.getIntExtra(
                        "com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
                    final String timeText = TimeFormatter.format(pos);
                    activity.setTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // track title/status
                String s = intent
                        .getStringExtra("com.mivorio.dev28487.app300367.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; a real title while the service is
                // stopped becomes blank.
                if (s == null || s.length() == 0) {
                    s = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                    activity.audioService.getPlayerState() == PlayerState.Stopped &&
                    activity.statusText != null &&
                    !activity.statusText
                    .equals(activity.getString(R.string.no_track))) {
                    // stopped --> show an empty track title
                    s = "";
                }
                // The stopped case blanks the title only when the status is not already the
                // placeholder. For example, a non-empty title arriving while Stopped, with the
                // status already no_track, is shown as sent.
                activity.setTrackTitle(s);
            }
            else if (!"com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED".equals(action)
                     && "com.mivorio.dev28487.app300367.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; TRACK_CHANGED gets no handling. The title changes only
                // when a message is present.
                final String errorMessage = intent
                        .getStringExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
