/*
 * Connects the Radio63383 screen to the audio service and reconciles playlists on connect. It
 * stores the service, updates the playback UI and starts the blinking time if this playlist is
 * paused. It then either adopts the service's playlist object when it is a separate copy of the
 * same list, or pushes the local playlist into a service that has none. A pending sync then
 * rebuilds the list adapter. Disconnect only clears serviceBound.
 */
package com.mivorio.dev28487.app300367;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio63383AudioServiceConnection implements ServiceConnection {
	final Radio63383 radio;

	Radio63383AudioServiceConnection(Radio63383 _radio) {
		radio = _radio;
	}

	public final void onServiceConnected(ComponentName _className, IBinder _service) {
		// The binder must be this app's ServiceBinder, or the cast throws ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder) _service).getService();
		radio.serviceBound = true;

		radio.updatePlaybackUi();

		// A paused service playing this playlist starts the blinking time.
		if (radio.audioService != null && radio.isPlayingPlaylist()
				&& radio.audioService.getPlayerState() == PlayerState.Paused)
			radio.startProgressIndicator();

		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();

			// The service's own copy of this playlist wins: it replaces the local list and the
			// adapter gets it too.
			if (list != null && list.size() != 0) {
				// The identity check comes first: if the service already holds this very object,
				// nothing is swapped or reset. A list that is not the same leaves both sides
				// unchanged.
				if (list != radio.playlist && radio.playlist.isSameAs(list)) {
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

			// pendingSync is acted on only after the playlists are reconciled.
			if (radio.pendingSync)
				radio.updateListAdapter(radio.getListView());
		}
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.serviceBound = false;
	}
}
