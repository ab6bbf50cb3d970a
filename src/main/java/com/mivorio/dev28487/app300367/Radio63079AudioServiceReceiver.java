/*
 * Keeps a Radio63079 screen's play buttons, seek bar, time text and title in step with the audio
 * service's broadcasts. Each broadcast is first checked against the activity's
 * isPlayingThisPlaylist, then handled by action. STATE_CHANGED switches on the player state,
 * POSITION_CHANGED moves the seek bar and time text, NOW_PLAYING_TEXT_CHANGED sets the title, and
 * ERROR shows its message in the title. It reads and writes the activity's audioService, seekBar
 * and statusText fields directly, and checks each of them for null before use.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles broadcasts from the audio service.
 */
public class Radio63079AudioServiceReceiver extends BroadcastReceiver {

	/** Owning activity. */
	final Radio63079 activity;

	public Radio63079AudioServiceReceiver(Radio63079 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// All broadcasts are ignored unless the service is playing this activity's playlist.
		boolean forMusicPlayer = activity.isPlayingThisPlaylist();

		if (forMusicPlayer) {
			if ("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 0);

				// valueOf throws for a null or unknown state name.
				switch (PlayerState.valueOf(state)) {
				// Preparing shows the service's now-playing text, calls updatePlayButtonsFor with
				// true as Playing does, stops the blink, and resets the seek bar and time to zero
				// before any POSITION_CHANGED arrives.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}
					Radio63079.updatePlayButtonsFor(activity, true);
					Radio63079.stopProgressIndicator(activity);

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					Radio63079.setTimeTextFor(activity, "0:00");
					break;

				// Stopped clears the seek bar, passes false for the buttons as Paused does, and
				// stops the blink.
				case Stopped:
					Radio63079.resetSeekBar(activity);
					Radio63079.updatePlayButtonsFor(activity, false);
					Radio63079.stopProgressIndicator(activity);

					// The title is cleared on stop unless it already shows the no_track text.
					if ((activity.statusText != null)
							&& (activity.statusText.equals(activity.getString(R.string.no_track)) == false)) {
						activity.setTrackTitle("");
					}
					break;

				// Playing refreshes the whole playback UI from the activity and ends any blink
				// left over from a pause.
				case Playing:
					Radio63079.showsArtwork();
					Radio63079.showsSeekBar();
					activity.refreshPlaybackUi();
					Radio63079.updatePlayButtonsFor(activity, true);
					Radio63079.stopProgressIndicator(activity);
					break;

				// Paused starts the time text blinking; it blinks until a later state stops the
				// indicator.
				case Paused:
					Radio63079.updatePlayButtonsFor(activity, false);
					Radio63079.startProgressIndicator(activity);
					break;

				default:
					break;
				}

				// Refresh the list so it reflects the new state.
				BaseAdapter ui = (BaseAdapter) activity.getListAdapter();
				if (ui != null) {
					ui.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

				if (activity.seekBar != null) {
					// A missing extra reads as 0, which puts both the seek bar and the time text
					// back at the start.
					position = intent.getIntExtra(
							"com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
					// The same position drives both the seek bar and the time text. Without a seek
					// bar, only the text is updated.
					activity.seekBar.setProgress(position);
					Radio63079.setTimeTextFor(activity, Radio63079.formatTime(position));
				} else {
					Radio63079.showsSeekBar();
					position = intent.getIntExtra(
							"com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
					Radio63079.setTimeTextFor(activity, Radio63079.formatTime(position));
				}
			} else if ("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio63079.showsNowPlayingText();
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev28487.app300367.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A non-empty text is blanked while stopped, unless
				// the title already shows no_track.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					// The service state is checked only when a service is bound; with none bound,
					// any non-empty text is shown as it is.
					PlayerState state = activity.audioService.getPlayerState();
					if ((state == PlayerState.Stopped)
							&& (activity.statusText != null)
							&& (activity.statusText.equals(activity.getString(R.string.no_track)) == false)) {
						nowPlaying = "";
					}
				}

				activity.setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
			} else if ("com.mivorio.dev28487.app300367.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE");

				// A null message leaves the title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
