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
		// The binder must be this app's ServiceBinder, or the cast throws ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder) _service).getService();
		radio.serviceBound = true;
		Radio63080.access$3800();

		radio.updateNowPlaying();

		// A paused service while a playlist is playing triggers access$6700.
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getStatus() == PlayerState.Paused)
			Radio63080.access$6700(radio);

		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();

			// A non-empty service playlist that differs wins: it replaces the local list and the
			// adapter gets it too.
			if (list != null && list.size() != 0) {
				if (radio.playlist.isDifferent(list)) {
					radio.playlist = list;
					radio.audioService.prepare();
					radio.audioService.setMode(Radio63080.access$4600());
					Radio63080.access$4600();

					PlaylistAdapter listAdapter = (PlaylistAdapter) radio.getListAdapter();

					if (listAdapter != null)
						listAdapter.setPlaylist(list);
				}
			}
			else {
				// A null or empty service playlist is filled from the local one.
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.prepare();
				radio.audioService.setMode(Radio63080.access$4600());
			}

			Radio63080.access$4600();

			// needsListRefresh is acted on only after the playlists are reconciled.
			if (radio.needsListRefresh) {
				Radio63080.access$7300(radio);
				Radio63080.access$7400(radio);
			}
		}
	}

	public final void onServiceDisconnected(ComponentName _className) {
		radio.serviceBound = false;
	}
}
