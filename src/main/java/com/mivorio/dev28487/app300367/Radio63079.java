/*
 * Runs a list screen for one fixed radio playlist: it builds or loads the playlist, shows it in a
 * list, and drives a bound audio service with play, pause, stop, previous and next intents.
 * onCreate decides whether the playlist is built straight from array resources or requested from
 * the playlist manager service, whose broadcasts reach a receiver registered in onStart; setupList
 * then binds the playlist to the list adapter. onStart binds the audio service and registers three
 * receivers, and onStop undoes each of them, so serviceBound, bindPending and the receiver fields
 * must stay paired across those two callbacks. Context menu choices and dialogs 2 and 3 fetch
 * track info with background tasks whose results are posted back through the handler. Most static
 * methods near the end forward to private members or fields for callers that hold a reference to
 * this activity.
 */
package com.mivorio.dev28487.app300367;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Extends the ActionBarSherlock list activity so getSupportActionBar and getSupportMenuInflater
 * are available, and implements OnClickListener so the play, pause and stop buttons wired in
 * onCreate all route to onClick.
 */
public class Radio63079 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Thread handler for this activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Added to list positions in onListItemClick, onCreateContextMenu and onContextItemSelected to
	 * turn them into playlist indexes; with its default 0 the two map one to one.
	 */
	private int listOffset;
	/**
	 * Cancelled and cleared in onStop so no sync runs on after the activity is hidden.
	 */
	private Radio63079CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills its text rows and
	 * onSaveInstanceState reads the scroll offset of its scrollview.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved under TRACK_INFO_SCROLL_Y and read back in
	 * onCreate with 0 as the default; resetTrackInfoScrollY sets it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by applyTrackInfo, shown by onPrepareDialog for dialog 2
	 * and saved in onSaveInstanceState, so a recreated activity can show the same dialog content
	 * again.
	 */
	String trackInfoTitle;

	/**
	 * applyTrackInfo sets album, artist and year to empty strings in both of its branches, so
	 * their rows stay hidden unless a restored bundle carries a value.
	 */
	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	/**
	 * Multi-line status and listener text built by applyTrackInfo from stream metadata; empty when
	 * no metadata was found.
	 */
	String trackInfoShoutcast;

	/**
	 * Copied from the item's description by applyTrackInfo; a non-empty value also triggers the
	 * posted scroll in onPrepareDialog.
	 */
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog, cleared
	 * by postTrackInfo or on a failed asset open, and saved under GETTING_TRACK_INFO so onCreate
	 * can tell a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so onDestroy can cancel it; postTrackInfo and the asset
	 * error path set it back to null.
	 */
	DownloadTask trackInfoLoader;

	/**
	 * Holds the live stream url whose last metadata fetch failed. It is volatile, so a read here
	 * sees a write made on another thread. It survives recreation under LAST_BAD_7_HTML.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources call for playlist manager expansion; it decides whether
	 * onCreate loads through the manager, whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Cleared in onCreate; when true and the service is bound, setupList may start track 0 once
	 * and then clears it.
	 */
	boolean needsPlaylistSync;
	/**
	 * Set true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Refresh action item from the options menu, or null when the menu removed it or has not been
	 * built yet; showRefreshProgress and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner is wanted while refreshMenuItem does not exist yet;
	 * onCreateOptionsMenu applies it once the item is found, and it is saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether dialog 2 has content to show; onPrepareDialog fills the dialog only when true, and a
	 * restored true makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Records the current playlist for the activity.
	 */
	Playlist playlist;
	/**
	 * Set to null by clearCacheManager.
	 */
	CacheManager cacheManager;
	/**
	 * Looked up lazily by resetSeekBar and set to null in onStop so the lookup runs again after a
	 * restart.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeText; refreshPlaybackUi queues progressUpdater on it while the
	 * service plays.
	 */
	TextView currentTimeView;
	/**
	 * Set to null in playTrack and onStop, which makes refreshPlaybackUi write the service's
	 * now-playing text into it once more.
	 */
	private TextView trackTitleView;
	/**
	 * Cleared in onDestroy together with its image and background drawables.
	 */
	private ImageView imageView;
	/**
	 * The control buttons are found lazily; updatePlayButtons keeps exactly one of play and pause
	 * visible, and onCreate hooks all three to onClick.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * List scroll state held from onRestoreInstanceState until onResume applies it and drops it;
	 * onSaveInstanceState also writes it under listState.
	 */
	private Parcelable listState;
	/**
	 * Last text passed to setTrackTitle, saved as StatusText and written back to the title view in
	 * onCreate.
	 */
	String statusText;

	private static boolean sKeepPlaylist = true;
	/**
	 * Static, so one policy serves every instance; onCreate asks it whether the list screen shows
	 * the home button as up.
	 */
	private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();


	/**
	 * Builds the "listening to" text used for sharing a track.
	 * 
	 * @param item
	 *            The track to share.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Stays empty for a null item. Non-empty text is wrapped in the listening_to string.
		String nowPlaying = "";

		// Construct appropriate now playing string. We use track title,
		// album, artist and year if available.
		if (item != null) {
			// A non-empty title leads to the title-based text; otherwise the uri is the only thing
			// left to share.
			String track = item.getTitle();

			if ((track != null) && (track.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Details go in parentheses in album, artist, year order, comma separated. E.g.
				// title Song, no album, artist A and year 1999 gives Song (A, 1999); a title with
				// no details gives just Song.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = track + " (";

					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				} else {
					nowPlaying = track;
				}

				// When the item asks for its uri to be shared, the uri follows the text after one
				// space.
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			} else {
				// With no title the uri stands alone; a null or empty uri leaves the text empty.
				String fileName = item.getUri();
				if ((fileName != null) && (fileName.length() > 0)) {
					nowPlaying = item.getUri();
				} else {
					nowPlaying = "";
				}
			}
		}

		// Now flesh out an appropriate message; empty text stays empty for the caller's fallback.
		return (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets the current MP3 track as a ringtone.
	 * 
	 * @param index
	 *            Index of MP3 track to set as a ringtone.
	 * @param type
	 *            One of the 'ringtone type' constants such as RingtoneManager.TYPE_RINGTONE.
	 */
	private void setAsRingtone(int index, int type) {

		// Make sure we have something to work with first
		String state = Environment.getExternalStorageState();
		// Needs external storage mounted; otherwise a long toast names the ringtone type and
		// nothing is started.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// getRingtoneTypeName throws for any type other than the three RingtoneManager
			// constants, which are the only ones the context menu passes.
			String typeName = getRingtoneTypeName(type);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;

				// An out-of-range index leaves item null, which ends in the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Live streams cannot be set as a sound; the toast names the requested type.
					if (item.getType().isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
						// Invoke SetRingtoneService. It reports its status back using Intents.
						Intent setIntent = new Intent(this, SetRingtoneService.class);

						// Package the pertinent data as extras so the intent will be complete.
						setIntent.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_ITEM", item);
						// The item, the playlist folder and the type all travel as extras, so the
						// service gets everything it needs in one intent.
						setIntent.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						setIntent.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_TYPE", type);

						// Start service to setup ringtone processing.
						this.startService(setIntent);
					} else {
						// Reached only for TYPE_RINGTONE on a device whose phone type is
						// PHONE_TYPE_NONE.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Holds the 'toast' notification used by the activity.
	 */
	private Toast toast = null;

	/** Receiver for events sent by the playlist manager */
	private Radio63079PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Asks the playlist manager service to load the saved playlist.
	 * 
	 * @param maxAge
	 *            Maximum age of the saved playlist, in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// Asks for Radio63079_playlist.json with maxAge passed as MAX_AGE_MILLISECS; onCreate
		// passes 24 hours, or 0 when restoring track info, and onRestart passes 24 hours. Answers
		// are listened for by playlistManagerReceiver.
		Intent loadIntent = new Intent("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.LOAD", null,
				this, Radio63079_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
				"Radio63079_playlist.json");
		loadIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}

	/**
	 * Holds the current playback mode.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * -1 means not resolved yet; onCreate fills it from ActionBarHelper once and later theme and
	 * share calls reuse it.
	 */
	int themeId = -1;
	/**
	 * Paired with bindPending: onStart binds only when both are false, playTrack binds when
	 * serviceBound is false, and onStop unbinds when either is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Fixed switches that gate context menu entries and their handlers; with these values only
	 * share is offered, and the ringtone, notification and alarm groups are ignored in
	 * onContextItemSelected. shareMenuEnabled false makes onCreateOptionsMenu remove the share
	 * action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	boolean timeVisible = false;

	/**
	 * Builds or rebuilds the list of audio tracks in the playlist.
	 * 
	 * @param audioList
	 *            Audio list.
	 */
	private void setupList(ListView audioList) {
		// A null list makes the whole method a no-op.
		if (audioList != null) {
			// The first call creates the adapter; later calls hand the current playlist to the
			// same adapter instead of replacing it.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio63079));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll saved by saveListPosition under listIndex and listTop,
			// defaulting to the top row at offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, offset);
			}

			// Needs a pending sync request, a playlist and a bound service; playingThis tells
			// whether the service already holds this same playlist.
			if (needsPlaylistSync && (playlist != null) && (audioService != null)) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

				// Track 0 starts if the service is idle, or if it is stopped and holding a
				// different playlist.
				if (audioService.isIdle()
						|| (audioService.isStopped() && !playingThis)) {
					// playTrack also sets the playlist's current index to 0 before starting the
					// service.
					playTrack(0);
				}

				// Cleared whether or not a track was started, so the sync is attempted at most
				// once per request.
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; GETTING_TRACK_INFO holds the pending
	 * AudioItem as a Parcelable.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Posts the track info for display on the main thread.
	 * 
	 * @param item
	 *            The AudioItem the user wants info for.
	 * @param info
	 *            The track info found.
	 */
	private void postTrackInfo(AudioItem item, StreamMetadata info) {
		// Clears the loader and the pending item first, so onSaveInstanceState no longer saves a
		// finished request and onDestroy has nothing to cancel.
		trackInfoLoader = null;
		pendingTrackItem = null;

		if (handler != null) {
			// Posting hands the result to the handler's thread, whatever thread called this
			// method.
			handler.post(new Radio63079TrackInfoRunnable(this, item, info));
		}
	}

	/**
	 * Records the indicated playlist mode for later use.
	 * 
	 * @param playlistMode
	 *            Sequential or shuffled.
	 * @param toastMessage
	 *            An optional message to show for the change.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
		// The activity's playlist and the service's playlist both get the mode, since they can be
		// different objects.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist currentPlaylist = null;

		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(playlistMode);
		}

		// Persisted as the enum name under PLAYLIST_MODE in the AudioActivity preferences; commit
		// writes synchronously.
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev28487.app300367.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// The toast shows only for a non-empty message; the options menu passes null, so menu
		// changes stay silent.
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Records the indicated repeat mode for later use.
	 * 
	 * @param repeatMode
	 *            Off, one track, or all songs.
	 * @param toastMessage
	 *            An optional message to show for the change.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// Same order as setPlaylistMode: the service first, then this playlist, then the
		// REPEAT_MODE preference.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev28487.app300367.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause replaces play only when playing and the service holds this playlist; while a
		// different playlist plays, play stays visible.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @param text
	 *            Current html text for stream.
	 * @return true if the text differs from the last one recorded.
	 */
	private boolean isNewTrackHtml(String text) {
		// The volatile field is read once into a local so the comparison uses one value. A null
		// text is never new; with lastBadHtml null, any non-null url counts as new.
		String lastHtml = lastBadHtml;
		return  (text != null) && (text.equals(lastHtml) == false);
	}

	/**
	 * Asks the music playback service to play the indicated track.
	 * 
	 * @param position
	 *            Index of track to play.
	 */
	private void playTrack(int position) {
		// The index is set first so the playlist handed to the service carries the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// When the item is null or the service is not bound yet, only the playlist index changes.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			// Resume on load is turned off before the explicit play request is sent.
			audioService.setResumeOnLoad(false);
			String playAction = audioService.getPlayAction();
			// The intent targets the service's runtime class with the service's own play action
			// and carries the index as TRACK_INDEX.
			Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev28487.app300367.extra.TRACK_INDEX", position);
			this.startService(playIntent);
			// Dropping the view makes refreshPlaybackUi write the new now-playing text.
			trackTitleView = null;

			// If not bound yet, the same intent also binds the service, and bindPending stops
			// onStart from binding a second time; once bound, the controls are refreshed at once.
			if (serviceBound == false) {
				bindPending = true;
				this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Shows the given text in the activity's toast.
	 * 
	 * @param text
	 *            Text to show; nothing is shown if empty.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// One Toast is made lazily and reused; each call replaces its text and shows it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Handles button clicks from the player controls.
	 * 
	 * @param view
	 *            The view that received the click.
	 */
	@Override
	public void onClick(View view) {
		Context context = this;

		if (view != null) {
			int id = view.getId();

			// Play restarts the service on this playlist at the playlist's current index, or 0
			// with no playlist, with the same PLAYER_TYPE value that onStart uses when binding.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();

					int index = 0;
					String playAction = audioService.getPlayAction();
					Intent playIntent = new Intent(playAction, null, context, audioService.getClass());
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev28487.app300367.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 3);

					context.startService(playIntent);

					Analytics.trackEvent("Radio", "Play", "Radio63079");
				}
			} else if (id == R.id.pause) {
				// Pause and stop only send the service's own action; they do nothing while
				// unbound.
				if (audioService != null) {
					String pauseAction = audioService.getPauseAction();
					Intent pauseIntent = new Intent(pauseAction, null, context, audioService.getClass());
					context.startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String stopAction = audioService.getStopAction();
					Intent stopIntent = new Intent(stopAction, null, context, audioService.getClass());
					context.startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist;
				// otherwise just the playlist's current index moves and the list redraws to show
				// it.
				if (isPlayingThisPlaylist()) {
					String prevAction = audioService.getPreviousAction();
					Intent prevIntent = new Intent(prevAction, null, context, audioService.getClass());
					context.startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String nextAction = audioService.getNextAction();
					Intent nextIntent = new Intent(nextAction, null, context, audioService.getClass());
					context.startService(nextIntent);
				} else if (playlist != null) {
					playlist.moveToNext(TrackAdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between sequential and shuffle; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							context.getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							context.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode
				// reads as OFF, so the first tap picks ONE_TRACK.
				RepeatMode repeat = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							context.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							context.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, context.getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles selection of context menu items.
	 * 
	 * @param item
	 *            The item selected by the user.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		// onCreateContextMenu stores the raw list position as the item id and the action as the
		// group id.
		int index = item.getItemId();
		Context context = this;

		if (index != -1) {
			// Turns the list position into a playlist index, the same offset onCreateContextMenu
			// applied for the header.
			index += listOffset;

			switch (item.getGroupId()) {
			case 1: // set as ringtone
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // set as notification sound
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // set as alarm sound
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: // share
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String nowPlaying = buildNowPlayingText(shareItem);
							// An item with no title and no uri gives empty text, so the app name
							// stands in the listening_to message.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										R.string.listening_to,
										ActionBarHelper.getAppName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;

			case 6: // show track info page
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);

					if (trackInfoItem != null) {
						trackInfoItem.getType().isLiveStream();
						// Only stores the item; onPrepareDialog starts the fetch when dialog 3 is
						// shown.
						pendingTrackItem = trackInfoItem;
						showDialog(3);
					}
				}
				break;

			case 11: // download and autoplay
				if (playlist != null) {
					AudioItem downloadTrack = playlist.getItem(index);
					// Only downloadable items that are not live streams qualify. The bound cache
					// service is called directly; otherwise it is started with a DOWNLOAD intent
					// carrying the uri and AUTOPLAY true.
					if ((downloadTrack != null) && downloadTrack.isDownloadable()
							&& (downloadTrack.getType().isLiveStream() == false)) {
						if (audioCacheService != null) {
							audioCacheService.download(downloadTrack.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD", null,
									context.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI",
									downloadTrack.getUri());
							downloadIntent.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", true);
							context.startService(downloadIntent);
						}
						Analytics.trackEvent("Radio", "Play", "Radio63079");
					}
				}
				break;

			case 12: // download only
				if (playlist != null) {
					AudioItem downloadTrack = playlist.getItem(index);
					if ((downloadTrack != null) && downloadTrack.isDownloadable()
							&& (downloadTrack.getType().isLiveStream() == false)) {
						if (audioCacheService != null) {
							// Same as the case above, but AUTOPLAY is false and no play event is
							// logged.
							audioCacheService.download(downloadTrack.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD", null,
									context.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI",
									downloadTrack.getUri());
							downloadIntent.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", false);
							context.startService(downloadIntent);
						}
					}
				}
				break;

			case 13: // cancel download
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem downloadTrack = playlist.getItem(index);
					if (downloadTrack != null) {
						audioCacheService.cancelDownload(downloadTrack.getUri());
					}
				}
				break;

			case 14: // play this track
				// Groups 14 and 15 both play the chosen track and log the same event.
				playTrack(index);
				Analytics.trackEvent("Radio", "Play", "Radio63079");
				break;

			case 15: // play this track
				playTrack(index);
				Analytics.trackEvent("Radio", "Play", "Radio63079");
				break;

			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the chosen
				// index is its current track.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.reset();
					audioService.setResumeOnLoad(false);
					String pauseAction = audioService.getPauseAction();
					Intent pauseIntent = new Intent(pauseAction, null, context, audioService.getClass());
					context.startService(pauseIntent);
				}
				break;

			case 17: // stop
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.reset();
					audioService.setResumeOnLoad(false);
					String stopAction = audioService.getStopAction();
					Intent stopIntent = new Intent(stopAction, null, context, audioService.getClass());
					context.startService(stopIntent);
				}
				break;

			case 18: // unload the track and reset its cache state
				if ((audioService != null) && (playlist != null)) {
					boolean needRefresh;

					// If the chosen track is the loaded one, playback is unloaded first; either
					// way, with the cache service bound, the stored int for the track's url is set
					// to 0 and the list redraws.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.reset();
						audioService.setResumeOnLoad(false);
						audioService.unloadPlayback();
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUrlAt(index), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUrlAt(index), 0);
						needRefresh = true;
					} else {
						needRefresh = false;
					}

					if (needRefresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // delete offline copy
				if (playlist != null) {
					AudioItem deleteTrack = playlist.getItem(index);
					if (deleteTrack != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(deleteTrack.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev28487.app300367.AudioCache.action.DELETE", null,
									context.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI",
									deleteTrack.getUri());
							context.startService(deleteIntent);
						}
					}
				}
				break;

			default:
				// Unknown groups return super's answer directly and skip the result = true below.
				return super.onContextItemSelected(item);
			}

			result = true;
		} else {
			// An item id of -1 is left to super.
			result = super.onContextItemSelected(item);
		}

		return result;
	}


	/** Receiver for AudioService broadcasts. */
	private Radio63079AudioServiceReceiver audioServiceReceiver;
	/**
	 * Used to bind to the AudioService so we can interact more easily.
	 */
	private ServiceConnection playerConnection = new Radio63079PlayerConnection(this);

	boolean cacheBound;
	/** Holds the audio service being used by the activity. */
	AudioService audioService;
	/** Holds the audio cache service being used by the activity. */
	AudioCacheService audioCacheService;
	/**
	 * Built with a visibility toggle bound to this activity; startProgressIndicator and
	 * stopProgressIndicator drive it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new Radio63079VisibilityToggle(this));
	/** Monitors the playback progress and updates the display while playing. */
	Runnable progressUpdater = new Radio63079ProgressUpdater(this);

	/**
	 * Used to bind to the AudioCacheService so we can interact with it more easily.
	 */
	private ServiceConnection cacheConnection = new Radio63079CacheConnection(this);

	/**
	 * Handles selection of menu items on the ActionBar or Menu button.
	 * 
	 * @param item
	 *            The menu item selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		Context context = this;

		switch (itemId) {
		// Shuffle items keep result false, so the item still goes on to ActionBarHelper and super.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
			break;

		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.share:
			// Builds a fresh share intent from the current track at the moment of the tap.
			Intent shareIntent = buildShareIntent();
			this.startActivity(shareIntent);
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent stopIntent = new Intent(action, null, context, audioService.getClass());
				context.startService(stopIntent);
			}

			result = true;
			break;

		case R.id.refresh:
			// Saves the scroll position first, so the rebuilt list in setupList can return to it
			// after expansion.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio63079");
			Analytics.logEvent("Radio", "Refresh", null);
			result = true;
			break;

		case R.id.goto_current_track:
			// Always shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		default:
			break;
		}

		// Short-circuit order: ActionBarHelper and then super see the item only when no case above
		// returned true.
		return result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Display rotation recorded when the activity was created.
	 */
	private int lastRotation = -1;

	/**
	 * Sets the time text for the elapsed time (aka time_current).
	 * 
	 * @param text
	 *            The text to show. NULL makes the time blank.
	 */
	private void setTimeText(String text) {
		// The view is looked up once and reused; a null text blanks it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Saves the passed title as the track title.
	 * 
	 * @param title
	 *            The title to use.
	 */
	final void setTrackTitle(String title) {
		// statusText is saved even when the title view is missing, so onSaveInstanceState still
		// keeps it.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts the playlist manager service to expand the playlist.
	 */
	final void expandPlaylist() {
		// Builds a playlist with the fixed id, the current mode and repeat OFF, parks it with the
		// manager's static setCurrentPlaylist, then sends the four track resource arrays and
		// SAVE_AFTER_EXPANDING in the intent.
		Intent expandIntent = new Intent("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio63079_PlaylistManager.class);
		PlaylistMode playbackMode = getPlaybackMode();
		PlaylistBuilder builder = new PlaylistBuilder(this)
				.setId("Radio63079/radio_playlist_300367_28487_63079")
				.setExpandMode(PlaylistExpandMode.AUTOMATIC)
				.setPlaylistMode(playbackMode).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName());
		// This local shadows the playlist field, which stays unchanged here.
		Playlist playlist = builder.build();

		if (playlist != null) {
			Radio63079_PlaylistManager.setCurrentPlaylist(playlist);
			expandIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio63079_track_files);
			expandIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio63079_track_titles);
			expandIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio63079_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio63079_track_types);
			expandIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
					"Radio63079_playlist.json");
			expandIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(expandIntent);

			// The refresh spinner stays until hideRefreshProgress runs.
			showRefreshProgress();
		} else {
			// If the builder returns null, a toast shows and the list is rebuilt from the current
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	/**
	 * Returns the playlist mode for the activity.
	 * 
	 * @return The playlist mode; sequential unless another mode is set.
	 */
	final PlaylistMode getPlaybackMode() {
		// Prefers this playlist's mode, then the bound service's, else SEQUENTIAL.
		PlaylistMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the current list position and selected item so that we can restore them in the next session.
	 */
	private void saveListPosition() {
		// Stores the first visible row and its pixel top, which setupList restores with
		// setSelectionFromTop. E.g. row 5 scrolled 12 pixels up saves 5 and -12.
		int newIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View child = getListView().getChildAt(0);
		if (child != null) {
			listTop = child.getTop();
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", newIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The player state name and current index are stored too when a playlist
					// exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Returns true if the audio service is playing the current playlist.
	 * 
	 * @return If true, the audio service is playing the current playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean result = false;

		// Compares playlists only; it does not check that playback is running, and gives false
		// while unbound or without a playlist.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSameAs(servicePlaylist);
		}

		return result;
	}

	/**
	 * Returns true if the device can use phone service.
	 * 
	 * @return True if the device can use phone service. Tablets and WiFi-only devices return false.
	 */
	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager comes back; only PHONE_TYPE_NONE counts as no
		// phone.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	/**
	 * Constructs the appropriate Intent to share with others.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		// With a current service track, its now-playing text is used unless empty or equal to the
		// no_track string, and the uri is appended when the item asks for it.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0)
					&& (title.equals(this.getString(R.string.no_track)) == false)) {
				nowPlaying = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();

			if ((item != null) && item.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Without a current service track, the playlist's current item is described by
			// buildNowPlayingText, as long as an index is set.
			AudioItem item = playlist.getCurrentItem();

			nowPlaying = buildNowPlayingText(item);
		}

		if (nowPlaying.length() == 0) {
			// Any path that left the text empty falls back to listening to the app name.
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

		return shareIntent;
	}

	/**
	 * Shows the progress indicator as an ActionBar 'View' widget.
	 */
	private void showRefreshProgress() {
		// With the menu item present, the spinner shows now and the pending flag clears; otherwise
		// the flag asks onCreateOptionsMenu to show it later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Hides the ActionBar 'View' widget restoring the usual icon.
	 */
	final void hideRefreshProgress() {
		// Clearing the action view restores the item's usual icon; the pending flag is dropped
		// either way.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshInProgress = false;
	}

	/**
	 * Updates the current buttons, status, etc. based on the player service's state.
	 */
	final void refreshPlaybackUi() {
		// Does nothing unless the service is bound and holds this playlist.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					// Written only when the view was dropped, such as after playTrack or onStop,
					// so the title is not reset on every refresh.
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				// -1 means no position, which shows as 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// While playing, progressUpdater is queued one second out on the time view
						// that setTimeText just looked up.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			// The play and pause buttons follow the service's playing state.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the current playlist.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.SAVE", null,
				this, Radio63079_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
				"Radio63079_playlist.json");
		// The playlist is handed over through the manager's static slot, not as an extra, and set
		// before the intent is sent.
		Radio63079_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/**
	 * Returns an appropriate string for the passed ringtone type for messages. TYPE_RINGTONE -> Ringtone, TYPE_NOTIFICATION -> Notification, TYPE_ALARM -> Alarm.
	 * 
	 * @param type
	 *            RingtoneManager.TYPE_ value to translate.
	 * @return The name of the ringtone type.
	 * @throws IllegalArgumentException
	 *             If the type is not one of the three handled types.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Handles intents generated from the ringtone service.
	 */
	private Radio63079SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Formats a playback position for display.
	 */
	static String formatTime(int position) {
		// Shares TimeFormatter so elapsed times read the same as in refreshPlaybackUi.
		return TimeFormatter.format(position);
	}

	static void setupListFor(Radio63079 activity, ListView audioList) {
		// Lets callers with an activity reference rebuild the list through the private setupList.
		activity.setupList(audioList);
	}

	/**
	 * Fills in the track info fields from the item and its stream metadata.
	 */
	static void applyTrackInfo(Radio63079 activity, AudioItem item, StreamMetadata metadata) {
		// Metadata counts only when non-null and not the same object as StreamMetadata.empty();
		// that identity check is how postTrackInfo callers signal no metadata.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				// A non-empty song title goes below the item title after a blank line; an empty
				// one leaves the item title alone.
				activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}

			// One line each for status, current and unique listeners, peak, maximum and bitrate;
			// any non-zero stream status reads as online.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(activity.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(activity.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(activity.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(activity.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			// Without metadata the title is the item's own and the status section stays empty,
			// which hides it in onPrepareDialog.
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * These shows and uses methods are fixed flags for this screen; callers read them instead of
	 * checking resources.
	 */
	static boolean showsArtwork() {
		return false;
	}

	/**
	 * Returns true if a cached copy of the given url exists.
	 */
	static boolean isCached(Radio63079 activity, String url) {
		// False without a bound cache service or for a null or empty url; otherwise true only when
		// a file exists at the cache path.
		return (activity.audioCacheService != null) && (url != null) && (url.length() > 0)
				&& new File(activity.audioCacheService.getPath(url)).exists();
	}

	static void postTrackInfoFor(Radio63079 activity, AudioItem item, StreamMetadata info) {
		activity.postTrackInfo(item, info);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track where possible.
	 */
	static void syncServicePlaylist(Radio63079 activity, Playlist newPlaylist) {
		// Needs both a bound service and a new playlist; otherwise nothing changes.
		if ((activity.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureLoaded();

				// When the service already holds this activity's playlist, the index work is
				// skipped and only the player state is copied.
				if (servicePlaylist.isSameAs(activity.playlist) == false) {
					// A service playlist that matches neither this activity's playlist nor the new
					// one is left in place and the method returns early.
					if (servicePlaylist.isSameAs(newPlaylist) == false) {
						return;
					}

					// The service's index is trusted only when valid and pointing at its current
					// item; otherwise it is looked up in the new playlist by item, then by uri,
					// giving -1 if absent. E.g. index 4 holding another item while the playing one
					// sits at 6 in newPlaylist gives 6.
					int index = servicePlaylist.getCurrentIndex();

					// Make sure the service's current index still points at its current item.
					if ((index == -1)
							|| !AudioItem.isSameItem(servicePlaylist.getItem(index),
									activity.audioService.getCurrentItem())) {
						AudioItem curItem = activity.audioService.getCurrentItem();
						if (curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(curItem.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An invalid index such as -1 leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's player state.
				newPlaylist.setPlayerState(activity.audioService.getPlayerState());
			}

			// Also reached when the service had no playlist; the new one is then handed over
			// without any index matching.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.reset();
		}
	}

	static void updatePlayButtonsFor(Radio63079 activity, boolean isPlaying) {
		activity.updatePlayButtons(isPlaying);
	}

	static boolean showsSeekBar() {
		return true;
	}

	static boolean isNewTrackHtmlFor(Radio63079 activity, String text) {
		return activity.isNewTrackHtml(text);
	}

	static void setTimeTextFor(Radio63079 activity, String text) {
		activity.setTimeText(text);
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * The clear and reset helpers return the value just assigned, so resetTrackInfoScrollY gives 0
	 * and the others give null or false.
	 */
	static int resetTrackInfoScrollY(Radio63079 activity) {
		return activity.trackInfoScrollY = 0;
	}

	static boolean usesAudioCache() {
		return false;
	}

	static AudioItem clearPendingTrackItem(Radio63079 activity) {
		return activity.pendingTrackItem = null;
	}

	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static DownloadTask clearTrackInfoLoader(Radio63079 activity) {
		return activity.trackInfoLoader = null;
	}

	static void stopProgressIndicator(Radio63079 activity) {
		// Needs both the indicator and the time view; the time view is made visible again once the
		// indicator stops.
		if ((activity.progressIndicator != null) && (activity.currentTimeView != null)) {
			activity.progressIndicator.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the seekbar and the elapsed time back to the start.
	 */
	static void resetSeekBar(Radio63079 activity) {
		// The seekbar is looked up lazily, as onStop drops it.
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}

		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}

		// The elapsed time returns to 0:00 together with the seekbar.
		activity.setTimeText("0:00");
	}

	static void startProgressIndicator(Radio63079 activity) {
		if (activity.progressIndicator != null) {
			activity.progressIndicator.start();
		}
	}

	static void playFirstTrack(Radio63079 activity) {
		activity.playTrack(0);
	}

	static boolean clearNeedsPlaylistSync(Radio63079 activity) {
		return activity.needsPlaylistSync = false;
	}

	static CacheManager clearCacheManager(Radio63079 activity) {
		return activity.cacheManager = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy() {
		// The helper hook runs before super.onDestroy; this activity's own references are released
		// after.
		ActivityLifecycleHelper.onDestroy(Radio63079.this);

		super.onDestroy();

		// A running info task is cancelled with cancel(true) and dropped, together with the item
		// it was fetching.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// The image view loses its image and background drawables before the reference is dropped.
		if (imageView != null) {
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
	}

	/**
	 * Handles generic dialogs, such as the track info page.
	 * 
	 * @param id
	 *            The dialog ID.
	 * @return The created dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Context context = this;

		switch (id) {
		case 0:
			// Dialog 0 is built by DialogHelper and prepared by it again in onPrepareDialog.
			dialog = DialogHelper.createDialog(context);
			break;

		case 2:
			// Dialog 2 inflates trackInfoView once; onPrepareDialog fills it again on every show.
			trackInfoView = LayoutInflater.from(context).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio63079ClickListener(this))
					.setOnCancelListener(new Radio63079CancelListener(this)).create();
			break;

		case 3:
			// Dialog 3 is an indeterminate spinner whose cancel goes to
			// Radio63079CancelTaskListener; the fetch itself starts in onPrepareDialog.
			ProgressDialog loading = new ProgressDialog(context);

			dialog = loading;
			loading.setMessage(getString(R.string.getting_track_info));
			loading.setIndeterminate(true);
			loading.setOnCancelListener(new Radio63079CancelTaskListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            The last saved state of the activity, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = this;
		setContentView(R.layout.audio_list);
		View view;

		// The control bar is inflated into the stub from radio_controls; NO_ID leaves the inflated
		// root's own id in place so its children can be found by id.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(ViewStub.NO_ID);
			view = controlStub.inflate();

			if (view == null) {
				controlStub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView) view.findViewById(R.id.track_title);

				if (title != null) {
					// A color that fails to parse leaves the title at its default color.
					try {
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// ignore exception and don't set the color if we can't parse it.
					}
				}
			}
		}

		// Buttons are looked up here and wired to onClick; updatePlayButtons reuses the same
		// fields.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = ((ImageButton) findViewById(R.id.stop));
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		Analytics.init(this);

		// The theme is resolved once and reused by the action bar, menus and share text.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(context);
		}

		ActionBar actionBar = getSupportActionBar();

		boolean isBackVisible = false;

		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, isBackVisible, homeAsUpPolicy.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView audioList = getListView();

		// Long presses on the list open the menu built in onCreateContextMenu.
		registerForContextMenu(audioList);

		view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7F333333);
		}

		// Track info state comes back from the saved bundle; hasTrackInfo is true when a fetch was
		// pending or the dialog was showing.
		Bundle extras = savedInstanceState;
		boolean hasTrackInfo;

		if (extras != null) {
			showingTrackInfo = extras.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = extras.getString(LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) extras.getParcelable(GETTING_TRACK_INFO);
			hasTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = extras.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = extras.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = extras.getString(TRACK_INFO_ARTIST);
			trackInfoYear = extras.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = extras.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = extras.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = extras.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = extras.getString("StatusText");
			// A restored status text is written straight back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = extras.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = extras.getBoolean("NeedRefreshAction");
			playlistIsExpandable = extras.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}

		// A new activity never auto-starts a track from setupList until something sets this flag
		// again.
		needsPlaylistSync = false;

		// With no load running, the resources decide: expandable playlists load through the
		// manager with a 24-hour limit, 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0 when track info
		// is being restored.
		if (Radio63079_PlaylistManager.isLoading(this) == false) {
			playlistIsExpandable = Playlist.isExpandable(context,
					R.array.Radio63079_track_types,
					R.array.Radio63079_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;
				long maxAge = 1000L * 60L * 60L * 24L; // 24 hours
				if (showingTrackInfo || hasTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays and
				// shown at once.
				PlaylistBuilder builder = new PlaylistBuilder(
						this)
						.setId(
								"Radio63079/radio_playlist_300367_28487_63079")
						.setResources(
								this,
								R.array.Radio63079_track_files,
								R.array.Radio63079_track_titles,
								R.array.Radio63079_track_descriptions,
								R.array.Radio63079_track_types)
						.setExpandMode(PlaylistExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaybackMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName());
				playlist = builder.build();
				setupList(audioList);
			}
		} else {
			// While a load is already running, the flags are recomputed only on a fresh start, as
			// a restored bundle already carries them, and the spinner shows if the manager is
			// expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(context,
						R.array.Radio63079_track_types,
						R.array.Radio63079_track_files);
			}

			if (Radio63079_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.attachContent(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		AdHelper.attach(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is stored in lastRotation for later comparison.
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Generates a context menu for an item in the audio list.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The cast relies on the menu coming from the list registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem item;
		int index = info.position;

		index += listOffset;

		if ((playlist != null) && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The item id is the raw position; onContextItemSelected adds listOffset again.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone service, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Generates the options menu for the activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action provider is set up only when shareMenuEnabled; otherwise the item is
		// removed.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.applyMenuTheme(inflater, menu);

		// The refresh item is kept only when needRefreshAction; a spinner asked for before the
		// menu existed is applied now that the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles item selections for the audio list.
	 * 
	 * @param list
	 *            List that was clicked.
	 * @param view
	 *            View that was clicked.
	 * @param rawIndex
	 *            Index of item selected.
	 * @param id
	 *            Database ID of item selected.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int rawIndex, long id) {
		// A negative adjusted index is ignored; any other index plays and logs one event.
		int adjustedIndex = (rawIndex + listOffset);
		boolean played = false;

		if (adjustedIndex >= 0) {
			playTrack(adjustedIndex);
			played = true;
		}

		if (played) {
			Analytics.trackEvent("Radio", "Play", "Radio63079");
		}

		super.onListItemClick(list, view, rawIndex, id);
	}

	/**
	 * Invoked when the activity goes into the background.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// Saves scroll position every time the activity leaves the foreground.
		saveListPosition();

		// Reset here as onRetainNonConfigurationInstance sets it during configuration changes.
		retainingConfig = false;
	}

	/**
	 * Prepares the dialog to show up on-screen.
	 * 
	 * @param id
	 *            ID of dialog to prepare.
	 * @param dialog
	 *            Dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Dialog 2 is filled only while showingTrackInfo is set and the view has been
			// inflated.
			boolean hasContent = showingTrackInfo;

			if (hasContent && trackInfoView != null) {
				TextView title;
				View title_heading;
				View title_line;
				TextView title_text;
				title = (TextView) (trackInfoView.findViewById(R.id.title_text));
				if (title != null) {
					// An empty title is replaced by the track_has_no_title text.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section hides its heading, line and text together when its value is empty,
				// so empty sections take no space.
				title_heading = trackInfoView.findViewById(R.id.artist_heading);
				title_line = trackInfoView.findViewById(R.id.artist_line);
				title_text = (TextView) (trackInfoView.findViewById(R.id.artist_text));
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (title_heading != null) {
						title_heading.setVisibility(View.VISIBLE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.VISIBLE);
					}
					if (title_text != null) {
						title_text.setText(trackInfoArtist);
						title_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (title_heading != null) {
						title_heading.setVisibility(View.GONE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.GONE);
					}
					if (title_text != null) {
						title_text.setVisibility(View.GONE);
					}
				}

				title_heading = trackInfoView.findViewById(R.id.album_heading);
				title_line = trackInfoView.findViewById(R.id.album_line);
				title_text = (TextView) (trackInfoView.findViewById(R.id.album_text));
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (title_heading != null) {
						title_heading.setVisibility(View.VISIBLE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.VISIBLE);
					}
					if (title_text != null) {
						title_text.setText(trackInfoAlbum);
						title_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (title_heading != null) {
						title_heading.setVisibility(View.GONE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.GONE);
					}
					if (title_text != null) {
						title_text.setVisibility(View.GONE);
					}
				}

				title_heading = trackInfoView.findViewById(R.id.year_heading);
				title_line = trackInfoView.findViewById(R.id.year_line);
				title_text = (TextView) (trackInfoView.findViewById(R.id.year_text));
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (title_heading != null) {
						title_heading.setVisibility(View.VISIBLE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.VISIBLE);
					}
					if (title_text != null) {
						title_text.setText(trackInfoYear);
						title_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (title_heading != null) {
						title_heading.setVisibility(View.GONE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.GONE);
					}
					if (title_text != null) {
						title_text.setVisibility(View.GONE);
					}
				}

				title_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				title_line = trackInfoView.findViewById(R.id.shoutcast_line);
				title_text = (TextView) (trackInfoView
						.findViewById(R.id.shoutcast_text));
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (title_heading != null) {
						title_heading.setVisibility(View.VISIBLE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.VISIBLE);
					}
					if (title_text != null) {
						title_text.setText(trackInfoShoutcast);
						title_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (title_heading != null) {
						title_heading.setVisibility(View.GONE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.GONE);
					}
					if (title_text != null) {
						title_text.setVisibility(View.GONE);
					}
				}

				title_heading = trackInfoView.findViewById(R.id.description_heading);
				title_line = trackInfoView.findViewById(R.id.description_line);
				title_text = (TextView) (trackInfoView
						.findViewById(R.id.description_text));
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (title_heading != null) {
						title_heading.setVisibility(View.VISIBLE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.VISIBLE);
					}
					if (title_text != null) {
						title_text.setText(trackInfoDescription);
						title_text.setVisibility(View.VISIBLE);

						// Make sure we scroll the text into view properly.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after this call returns, once the
							// new text is in place.
							scrollView.post(new Radio63079ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (title_heading != null) {
						title_heading.setVisibility(View.GONE);
					}
					if (title_line != null) {
						title_line.setVisibility(View.GONE);
					}
					if (title_text != null) {
						title_text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the pending item.
			AudioItem item = pendingTrackItem;

			if (item != null) {
				boolean isStream = item.getType().isLiveStream();

				if (isStream) {
					String html = item.getUri();
					// For live streams, metadata is fetched only when the url differs from
					// lastBadHtml. Otherwise empty metadata is posted, which applyTrackInfo
					// turns into title-only info.
					boolean isNewHtml = isNewTrackHtml(html);
					if (isNewHtml) {
						pendingTrackItem = item;
						Radio63079ItemListener itemListener = new Radio63079ItemListener(this,
								item);
						StreamMetadataTask task = new StreamMetadataTask(itemListener);
						trackInfoLoader = task;
						// The stream metadata task fetches from the stream url; its result comes
						// back through Radio63079ItemListener.
						task.execute(new String[] { item.getUri() });
					} else {
						postTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					Radio63079TrackInfoCallback listener = new Radio63079TrackInfoCallback(this, item);

					// Asset items open their file from the app assets, prefixed with the playlist
					// folder when set. E.g. folder music and uri a.mp3 open music/a.mp3.
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(listener);
						trackInfoLoader = task;
						try {
							String name = item.getUri();
							String folder = playlist.getFolder();
							if ((folder != null) && "".equals(folder) == false) {
								name = folder + "/" + name;
							}

							task.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(name) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and an
							// error runnable is posted.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Radio63079TrackInfoError(this, item));
							}
						}
					} else {
						// Any other item is fetched by url with RemoteTrackInfoTask.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoLoader = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, an error toast runnable is posted and the failure logged.
				if (handler != null) {
					handler.post(new Radio63079ToastError(this));
				}

				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			// Dialog 0 is prepared by DialogHelper.
			DialogHelper.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Invoked when the activity goes into the foreground.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: EXPANDED starts a new expansion, SAVED reloads with the
		// 24-hour limit, and other statuses do nothing.
		if (playlistIsExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Radio63079_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60L * 60L * 24L; // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Invoked when the activity is restored after being shut down due to lack of resources.
	 * 
	 * @param state
	 *            The state to restore.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// Held until onResume applies it to the list view.
		listState = state.getParcelable("listState");
	}

	/**
	 * Invoked when the activity moves into the foreground (and in front of any overlapping activities).
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			// Applied once, then dropped so a later resume does not jump back.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Invoked when the activity is being recreated for a configuration change.
	 * 
	 * @return The data to be persisted.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress until onPause clears it.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Invoked to save the current state of the activity after it's been backgrounded or closed.
	 * 
	 * @param outState
	 *            Bundle to hold the activity's state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is kept in the field too, not only in the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Only written when a fetch is pending; a missing key reads as null in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the dialog has content and its view exists;
		// otherwise onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Refresh and expansion flags plus the status text let onCreate skip work a restored
		// activity already knows.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Invoked when the activity becomes visible to the user.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		Context context = this;

		ActionBarHelper.applyTheme(getSupportActionBar(), themeId);

		// The playback mode is read fresh from preferences each time the activity becomes visible.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Start up the media player service if needed, then connect to it.
		if ((serviceBound == false) && (bindPending == false)) {
			// bindPending marks a bind already requested, so repeated onStart or playTrack calls
			// do not bind twice.
			bindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev28487.app300367.audio.action.START", null, context,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 3);
			context.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so registrations stay one per start.
		if (audioServiceReceiver == null) {
			// Register receiver for status broadcasts from player service
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev28487.app300367.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio63079AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				context.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register receiver for status broadcasts from ringtone service
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev28487.app300367.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio63079SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				context.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register receiver for broadcasts from playlist manager service
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio63079PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				context.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date with whatever the service is doing now.
		refreshPlaybackUi();
		Analytics.startSession(this, "Radio");
	}

	/**
	 * Called when the activity loses focus and becomes invisible to the user.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Context context = this;

		// Only save if we have an updatable list because we can generate a new one locally.
		if (playlistIsExpandable && (Radio63079_PlaylistManager.isSaving(this) == false)) {
			savePlaylist();
		}

		// A running cache sync is cancelled before the activity stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still pending is undone too. Both flags are reset so the next onStart binds
		// again.
		if (serviceBound || bindPending) {
			context.unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			context.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			context.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			context.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped so they are looked up again, and the title rewritten, after
		// a restart.
		trackTitleView = null;
		seekBar = null;
		// Hides any refresh spinner; a refresh still running gets no spinner back on return.
		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);

		// Closes the analytics session opened in onStart.
		Analytics.endSession(this);
	}

	/**
	 * Invoked when someone hits the back button to get out of the activity.
	 */
	@Override
	public void onBackPressed() {
		// The helper hook runs before the default back handling.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
}
