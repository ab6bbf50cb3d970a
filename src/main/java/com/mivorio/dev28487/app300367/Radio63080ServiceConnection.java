/*
 * On bind, stores the AudioService, marks it bound, refreshes now-playing, and starts
 * progressIndicator if the service is paused on this playlist. It then reconciles the lists. If
 * the service holds a non-empty list that is a different object but isSameAs the local one, the
 * local list and the adapter take it over. If the service's list is null or empty, the service
 * receives the local list instead. Both cases reset the service, and a pending needsListRefresh
 * then plays track 0. On disconnect, only serviceBound is cleared.
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63080ServiceConnection implements ServiceConnection {
	final Radio63080 radio;

	Radio63080ServiceConnection(Radio63080 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		radio.audioService = (AudioService) ((ServiceBinder) _service).getService();
		radio.serviceBound = true;
		Radio63080.showsSeekBar();

		radio.updateNowPlaying();

		// A paused service playing this playlist starts the blinking time.
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getPlayerState() == PlayerState.Paused)
			radio.progressIndicator.start();

		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();

			// The service's own copy of this playlist wins: it replaces the local list and the
			// adapter gets it too.
			if (list != null && list.size() != 0) {
				// When the service list is the same object, or is not isSameAs the local list,
				// nothing is replaced and the service is not reset.
				if (list != radio.playlist && radio.playlist.isSameAs(list)) {
					radio.playlist = list;
					radio.audioService.reset();
					radio.audioService.setResumeOnLoad(Radio63080.usesAudioCache());
					Radio63080.usesAudioCache();

					PlaylistAdapter listAdapter = (PlaylistAdapter) radio.getListAdapter();

					if (listAdapter != null)
						listAdapter.setPlaylist(list);
				}
			}
			else {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reset();
				radio.audioService.setResumeOnLoad(Radio63080.usesAudioCache());
			}

			Radio63080.usesAudioCache();

			if (radio.needsListRefresh) {
				radio.playTrack(0);
				radio.needsListRefresh = false;
			}
		}
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.serviceBound = false;
	}
}
