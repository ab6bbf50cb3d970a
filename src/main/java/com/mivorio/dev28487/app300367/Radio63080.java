/*
 * Shows the Radio63080 stations as a list with play and pause controls and a track info dialog.
 * onCreate asks the playlist manager for the saved file if it is at most a day old. onStart
 * registers the two receivers and binds the audio service, and onStop saves the playlist, unbinds
 * and unregisters, so the receivers and the binding live only between start and stop. A missing
 * file leads to expandPlaylist, and its answer, like a load's, puts the playlist into the adapter.
 * Playing always hands the whole playlist to the service before sending a play intent. The context
 * menu's info item goes through dialog 3, which starts a background fetch whose result reaches
 * dialog 2 through postTrackInfo.
 */
package com.mivorio.dev28487.app300367;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

/**
 * List activity for the Radio63080 stations. It holds the members its Radio63080* helpers use,
 * creates them and sets them going: the AudioService connection, the time updater and blink, and
 * the track info dialogs. The playlist comes from Radio63080_PlaylistManager; its broadcasts and
 * the AudioService's state and track broadcasts the activity handles itself.
 */
public class Radio63080 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Prefix of the manager's action and broadcast names; each name is built by appending a
	 * suffix, e.g. "action.LOAD".
	 */
	private static final String MANAGER = "com.mivorio.dev28487.app300367.Radio63080.PlaylistManager.";
	/**
	 * Prefix for the extra keys; unlike the action names, it has no Radio63080 segment.
	 */
	private static final String EXTRA = "com.mivorio.dev28487.app300367.PlaylistManager.extra.";

	private final Handler handler = new Handler();

	/**
	 * Set by the service connection and null until the service is bound, so most methods check it
	 * before use.
	 */
	AudioService audioService;
	boolean serviceBound;
	/**
	 * True from bindService until onStop, so onStart does not bind twice while a connection is
	 * still pending.
	 */
	private boolean bindPending;
	/** Holds the audio cache service; the cache connection is created but never bound. */
	AudioCacheService cacheService;
	boolean cacheBound;
	Playlist playlist;
	boolean needsListRefresh;
	SeekBar seekBar;
	TextView timeView;
	/** Blink phase of the time text while paused. */
	boolean timeVisible;
	/**
	 * Reposted through timeView while playing; updateNowPlaying and onStop remove it.
	 */
	Runnable timeUpdater = new Radio63080ProgressUpdater(this);
	/**
	 * Toggles the time text while paused; the audio service receiver starts and stops it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new Radio63080VisibilityToggle(this));
	private ServiceConnection serviceConnection = new Radio63080ServiceConnection(this);
	private ServiceConnection cacheConnection = new Radio63080CacheConnection(this);

	/**
	 * The running info fetch, kept so onDestroy can cancel it; cleared when its result is posted.
	 */
	DownloadTask infoTask;
	/**
	 * The station whose info dialog 3 is loading; the context menu sets it before showDialog(3).
	 */
	AudioItem pendingTrackItem;
	/** The live stream url whose status page last failed. */
	volatile String lastHtml;
	/**
	 * onPrepareDialog fills dialog 2 only while this is true.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog(2) and reused by onPrepareDialog and showInfoRow, so dialog 2
	 * must have been created before they run.
	 */
	private View trackInfoView;
	/**
	 * Null until the options menu exists; during an expand its action view shows a progress
	 * spinner.
	 */
	private MenuItem refreshMenuItem;

	/** Installs the playlists Radio63080_PlaylistManager loads or expands. */
	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// The manager keeps its result in a static slot. A null there leaves the current
				// list as it is, but the spinner is hidden either way.
				Playlist newPlaylist = Radio63080_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					setupList();
				}
				hideRefreshProgress();
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// A missing or stale file falls back to expanding the bundled stations.
				expandPlaylist();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				hideRefreshProgress();
			}
		}
	};

	/** Follows the service's state and track while it holds this playlist; the blink runs while paused. */
	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// State and track changes for other playlists are ignored. Paused starts the blink;
			// any other state stops it and makes the time text visible again, because the blink
			// may have left it hidden.
			if (isPlayingPlaylist()) {
				updateNowPlaying();
				if (audioService.isPaused()) {
					progressIndicator.start();
				} else {
					progressIndicator.stop();
					timeView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	static boolean showsSeekBar() {
		return true;
	}

	static boolean usesAudioCache() {
		return false;
	}

	/**
	 * The answer arrives later as a manager broadcast, which playlistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Radio63080_PlaylistManager.class);
		loadIntent.putExtra(EXTRA + "FILENAME", "Radio63080_playlist.json");
		loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Hands an empty playlist shell to the manager, which fills it from the station arrays, saves
	 * it and answers with PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		// The shell keeps the current playlist's play order when there is one, otherwise
		// SEQUENTIAL; repeat is always OFF.
		Playlist shell = new PlaylistBuilder(this)
				.setId("Radio63080/radio_playlist_300367_28487_63080")
				.setExpandMode(PlaylistExpandMode.AUTOMATIC)
				.setPlaylistMode((playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		// The shell must be in the manager's static slot before the EXPAND intent starts, because
		// the intent carries only resource ids and the file name.
		Radio63080_PlaylistManager.setCurrentPlaylist(shell);

		Intent expandIntent = new Intent(MANAGER + "action.EXPAND", null, this, Radio63080_PlaylistManager.class);
		// The four station arrays and the file name go as extras. SAVE_AFTER_EXPANDING writes the
		// result to the same file that loadPlaylist reads.
		expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio63080_track_files);
		expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio63080_track_titles);
		expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio63080_track_descriptions);
		expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio63080_track_types);
		expandIntent.putExtra(EXTRA + "FILENAME", "Radio63080_playlist.json");
		expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner stays until a manager broadcast or onStop calls hideRefreshProgress.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(MANAGER + "action.SAVE", null, this, Radio63080_PlaylistManager.class);
		saveIntent.putExtra(EXTRA + "FILENAME", "Radio63080_playlist.json");
		// The playlist goes into the manager's static slot before the SAVE intent, which names
		// only the file.
		Radio63080_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
	}

	private void setupList() {
		// The first playlist creates the adapter; later ones are swapped into it, so the list view
		// keeps the same adapter.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio63080));
		} else {
			((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Returns true if the audio service holds this screen's playlist.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Updates the title, time and play/pause buttons from the service while it holds this
	 * playlist, and starts the time updater while playing.
	 */
	final void updateNowPlaying() {
		if (isPlayingPlaylist()) {
			// Any queued time update is dropped first so that at most one is pending. It is queued
			// again, one second ahead, only while the service is playing.
			timeView.removeCallbacks(timeUpdater);
			if (audioService.hasCurrentTrack()) {
				((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				// A position of -1 from the service is shown as 0:00.
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					timeView.postDelayed(timeUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// While playing, pause shows and play hides; otherwise the reverse.
			boolean showPause = audioService.isPlaying();
			findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
			findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	final void setTimeText(String text) {
		timeView.setText(text);
	}

	/**
	 * Hands this playlist to the service and asks it to play the given track.
	 */
	final void playTrack(int position) {
		// The index is stored even with no service bound, so a later play starts from it.
		playlist.setCurrentIndex(position);

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setResumeOnLoad(false);
			// The service supplies its own play action name; the track index goes as an extra.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev28487.app300367.extra.TRACK_INDEX", position);
			startService(playIntent);
			updateNowPlaying();
		}
	}

	/**
	 * True for any non-null url other than lastHtml. A null url is never new, so it gets
	 * title-only info.
	 */
	final boolean isNewTrackHtml(String text) {
		// lastHtml is volatile, so it is read once into a local and both checks see the same
		// value.
		String last = lastHtml;
		return (text != null) && (text.equals(last) == false);
	}

	/**
	 * Clears the request state and posts the stream's track info for display.
	 */
	final void postTrackInfo(AudioItem item, StreamMetadata info) {
		// Clearing both ends the request, so onDestroy has nothing left to cancel.
		infoTask = null;
		pendingTrackItem = null;
		// The dialog swap is posted to the handler made on the activity's thread.
		handler.post(new Radio63080TrackInfoRunnable(this, item, info));
	}

	/**
	 * Fills the track info fields from a station and its status page.
	 */
	final void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by identity; metadata that is null or that same
		// object gives title-only info.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = item.getTitle();
			// A non-empty song title goes below the station name after a blank line.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			// Any non-zero stream status counts as online. The text stacks five lines: status,
			// current and unique listeners, peak, maximum, then bitrate.
			trackInfoShoutcast = (metadata.getStreamStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners()) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.getBitrate());
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Stations have no artist, album or year, so those fields are emptied and showInfoRow
		// hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		controlStub.setLayoutResource(R.layout.radio_controls);
		// NO_ID keeps the inflated controls' own ids, which the findViewById calls below rely on.
		controlStub.setInflatedId(ViewStub.NO_ID);
		controlStub.inflate();
		timeView = (TextView) findViewById(R.id.time_current);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		// This screen has no previous, stop, next, shuffle or repeat.
		for (int id : new int[] { R.id.prev, R.id.stop, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
			findViewById(id).setVisibility(View.GONE);
		}

		registerForContextMenu(getListView());

		// While the manager is still loading, its broadcast delivers the playlist.
		if (Radio63080_PlaylistManager.isLoading(this) == false) {
			// 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
			loadPlaylist(1000L * 60L * 60L * 24L); // 24 hours
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + "broadcast.ERROR");
		// The default category is added to the manager filter only; the service filter matches on
		// action alone.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(playlistManagerReceiver, filter);
		// Only STATE_CHANGED and TRACK_CHANGED are received here; the time text is advanced by
		// timeUpdater instead.
		IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED");
		serviceFilter.addAction("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED");
		registerReceiver(audioServiceReceiver, serviceFilter);

		if ((serviceBound == false) && (bindPending == false)) {
			bindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev28487.app300367.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE starts the service if needed; the connection fills audioService
			// later.
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// No new save is started while the manager is already saving.
		if ((playlist != null) && (Radio63080_PlaylistManager.isSaving(this) == false)) {
			savePlaylist();
		}

		// bindPending covers a bind that has not connected yet, which still has to be unbound.
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		unregisterReceiver(playlistManagerReceiver);
		unregisterReceiver(audioServiceReceiver);
		// The time updater is removed so it stops reposting on a stopped screen.
		timeView.removeCallbacks(timeUpdater);
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch is cancelled with interruption allowed. The blink is also stopped, because its
		// main-thread handler would otherwise keep reposting.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		progressIndicator.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Refresh is this screen's only option.
		refreshMenuItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Play plays the playlist's current station, resuming it when paused; pause pauses it.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.play) {
			if (playlist != null) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (audioService != null) {
			// Only play and pause are registered for clicks, so any other view here is pause.
			startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The row position is used directly as the track index.
		playTrack(position);
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Only the list view is registered for a context menu, so menuInfo is an
		// AdapterContextMenuInfo.
		int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		if ((playlist != null) && playlist.isValidIndex(index)) {
			menu.setHeaderTitle(playlist.getItem(index).getTitle());
			// Group 6 marks the info item, and its item id carries the track index that
			// onContextItemSelected reads back.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (item.getGroupId() == 6) { // show track info page
			// Dialog 3's onPrepareDialog starts loading the info of pendingTrackItem.
			pendingTrackItem = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Dialog 2 is the track info page, dialog 3 the progress shown while it loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
			// dialog shows.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Radio63080ClickListener(this))
					.setOnCancelListener(new Radio63080CancelListener(this)).create();
		} else if (id == 3) {
			ProgressDialog loading = new ProgressDialog(this);
			loading.setMessage(getString(R.string.getting_track_info));
			loading.setIndeterminate(true);
			loading.setOnCancelListener(new Radio63080CancelTaskListener(this));
			return loading;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Until showingTrackInfo is set, dialog 2 is shown without being refilled.
		if ((id == 2) && showingTrackInfo) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
			showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription);
		} else if (id == 3) {
			AudioItem item = pendingTrackItem;

			// With no pending station, an error toast is posted and no fetch starts.
			if (item == null) {
				handler.post(new Radio63080ToastError(this));
			} else if (item.getType().isLiveStream()) {
				// A station whose status page failed last time gets title-only info at once.
				if (isNewTrackHtml(item.getUri())) {
					// The task is stored in infoTask before execute so onDestroy can cancel it.
					StreamMetadataTask task = new StreamMetadataTask(new Radio63080ItemListener(this, item));
					infoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					postTrackInfo(item, StreamMetadata.empty());
				}
			} else if (item.isAsset()) {
				MetadataTask task = new MetadataTask(new Radio63080TrackInfoCallback(this, item));
				infoTask = task;
				try {
					String name = item.getUri();
					// Assets are looked up under the playlist's folder when it has one: folder
					// "radio" and uri "a.mp3" give "radio/a.mp3".
					String folder = playlist.getFolder();
					if ((folder != null) && (folder.length() > 0)) {
						name = folder + "/" + name;
					}
					task.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
				} catch (IOException e) {
					infoTask = null;
					pendingTrackItem = null;
					handler.post(new Radio63080TrackInfoError(this, item));
				}
			} else {
				// Any other track has its info fetched from its uri.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio63080TrackInfoCallback(this, item));
				infoTask = task;
				task.execute(new String[] { item.getUri() });
			}
		}
	}

	/**
	 * Shows a track info row with its heading and line, or hides all three when the value is empty.
	 */
	private void showInfoRow(int headingId, int lineId, int textId, String value) {
		// A null or empty value hides the row. Heading, line and text always share one visibility.
		int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}
}
