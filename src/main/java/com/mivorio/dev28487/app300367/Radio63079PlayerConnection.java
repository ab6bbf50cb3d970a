/*
 * Binds a Radio63079 screen to the audio service and reconciles their playlists once the binder
 * arrives. On connect it stores the service, refreshes the UI and restores the blink for a paused
 * playlist. It then either adopts the service's matching playlist or pushes the local one to the
 * service. Finally it plays the first track if a sync was requested.
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63079PlayerConnection implements ServiceConnection {
	final Radio63079 radio;

	Radio63079PlayerConnection(Radio63079 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		// The binder must be this app's ServiceBinder, or the cast throws ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder) _service).getService();
		radio.serviceBound = true;

		radio.refreshPlaybackUi();

		// A paused service playing this playlist starts the blinking time.
		if (radio.audioService != null && radio.isPlayingThisPlaylist()
				&& radio.audioService.getPlayerState() == PlayerState.Paused)
			Radio63079.startProgressIndicator(radio);

		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();

			// The service's own copy of this playlist wins: it replaces the local list and the
			// adapter gets it too.
			if (list != null && list.size() != 0) {
				// The identity check skips the work when both already hold the same object.
				// isSameAs then decides whether the service's list belongs to this screen; a list
				// that does not is left in the service untouched.
				if (list != radio.playlist && radio.playlist.isSameAs(list)) {
					radio.playlist = list;
					radio.audioService.reset();
					radio.audioService.setResumeOnLoad(Radio63079.usesAudioCache());

					PlaylistAdapter listAdapter = (PlaylistAdapter) radio.getListAdapter();

					if (listAdapter != null)
						listAdapter.setPlaylist(list);
				}
			}
			else {
				// A null or empty service playlist is filled from the local one.
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reset();
				radio.audioService.setResumeOnLoad(Radio63079.usesAudioCache());
			}

			// needsPlaylistSync is acted on only after the playlists are reconciled.
			if (radio.needsPlaylistSync) {
				Radio63079.playFirstTrack(radio);
				Radio63079.clearNeedsPlaylistSync(radio);
			}
		}
	}

	public final void onServiceDisconnected(ComponentName _className) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		radio.serviceBound = false;
	}
}
