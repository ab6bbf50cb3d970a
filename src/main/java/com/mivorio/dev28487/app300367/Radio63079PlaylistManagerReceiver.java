/*
 * Applies a Radio63079 playlist manager's results to the screen. LOADED and EXPANDED both take the
 * manager's current playlist, stamp it with the default repeat mode and the activity's playback
 * mode, sync it to the service and rebind the list. Only LOADED also saves the playlist again and
 * restores the artwork, seek bar and blink. NOT_LOADED starts an expand, and ERROR carrying
 * ERROR_EXPANDING hides the refresh progress.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles intents generated from the playlist manager's service.
 */
public class Radio63079PlaylistManagerReceiver extends BroadcastReceiver {

	/** Owning activity. */
	final Radio63079 activity;

	public Radio63079PlaylistManagerReceiver(Radio63079 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts true and is cleared when the service is absent or holds a different non-null
		// playlist. A null service playlist still counts as a match.
		boolean syncQueuedPlayer = true;
		String action = intent.getAction();

		// Whether to resync is decided before activity.playlist is replaced, so the check compares
		// the service against the old playlist. No service, or a service holding another playlist,
		// means no resync.
		if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			if ((activity.audioService == null)
					|| ((activity.audioService.getPlaylist() != null)
							&& !activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
				syncQueuedPlayer = false;
			}

			// The repeat and playback modes come from the activity, not from the file, so they
			// override what the manager read.
			RepeatMode newRepeatMode = Radio63079.defaultRepeatMode();
			PlaylistMode newMode = activity.getPlaybackMode();

			Playlist newPlaylist = Radio63079_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newMode);

				Radio63079.syncServicePlaylist(activity, activity.playlist);

				// Set the adapter for the list so it shows the new playlist
				Radio63079.setupListFor(activity, activity.getListView());

				// The loaded playlist is saved again right after it is shown.
				activity.savePlaylist();

				// The service gets the playlist again only if it held this playlist before the
				// load.
				if (syncQueuedPlayer) {
					// audioService is non-null here, because syncQueuedPlayer stays true only when
					// the service was non-null before the load.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}

				Radio63079.showsArtwork();
				Radio63079.showsSeekBar();
				activity.refreshPlaybackUi();

				if ((activity.audioService != null) && activity.isPlayingThisPlaylist()
						&& (activity.audioService.getPlayerState() == PlayerState.Paused)) {
					Radio63079.startProgressIndicator(activity);
				}

				Radio63079.usesAudioCache();
			}
		} else if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A missing or failed load falls back to expanding the bundled playlist.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// The same resync test as for a load, also made before activity.playlist is replaced.
			if ((activity.audioService == null)
					|| ((activity.audioService.getPlaylist() != null)
							&& !activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
				syncQueuedPlayer = false;
			}

			RepeatMode newRepeatMode = Radio63079.defaultRepeatMode();
			PlaylistMode newMode = activity.getPlaybackMode();

			Playlist newPlaylist = Radio63079_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newMode);

				Radio63079.syncServicePlaylist(activity, activity.playlist);

				// Set the adapter for the list so it shows the new playlist
				Radio63079.setupListFor(activity, activity.getListView());

				// Unlike a load, an expanded playlist is not saved again from this receiver.
				if (syncQueuedPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}

				Radio63079.usesAudioCache();
			}

			// The refresh progress is hidden even when no playlist was returned.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.ERROR".equals(action)) {
			// A missing status extra leaves the screen unchanged.
			String status = intent
					.getStringExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS");

			if (status != null) {
				// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the UI.
				PlaylistStatus theStatus = PlaylistStatus.valueOf(status);

				switch (theStatus) {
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
