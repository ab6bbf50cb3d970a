/*
 * Connects the Radio63085 screen to the audio service. On connect it stores the service, refreshes
 * the playback UI and starts the blinking time for a paused list. It then reconciles the screen's
 * playlist with the service's: a differing non-empty service list replaces the local one, and a
 * null or empty service list is filled from the local one. Disconnect only clears serviceBound, so
 * audioService keeps its last reference.
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63085AudioServiceConnection implements ServiceConnection {
	final Radio63085 radio;

	Radio63085AudioServiceConnection(Radio63085 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		// The binder must be this app's ServiceBinder, or the cast throws ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder) _service).getService();
		radio.serviceBound = true;

		radio.refreshPlaybackUi();

		// A paused service playing this list makes the time text blink.
		if (radio.audioService != null && radio.isPlaylistActive()
				&& radio.audioService.getPlayerState() == PlayerState.Paused)
			radio.progressIndicator.start();

		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();

			// A non-empty service playlist that differs wins: it replaces the local list and the
			// adapter gets it too.
			if (list != null && list.size() != 0) {
				if (!radio.playlist.isSameAs(list)) {
					radio.playlist = list;
					radio.audioService.reset();

					PlaylistAdapter listAdapter = (PlaylistAdapter) radio.getListAdapter();

					if (listAdapter != null)
						listAdapter.setPlaylist(list);
				}
			}
			else {
				// A null or empty service playlist is filled from the local one.
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reset();
			}

			// needsPlaylistSync is acted on only after the playlists are reconciled.
			if (radio.needsPlaylistSync) {
				// Track 0 is played only after reconciliation, so it comes from whichever playlist
				// won. The flag is cleared afterwards, so a later reconnect does not replay.
				radio.playTrack(0);
				radio.needsPlaylistSync = false;
			}
		}
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.serviceBound = false;
	}
}
