/*
 * Runs a radio screen that lists playlist tracks, sends playback commands to a bound AudioService
 * as start-service intents, and mirrors the service's state in its buttons, title and time text.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved as a JSON file by Radio63085_PlaylistManager. That manager's results arrive as
 * broadcasts to PlaylistManagerReceiver and are pushed into the service by syncPlaylist. onStart
 * binds the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so broadcasts are handled only between the two. Track details use two dialogs:
 * dialog 3 starts a metadata task whose callback fills the trackInfo fields through postTrackInfo,
 * and dialog 2 then displays those fields.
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
 * Implements View.OnClickListener itself, so the play, pause and stop buttons wired in onCreate
 * all go to onClick, which branches on the view id.
 */
public class Radio63085 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Shared by every instance; onCreate asks it whether the action bar should show home-as-up for
	 * the "list" screen.
	 */
	private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();

	/**
	 * -1 marks the theme as not yet resolved; onCreate fills it once from ActionBarHelper, and the
	 * value is then reused for the action bar theme and the app name lookups.
	 */
	int themeId = -1;
	
	private static boolean firstLaunch = true;

	/**
	 * Inflated body of dialog 2, created in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState both check it for null because it does not exist until that dialog is
	 * first created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, written in onSaveInstanceState and read back
	 * in onCreate so the dialog can return to it.
	 */
	int trackInfoScrollY;
	/**
	 * Row values for the info dialog; setTrackInfo fills them, and a null or empty value hides
	 * that row's heading, line and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * The metadata lookup started for dialog 3; onDestroy cancels it and postTrackInfo clears it
	 * once a result is posted.
	 */
	DownloadTask downloadTask;
	/**
	 * Compared with a stream URI in differsFromLast, where a match skips a new lookup; volatile so
	 * a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBad7Html;

	/**
	 * When true, the next updateList may start track 0 on the service; onCreate resets it to false
	 * and updateList clears it after the check.
	 */
	boolean needsPlaylistSync;
	private Parcelable listState; // Used to save ListView state on
									// configuration changes, etc.
	private boolean retainingConfig;
	/**
	 * The action bar refresh item, held only while needRefreshAction is true; showProgress and
	 * hideProgress swap its action view between a spinner and nothing.
	 */
	private MenuItem refreshItem;
	/**
	 * startProgress records a spinner request made before refreshItem exists, so
	 * onCreateOptionsMenu can show the spinner once the menu is built; all three flags survive
	 * recreation through the saved instance state.
	 */
	private boolean startProgress, needRefreshAction, playlistExpandable;
	/**
	 * Added to a list position to get a playlist index; it keeps its default of 0 in this class,
	 * so row 3 maps to track 3.
	 */
	private int indexOffset;
	/**
	 * True while the track info dialog should be filled; onPrepareDialog only fills dialog 2 when
	 * it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Built with a callback that holds this activity; the Paused state starts it, and Stopped,
	 * Preparing and Playing stop it and show the time text again.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new Radio63085TimeBlinkCallback(this));
	TextView timeCurrent; // Current play time
	private TextView trackTitle; // Title of playing track if there is one
	private ImageView background; // Background
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created on first use by showToast and then reused, so each message replaces the text of the
	 * same Toast.
	 */
	private Toast toast = null;
	// Service binding
	private ServiceConnection audioConnection = new Radio63085AudioServiceConnection(this);
	/**
	 * serviceBound and serviceBinding together keep onStart from binding twice, and let onStop
	 * release a connection that is bound or still pending.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection cacheConnection = new Radio63085CacheServiceConnection(this);
	/**
	 * Null until the connection supplies it and again after onDestroy, so callers test it before
	 * use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered, between onStart
	 * and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * All three default to false; they gate both the context menu entries and the handling of
	 * those entries in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Display rotation read at the end of onCreate; it stays -1 if no default display is returned.
	 */
	private int rotation = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted through it run on that
	 * thread's queue.
	 */
	private final Handler handler = new Handler();

	// Seek bar
	SeekBar seekBar;
	
	private boolean shareEnabled = false;
	boolean loggingEnabled = false;
	
	// For song position
	Runnable positionRunnable = new Radio63085PositionUpdater(this);
	// For playlist
	Playlist playlist;
	/**
	 * Cancelled and cleared in onStop whenever it is set.
	 */
	private Radio63085TrackInfoTask trackInfoTask;
	boolean timeVisible;
	CacheManager cacheManager;
	/**
	 * The item whose details are being fetched; onSaveInstanceState stores it only when non-null,
	 * and onCreate treats a restored one as a pending lookup.
	 */
	AudioItem trackInfoItem;

	// The "Now Playing:" or "Playing:" message
	String statusText;
	
	/**
	 * Starts loading the saved playlist, accepting it up to the given age.
	 */
	private void loadPlaylist(long maxAgeMillis) {

			// The reply is expected as a PlaylistManager broadcast: PlaylistManagerReceiver
			// applies PLAYLIST_LOADED and answers PLAYLIST_NOT_LOADED by calling expandPlaylist.
			Intent intent = new Intent("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.action.LOAD", null,
					this, Radio63085_PlaylistManager.class);
			intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
					"Radio63085_playlist.json");
			intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAgeMillis);

		startService(intent);

	}

	/**
	 * @return the "playlistMode" property.
	 */
	final PlaylistMode getPlaylistMode() {
		// Falls back in order to this activity's playlist, then the bound service's playlist, and
		// finally SEQUENTIAL when neither exists.
		PlaylistMode playlistMode = null;

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because every findViewById call below depends on it.
		setContentView(R.layout.audio_list);
		
		// Inflate the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		// Swaps the stub for the radio controls; passing View.NO_ID lets the inflated root keep
		// its own id instead of taking one from the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView) controls.findViewById(R.id.track_title);
				
				if (title != null) {
					// A parse failure leaves the layout's own text color in place.
					try {
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default color
					}
				}
			}
		}
		
		// Each button is looked up only if it is not already held, and a button missing from the
		// layout is left without a listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		Analytics.init(this);
		
		// Resolved only on the first call; a themeId that is already set is kept.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar supportActionBar = getSupportActionBar();
		
		if (supportActionBar != null) {
			ActionBarHelper.setupActionBar(supportActionBar, false, homeAsUpPolicy.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, supportActionBar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		View frosting = findViewById(R.id.background_frosting);
		
		if (frosting != null) {
			// ARGB value with alpha 0x7F (127 of 255, about half opacity) over dark gray.
			frosting.setBackgroundColor(0x7F333333);
		}
		
		boolean trackInfoPending;
		
		// Restores the dialog and progress state, so an info dialog that was open or a lookup
		// still running before recreation makes trackInfoPending true.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// For example, a restored trackInfoItem makes this true even when showingTrackInfo was
			// false.
			trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			// Only non-null text is applied, so the title keeps its layout text when no status was
			// saved.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		needsPlaylistSync = false;
		
		// When the manager is not already loading, the playlist source is chosen now; otherwise
		// the running load reports back through PlaylistManagerReceiver.
		if (!Radio63085_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio63085_track_types,
					R.array.Radio63085_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; while the info dialog is shown or pending, 0 is passed
				// instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A fixed playlist is built straight from the four resource arrays and shown at
				// once, with no manager round trip.
				playlist = new PlaylistBuilder(this)
						.setId("Radio63085/radio_playlist_300367_28487_63085")
						.setResources(this, R.array.Radio63085_track_files,
								R.array.Radio63085_track_titles,
								R.array.Radio63085_track_descriptions,
								R.array.Radio63085_track_types)
						.setExpandMode(PlaylistExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateList(listView);
			}
		} else {
			// On a fresh start during a running load, the expandable and refresh flags are
			// recomputed because no saved state supplies them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio63085_track_types, R.array.Radio63085_track_files);
			}
			
			// showProgress may only record the request in startProgress, since the options menu,
			// and so refreshItem, may not exist yet.
			if (Radio63085_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		
		// The hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.attachContent(this, (LinearLayout) findViewById(R.id.contentLayout));
		AdHelper.attach(this);
		
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
	}

	@SuppressWarnings({ "deprecation" })
	protected Dialog onCreateDialog(int id) {
		// Uses the managed-dialog API: each id is created once here, and onPrepareDialog refreshes
		// it before every display.
		Dialog dialog;

		switch (id) {
			case 0 : {
				dialog = DialogHelper.createDialog(this);
				break;
			}

			case 2 : { // "Track info" dialog
				// Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
				// its rows and scroll view later.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
								new Radio63085TrackInfoOkListener(this))
						.setOnCancelListener(new Radio63085TrackInfoCancelListener(this))
						.create();
				break;
			}

			case 3 : { // "Getting information on selected track"
				// An indeterminate spinner shown while dialog 3's preparation starts the lookup;
				// cancelling it is handled by Radio63085TrackInfoProgressCancelListener.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				// Input parameters
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new Radio63085TrackInfoProgressCancelListener(this));

				break;
			}

			default : {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share provider gets an intent built from whatever is playing at menu creation; with
		// sharing off, the item is removed instead.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.applyMenuTheme(menuInflater, menu);
		
		// Store the "refresh" item
		if (needRefreshAction) {
			// Holding the item lets showProgress attach the spinner later, and a spinner requested
			// earlier through startProgress is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgress) {
				showProgress();
			}
		} else {
			// Without a refresh action, refreshItem stays null, so showProgress can only record a
			// request.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the activity is destroyed. We use it here to cancel a
	 * pending track info lookup and release the background image.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();
		
		// Any lookup still running is cancelled, and the field is cleared so later code cannot
		// reach it.
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
		
		// Dropping both drawables lets the background image be released along with the activity.
		if (background != null) {
			background.setImageDrawable(null);
			background.setBackgroundDrawable(null);
			background = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are skipped; with indexOffset at 0, tapping row 2 plays track 2.
		int trackIndex = position + indexOffset;
		
		if ((trackIndex >= 0)) {
			playTrack(trackIndex); // Make it play
			Analytics.trackEvent("Radio", "Play", "Radio63085");
		}

		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false fall through to ActionBarHelper and then to the
		// superclass.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is saved first, so updateList can scroll back to it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				
				Analytics.trackEvent("Radio", "Refresh", "Radio63085");
				Analytics.logEvent("Radio", "Refresh", null);
				break;
			}
			
			case R.id.stop: {
				// Copied to a local so that the null check and the intent below both see the same
				// service.
				AudioService svc = audioService;
				
				if (svc != null) {
					Intent intent = new Intent(svc.getStopAction(),
							null, this, svc.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			
			case R.id.share: {
				startActivity(buildShareIntent());
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				// A null description means menu changes show no toast, unlike the indicator clicks
				// in onClick.
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			
			case R.id.shuffle_mode_off: {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.repeat_mode_off: {
				// Repeat items need this activity's playlist; without one, the item falls through
				// to the helpers below.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.goto_current_track: {
				// Only a toast is shown; no track is scrolled to.
				Toast.makeText(this, R.string.no_current_track,
        				Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
			}
		}
		
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Called when the activity is paused. We use it here to store the list
	 * view position and playback state for later retrieval.
	 */
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) { // Show track info dialog
			// Each of the five sections below follows one rule: a non-empty value shows its
			// heading, line and text, and a null or empty value hides all three.
			if (showingTrackInfo && (trackInfoView != null)) {
			    TextView title, text;
			    View heading, line;
				
			    title = (TextView) trackInfoView.findViewById(R.id.title_text);
			    
			    if (title != null) {
			    	// An empty title falls back to the track_has_no_title string instead of hiding
			    	// the row.
			    	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
			    		title.setText(trackInfoTitle);
			    	} else {
			    		title.setText(getString(R.string.track_has_no_title));
			    	}
			    }
			    
				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// A bit of trickery to restore scroll position,
						// but you have to wait before you can scroll
						// otherwise it doesn't appear to work.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						// Only the description section posts the scroll restorer, so a track
						// without a description keeps the dialog's default scroll.
						if (sv != null) {
							sv.post(new Radio63085ScrollRestorer(this, sv));
						}
					}
				
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
			
		} else if (id == 3) { // "Getting information on selected track" dialog
			// Dialog 3 only shows a spinner, and this branch starts the lookup; results reach the
			// UI through postTrackInfo or through a runnable posted on the handler.
			final AudioItem item = trackInfoItem;
			
			if (item != null) {
				if (item.getType().isLiveStream()) { // It's a URL
					// If it's just repeating the same thing, save ourselves the trouble...
					if (differsFromLast(item.getUri())) {
						trackInfoItem = item;
						
						StreamMetadataTask task = new StreamMetadataTask(
								new Radio63085StreamMetadataCallback(this, item));
						
						// Stored so that onDestroy can cancel the task.
						downloadTask = task;
						task.execute(item.getUri());
						
					} else {
						postTrackInfo(item, StreamMetadata.empty());
					}
					
				} else { // It's probably a local file
					trackInfoItem = item;
					
					final Radio63085TrackMetadataCallback callback = new Radio63085TrackMetadataCallback(
							this, item);
					
					// A bundled asset is read through an AssetFileDescriptor, with the playlist
					// folder as a prefix, so folder "radio" and URI "a.mp3" open "radio/a.mp3".
					if (item.isAsset()) { // Bundled asset
						MetadataTask task = new MetadataTask(callback);
						downloadTask = task;
						
						// Get the asset file descriptor.
						try {
							String assetPath = item.getUri();
							String folder = playlist.getFolder();
							
			        		if (folder != null && !"".equals(folder)) {
			        			assetPath = folder + "/" + assetPath;
			        		}
			        		
			        		task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
			        		
						} catch (IOException ie) {
							// On a failed open, the lookup state is cleared before the error
							// runnable is posted, so a later save records no pending lookup.
							ie.printStackTrace();
							downloadTask = null;
							trackInfoItem = null;
							
				    		if (handler != null) {
				    			handler.post(new Radio63085TrackInfoErrorRunnable(
				    					this, item));
				    		}
						}
						
					} else {
						// Any other item that is not a live stream is looked up by its URI.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(
								callback);
						downloadTask = task;
						task.execute(item.getUri());
					}
				}
				
			} else { // Nothing to look up
	    		// With no item to look up, the no-info runnable is posted and the failure is
	    		// logged.
	    		if (handler != null) {
	    			handler.post(new Radio63085NoTrackInfoRunnable(
	    					this));
	    		}
	    		
	    		Analytics.logEvent("Radio", "Show Track Info",
	    				"Error (AudioItem null)");
			}
				
		} else if (id == 0) {
			DialogHelper.prepareDialog(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);
		
		// The cast holds because onCreate registers only the ListView for context menus.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;
		
		// Every entry uses the raw list position as its item id and a group id that names the
		// action; onContextItemSelected adds indexOffset back to find the track.
		int trackIndex = adapterInfo.position;
		trackIndex += indexOffset;
		
		// Make sure the index is in the range of the playlist
		if (playlist != null) {
			// An index outside the playlist gets no entries from this method.
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
				
					// Add the Track Info item if we have one
					menu.add(6, adapterInfo.position,
							0, R.string.audio_context_menu_track_info);
					
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone only on phones; notification and alarm everywhere
				if (ringtoneAllowed) {
					// Ringtone entries need both the flag and a device with a phone radio, as
					// isPhone decides.
					if (isPhone()) {
						menu.add(1, adapterInfo.position,
								0, R.string.audio_context_menu_ringtone);
					}
				}
				
				if (notificationAllowed) {
					menu.add(2, adapterInfo.position,
							0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmAllowed) {
					menu.add(3, adapterInfo.position,
							0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareAllowed) {
					menu.add(4, adapterInfo.position, 0,
							R.string.audio_context_menu_share);
				}

			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		
		// Entries built in onCreateContextMenu carry a list position, which is never -1, so an id
		// of -1 goes straight to the superclass.
		if (itemId != -1) {
			int trackIndex = indexOffset + itemId;
			
			// Each group checks its permission flag again, so an entry is ignored if its flag has
			// since turned false.
			switch (item.getGroupId()) {
				case 1: { // Set as ringtone
					if (ringtoneAllowed) {
						setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				
				case 2: { // Set as notification sound
					if (notificationAllowed) {
						setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				
				case 3: { // Set as alarm sound
					if (alarmAllowed) {
						setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				
				case 4: { // Share
					if (shareAllowed) {
						Intent shareIntent;
						
						// Share uses buildNowPlaying for the chosen row and falls back to the app
						// name when that text is empty; each failure shows its own toast.
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							
							if (trackItem != null) {
								String nowPlaying = buildNowPlaying(trackItem);
								
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ActionBarHelper.getAppName(this, themeId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
							
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				
				case 6: { // Track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						
						if (trackItem != null) {
							trackItem.getType().isLiveStream();
							// The item must be stored before showDialog(3), because
							// onPrepareDialog reads trackInfoItem to choose and start the lookup.
							trackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				}
				
				case 11: { // Download and play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						
						// Only downloadable items that are not live streams are cached; a bound
						// cache service is called directly, and otherwise an intent starts it with
						// AUTOPLAY true.
						if (trackItem != null && trackItem.isDownloadable()
								&& !trackItem.getType().isLiveStream()) {
							
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", trackItem.getUri());
								intent.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							Analytics.trackEvent("Radio", "Play", "Radio63085");
						}
					}
					break;
				}
				
				case 12: { // Download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						
						if (trackItem != null && trackItem.isDownloadable()
								&& !trackItem.getType().isLiveStream()) {
							
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.getUri(), false, false);
								// This break leaves the switch and skips the intent fallback
								// below.
								break;
							}
							
							Intent intent = new Intent("com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
				
				case 13: { // Cancel download
					// Cancelling needs the bound cache service, and there is no intent fallback
					// here.
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.getUri());
						}
					}
					break;
				}
				
				case 14: {
					// Groups 14 and 15 both play the row's track.
					playTrack(trackIndex);
					Analytics.trackEvent("Radio", "Play", "Radio63085");
					break;
				}
				
				case 15: {
					playTrack(trackIndex);
					Analytics.trackEvent("Radio", "Play", "Radio63085");
					break;
				}
				
				case 16: { // Pause
					// Pause and stop act only when this playlist is the service's and the row is
					// its current track; reset and setResumeOnLoad(false) run before the intent is
					// sent.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						
						audioService.reset();
						audioService.setResumeOnLoad(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				}
				
				case 17: { // Stop
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						
						audioService.reset();
						audioService.setResumeOnLoad(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				}
				
				case 18: {
					// Stores 0 for the row's URL in the cache service, first resetting and
					// unloading playback if the row is the playing track; the rows are redrawn
					// only when something changed.
					if (audioService != null && playlist != null) {
						boolean changed;
						
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							
							audioService.reset();
							audioService.setResumeOnLoad(false);
							audioService.unloadPlayback();
							
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUrlAt(trackIndex), 0);
							}
							
							changed = true;
							
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUrlAt(trackIndex), 0);
							changed = true;
							
						} else {
							changed = false;
						}
						
						if (changed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				
				case 19: { // Delete cached file
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						
						if (trackItem != null) {
							// Deletes directly through a bound cache service, or otherwise sends a
							// DELETE intent carrying the URI.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(trackItem.getUri());
								break;
							}
							
							Intent intent = new Intent("com.mivorio.dev28487.app300367.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", trackItem.getUri());
							startService(intent);
						}
					}
					break;
				}
				
				default: {
					// Unknown groups return early and never reach handled = true.
					return super.onContextItemSelected(item);
				}
			}
			
			handled = true;
			
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
		// does.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private Intent buildShareIntent() {
		// The text comes from the first source that applies: the service's current track, then the
		// playlist's current item, and finally the app name.
		String nowPlaying = "";
		AudioService radioService = audioService;
		
		if (radioService != null && radioService.hasCurrentTrack()) {
			String nowPlayingText = radioService.getNowPlayingText();
			
			// The no_track placeholder counts as no text, so it is never shared.
			if (nowPlayingText != null
					&& nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				
				// For example, service text "Jazz" becomes the listening_to string formatted with
				// "Jazz", and a shareable URI is then appended after a space.
				nowPlaying = getString(R.string.listening_to,
						nowPlayingText);
				
			}
			
			AudioItem trackItem = radioService.getCurrentItem();
			
			if (trackItem != null && trackItem.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				
				nowPlaying += trackItem.getUri();
			}

		} else if (playlist != null) {
			// -1 means no current track, which leaves the text empty and leads to the app-name
			// fallback; buildNowPlaying already applies the listening_to wrapper.
			if (playlist.getCurrentIndex() != -1) { // A current track is set
				AudioItem item = playlist.getCurrentItem();
				nowPlaying = buildNowPlaying(item);
			}
		}

		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to,
					ActionBarHelper.getAppName(this,
					themeId));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		
		return shareIntent;
	}

	/**
	 * This builds "title (artist, album, year)", leaving out the missing parts, then adds the URI
	 * if the item shows it. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". With no title, the URI is used instead. A non-empty result is wrapped in the
	 * "listening to" string; an empty one stays empty, so the caller falls back to the app name.
	 */
	private String buildNowPlaying(AudioItem item) {
		String nowPlaying = "";
		
		if (item != null) {
			nowPlaying = item.getTitle();
			
 			if (nowPlaying != null && nowPlaying.length() > 0) {
 				String nowPlayingArtist = item.getArtist();
 				String nowPlayingAlbum = item.getAlbum();
 				String nowPlayingYear = item.getYear();
 				boolean haveArtist = nowPlayingArtist != null
 						&& nowPlayingArtist.length() > 0;
 				boolean haveAlbum = nowPlayingAlbum != null
 						&& nowPlayingAlbum.length() > 0; 
 				boolean haveYear = nowPlayingYear != null
 						&& nowPlayingYear.length() > 0;
 				
 				// ", " goes only before album and year, so artist "A" and album "B" with no year
 				// add " (A, B)".
 				if (haveArtist || haveAlbum || haveYear) {
 					nowPlaying += " (";
 					
 					if (haveArtist) {
 						nowPlaying += nowPlayingArtist;
 						
 						if (haveAlbum) {
 							nowPlaying += ", " + nowPlayingAlbum;
 						}
 						
 						if (haveYear) {
 							nowPlaying += ", " + nowPlayingYear;
 						}
 						
 					} else if (haveAlbum) {
 						nowPlaying += nowPlayingAlbum;
 						
 						if (haveYear) {
 							nowPlaying += ", " + nowPlayingYear;
 						}
 						
 					} else if (haveYear) {
 						nowPlaying += nowPlayingYear;
 					}	
 					
 					nowPlaying += ")";
 				}
 				
 				// Append the item's URI if it should be shown
 				if (item.shouldShareUri()) {
 					if (nowPlaying.length() > 0) {
 						nowPlaying += " ";
 					}
 					
 					nowPlaying += item.getUri();
 				}
 				
 			} else {
 				// With no title, a non-empty URI becomes the text, without brackets or a second
 				// copy of the URI.
 				String statusText = item.getUri();
 				
 				if (statusText != null && statusText.length() > 0) {
 					nowPlaying = item.getUri();
 				} else {
 					nowPlaying = "";
 				}
			}
 		}
		
		return (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Pick up a playlist that was expanded or saved while we were away
		if (playlistExpandable) {
			// When the manager reports EXPANDED, expansion is requested again; when it reports
			// SAVED, the file is reloaded with a 24-hour age limit.
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Radio63085_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Only kept here; onResume applies it once and then clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Called when the activity is resumed. We use it here to restore the
	 * list view state.
	 */
	protected void onResume() {
		super.onResume();
		
		// Get list view "instance state" if we have it
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save ListView "instance state"
		listState = getListView().onSaveInstanceState();
		// The same state stays in listState, so a resume without recreation also applies it in
		// onResume.
		savedInstanceState.putParcelable("listState", listState);
		
		// Left out when null, so onCreate reads null and treats no lookup as pending.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The offset is read only while the dialog is shown; otherwise none is saved and onCreate
		// restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", 
						trackInfoScrollY);
			}
		}
			
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity is started. We use it here to bind the audio
	 * service and register the broadcast receivers.
	 */
	protected void onStart() {
		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);
		
		ActionBarHelper.applyTheme(getSupportActionBar(), themeId);
		
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		
		// Bind the audio service if it is not already
		if (serviceBound == false && serviceBinding == false) {
			// serviceBinding is set before bindService, so a second onStart does not bind again
			// while the first bind is still pending.
			serviceBinding = true;
			
			Intent intent = new Intent("com.mivorio.dev28487.app300367.audio.action.START",
					null, this, AudioService.class);
			
			intent.putExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE",
					 3);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create and register the audio service receiver (if needed)
    	if (audioServiceReceiver == null) {
    		IntentFilter intentFilter;
    		
    		// Create an intent filter
	        intentFilter = new IntentFilter("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
	        audioServiceReceiver = new AudioServiceReceiver(this);
	        
	        if (audioServiceReceiver != null) {
	        	// Register the broadcast receiver
	        	registerReceiver(audioServiceReceiver, intentFilter);
	        }
    	}
    	
    	if (ringtoneReceiver == null) {
    		IntentFilter ringtoneFilter;
    		
    		// Create an intent filter
	        ringtoneFilter = new IntentFilter("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.mivorio.dev28487.app300367.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
	        ringtoneReceiver = new SetRingtoneReceiver(this);
	        
	        if (ringtoneReceiver != null) {
	        	// Register the broadcast receiver
	        	registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
		}
    	
    	if (playlistReceiver == null) {
    		IntentFilter playlistFilter;
    		
    		// Create an intent filter
	        playlistFilter = new IntentFilter("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
	        playlistReceiver = new PlaylistManagerReceiver(this);
	        
	        if (playlistReceiver != null) {
	        	// Register the broadcast receiver
	        	registerReceiver(playlistReceiver, playlistFilter);
	        }
		}

		// Updates the buttons and time at once when the service is already bound; before
		// audioService is set, this call does nothing.
		refreshPlaybackUi();

		Analytics.startSession(this, "Radio");
	}

	/**
	 * Called when the Activity is no longer visible. At this point in the
	 * lifecycle, this activity might be paused/stopped/backgrounded, etc.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist when we leave
		if (playlistExpandable
				&& !Radio63085_PlaylistManager.isSaving(this)) {
			
			savePlaylist();
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		// Unbind the audio service if it is bound or still binding
		if (serviceBound == true || serviceBinding == true) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Release the receiver if we have it
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// No point holding on to these once the activity is stopped
		trackTitle = null;
		seekBar = null;
		
		// Removes any spinner and also drops a spinner request still waiting for the menu.
		hideProgress();
		
		ActivityLifecycleHelper.onStop(this);
		
		Analytics.endSession(this);
	}
	
	final void savePlaylist() {
    	Intent intent = new Intent(
    			"com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.action.SAVE", null,
				this, Radio63085_PlaylistManager.class);
    	
		intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
				"Radio63085_playlist.json");
		// The playlist goes to the manager through a static setter before the service starts,
		// because the intent carries only the file name.
		Radio63085_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when no service is bound, so the selection is already in place
			// when playback starts later.
			playlist.setCurrentIndex(index);
		}
		
		// If audio service is active, start playing the selected track
		if (getListAdapter().getItem(index) != null
				&& audioService != null) {
			
			// The service is pointed at this playlist, reset and told not to resume on load before
			// the play intent with the explicit index is sent.
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setResumeOnLoad(false);
			
			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			
			// Explicitly set the track index
			intent.putExtra(
					"com.mivorio.dev28487.app300367.extra.TRACK_INDEX",
					index);

			startService(intent);
			
			// Reset progress area
			trackTitle = null;
			
			// The play intent doubles as the bind intent; when already bound, the UI refreshes
			// now, and because trackTitle was just nulled the title is reset from the service
			// text.
			if (!serviceBound) { // Bind audio service
				serviceBinding = true;
				
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
				
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	private void setAsSound(int index, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a phone for ringtones; each failure shows its own toast.
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
	
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(type)),
										Toast.LENGTH_LONG).show();
						
					} else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						// The item, folder and type go to SetRingtoneService; its RINGTONE_SET and
						// ERROR broadcasts are the actions SetRingtoneReceiver filters for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getTypeName(int type) {
		String typeName;
		
		// Accepts only the three RingtoneManager types that the context menu uses, and throws
		// IllegalArgumentException for anything else.
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return typeName;
	}
	
	void setTimeText(String text) {
		// The view is looked up on first use and then kept; if the layout lacks it, the text is
		// dropped.
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	final void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the text is still saved and can
		// be applied again in onCreate.
		statusText = text;
		
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}
	
	/**
	 * @param playlistMode the playlistMode to set
	 */
	private void setPlaylistMode(PlaylistMode playlistMode,
			String description) {
		
		if (playlist != null) {
			// Applied to both this activity's playlist and the service's, which may be different
			// objects, and then stored by name.
			playlist.setPlaylistMode(playlistMode);
		}
		
		Playlist playlistToChange = null;
		
		if (audioService != null) {
			playlistToChange = audioService.getPlaylist();
		}
		
		if (playlistToChange != null) {
			playlistToChange.setPlaylistMode(playlistMode);
		}
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev28487.app300367.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				// name() stores the constant's name, so SHUFFLE is written as "SHUFFLE"; commit
				// writes the change synchronously.
				editor.putString("PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}
		
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode,
			String description) {
		
		// Applied to the service and to this playlist, then stored under REPEAT_MODE the same way
		// as the playlist mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev28487.app300367.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	void postTrackInfo(final AudioItem item, final StreamMetadata data) {
		// Clearing both before posting marks the lookup as finished, so a save now records no
		// pending lookup and onDestroy has nothing to cancel.
		downloadTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Radio63085TrackInfoRunnable(
					this, item, data));
		}
	}
	
	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata data) {
		// The empty instance is matched by reference, so any other metadata object, even one with
		// blank fields, is formatted.
		if (data != null && data != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			
			if (data.getSongTitle().length() > 0) {
				// For example, item title "Station" with song title "Song" gives "Station", two
				// line separators, then "Song".
				trackInfoTitle = item.getTitle() + newline + newline + data.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			
			// Five lines: online or offline (any non-zero status counts as online), current and
			// unique listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(data.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(data.getCurrentListeners()),
							Integer.valueOf(data.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(data.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(data.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(data.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		// These rows are always cleared, so the dialog hides artist, album and year for every item
		// filled in here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * @return <tt>true</tt> if the given URI has a file in the audio cache.
	 */
	boolean isCached(String uri) {
		// All three must hold: a bound cache service, a non-empty URI, and an existing file at the
		// path the service gives for it.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	boolean differsFromLast(String html) {
		// A null input never differs, so callers skip the lookup for it, while a null lastBad7Html
		// differs from any non-null input.
		boolean differs = html != null && !html.equals(lastBad7Html);
		return differs;
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * @return <tt>true</tt> if this playlist is the one loaded in the audio
	 *         service, <tt>false</tt> otherwise.
	 */
	final boolean isPlaylistActive() {
		// Acts as the gate for the audio receiver: its broadcasts are ignored unless this holds.
		return audioService != null &&
				playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Save the list position and playback state
	private void saveListPosition() {
		// The row index plus the pixel top of the first child let updateList restore a partly
		// scrolled row; an empty list saves top 0.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				// The player state is saved by enum name, together with the current index.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	private void syncPlaylist(Playlist newList) {
		// Does nothing without a bound service or a new list.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			
			if (oldList != null) {
				Playlist.ensureLoaded();
				
				// When the service already holds this activity's playlist, its index is left alone
				// and only the player state is copied.
				if (!oldList.isSameAs(playlist)) {
					// Only carry over the current track if the new list
					// is the same playlist as the old one
					if (!oldList.isSameAs(newList)) {
						// Returns before touching the service when the old and new lists are
						// different playlists, leaving the service's playback as it is.
						return;
					}
					
					// Starts from the old list's index; if that is -1 or no longer matches the
					// service's current item, the new list is searched by item and then by URI.
					int newIndex = oldList.getCurrentIndex();
					
					if (newIndex == -1 || !AudioItem.isSameItem(oldList.getItem(newIndex),
							audioService.getCurrentItem())) {
						// Attempt to find the index in the new playlist
						// based on the service's current item
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							newIndex = newList.indexOf(item);
							
							if (newIndex == -1) {
								newIndex = newList.indexOfUri(item.getUri());
							}
						} else {
							newIndex = -1;
						}
					}

					// An index that is still -1 or out of range leaves the new list's current
					// index unchanged.
					if (newList.isValidIndex(newIndex)) {
						newList.setCurrentIndex(newIndex);
					}
				}
				
				// The service's player state is copied onto the new list, and the service is then
				// switched to that list and reset.
				newList.setPlayerState(audioService.getPlayerState());
			}
			
			// Now update the service
			audioService.setPlaylist(newList);
			audioService.reset();
		}
	}
	
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		// Also clears startProgress, so a later menu build does not bring the spinner back.
		startProgress = false;
	}
	
	/**
	 * Refresh the playback portion of the UI.
	 */
	final void refreshPlaybackUi() {
		// Updates only when the service is bound and playing this playlist.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				// Set the text
				if (trackTitle == null) {
					// The title is filled only when trackTitle is null, as after onStop, after
					// playTrack, or on first use.
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				// Start the position handler
				int trackTime = audioService.getPosition();
				
				// A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
				if (trackTime != -1) {
					setTimeText(TimeFormatter.format(trackTime));
				} else {
					setTimeText("0:00");
				}
				
				// The position updater is posted once, a second later, only while playing and only
				// when the time view exists.
				if (audioService.isPlaying() && timeCurrent != null) {
					timeCurrent.postDelayed(
							positionRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			
			setPlayButtons(audioService.isPlaying());
		}
	}

	private void showProgress() {
		// With the refresh item present, the spinner appears now; otherwise startProgress defers
		// it to onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgress = false;
			
		} else {
			startProgress = true;
		}
	}
	
	/**
	 * Expands this activity's playlist if capable.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio63085_PlaylistManager.class);

		// A new playlist is handed to the manager through the static setter, with the resource ids
		// in the extras; the result arrives as PLAYLIST_EXPANDED.
		final Playlist playlist = new PlaylistBuilder(this)
				.setId("Radio63085/radio_playlist_300367_28487_63085").setExpandMode(PlaylistExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
		
		if (playlist != null) {
			Radio63085_PlaylistManager.setCurrentPlaylist(playlist);
			
			// Ready to start task, just have to add parameters
			intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio63085_track_files);
			intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio63085_track_titles);
			intent.putExtra(
					"com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio63085_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio63085_track_types);
			intent.putExtra(
					"com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
					"Radio63085_playlist.json");
			intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			
			// Start the service
			startService(intent);
			
			// Show progress icon if refresh action present
			showProgress();
			
		} else {
			// Show a message indicating that we've encountered an error
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// On failure the list is redrawn with the current playlist after the toast.
			updateList(getListView());
		}
	}

	private void updateList(ListView list) {
		if (list != null) {
			// Update the adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio63085));
			} else {
				PlaylistAdapter adapter =
					(PlaylistAdapter) getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if( prefs != null ) {
				// Restore position
		    	int index = prefs.getInt("listIndex", 0);
		    	int top = prefs.getInt("listTop", 0);

		    	// Set last position in list view
				getListView().setSelectionFromTop(index, top);
			}

			// Plays track 0 when the service is idle, or when it is stopped on a different
			// playlist; a stopped service on this playlist is left alone.
			if (needsPlaylistSync && playlist != null
					&& audioService != null) {
				
				boolean isLive
				= playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isIdle()
						|| (audioService.isStopped() && !isLive)) {
				
					playTrack(0);
				}

				needsPlaylistSync = false;
			}
		}
	}
	
	private void setPlayButtons(boolean playing) {
		// Pause shows only while playing and while this playlist is the service's; the play and
		// pause buttons always get opposite visibility.
		boolean showPause = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			// Hide the play button while playing
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			// Show the pause button only while playing
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
    public void onClick(View v) {
    	if (v != null) {
    		int id = v.getId();

    		if (id == R.id.play) { // Play
    			// Play always points the service at this playlist and resets it, then sends the
    			// current index, or 0 when there is no playlist.
    			AudioService svc = audioService;
    			
    			if (svc != null) {
    				svc.setPlaylist(playlist);
    				svc.reset();

    				Intent intent = new Intent(
    						svc.getPlayAction(), null,
    						this, svc.getClass());

    				intent.putExtra(
    						"com.mivorio.dev28487.app300367.extra.TRACK_INDEX",
    						playlist != null ? playlist.getCurrentIndex() : 0);

    				intent.putExtra(
    						"com.mivorio.dev28487.app300367.extra.PLAYER_TYPE",
    						3);
    				
    				startService(intent);
    				
    				Analytics.trackEvent("Radio", "Play", "Radio63085");
    			}
    			
    		} else if (id == R.id.pause) {
    			AudioService svc = audioService;
    			
    			if (svc != null) {
    				Intent intent = new Intent(
    						svc.getPauseAction(), null,
    						this, svc.getClass());

    				startService(intent);
    			}
    			
    		} else if (id == R.id.stop) {
				AudioService svc = audioService;
				
				if (svc != null) {
					Intent intent = new Intent(
							svc.getStopAction(), null,
							this, svc.getClass());
					
					startService(intent);
				}
				
			} else if (id == R.id.prev) { // Play previous track
				// With this playlist live, moving to the previous track is left to the service;
				// otherwise only the local current index moves and the list redraws.
				if (isPlaylistActive()) {
					AudioService svc = audioService;
					
					if (svc != null) {
						Intent intent = new Intent(
								svc.getPreviousAction(), null,
								this, svc.getClass());
						
						startService(intent);
					}

				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) { // Play next track
				// Mirrors the previous branch, with the local move marked as a MANUAL advance.
				if (isPlaylistActive()) {
					AudioService svc = audioService;
					
					if (svc != null) {
						Intent intent = new Intent(
								svc.getNextAction(), null,
								this, svc.getClass());
						
						startService(intent);
					}
					
				} else if (playlist != null) {
					playlist.moveToNext(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
				// reads as OFF and moves to ONE_TRACK.
				RepeatMode rptMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (rptMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			} 
		}
    }
    
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio63085 radio;
    	
    	public AudioCacheServiceReceiver() {
    		super();
    	}

    	public void onReceive(Context context, Intent intent) {
    	}
    }
    
    /**
     * Holds the activity strongly and is registered only between onStart and onStop.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	final Radio63085 radio;
    	
    	public AudioServiceReceiver(Radio63085 radio) {
    		super();
    		this.radio = radio;
    	}
    	
    	public void onReceive(Context context, Intent intent) {
    		Radio63085 radioRef = radio;
    		final String action = intent.getAction();

    		if (radioRef.isPlaylistActive()) {
    			if ("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED".equals(action)) {
    				// The STATE extra is parsed by constant name into PlayerState.
    				PlayerState state = PlayerState.valueOf(intent.getStringExtra(
    						"com.mivorio.dev28487.app300367.extra.STATE"));
    				
    				int type = intent.getIntExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 0);

    				switch (state) {
    					case Stopped: {
    						// Reset the seek bar and time
    						if (radioRef.seekBar == null) {
    							radioRef.seekBar = (SeekBar)
    							radioRef.findViewById(R.id.seekbar);
    						}

    						if (radioRef.seekBar != null) {
    							radioRef.seekBar.setProgress(0);
    						}

    						radioRef.setTimeText("0:00");

    						// Show "play" button
    						radioRef.setPlayButtons(false);

    						if (radioRef.progressIndicator != null
    								&& radioRef.timeCurrent != null) {
    						
    							radioRef.progressIndicator.stop();
    							radioRef.timeCurrent.setVisibility(View.VISIBLE);
    						}

    						// The title is cleared unless it is null or already shows the no_track
    						// text.
    						if (radioRef.statusText != null && !radioRef.statusText.equals(radioRef.getString(R.string.no_track))) {
    							radioRef.setTrackTitle("");
    						}
    						
    						break;
    					}
    					
    					case Preparing: {
    						// Update the song title
    						if (radioRef.audioService != null) {
    							// Preparing shows the service's text and the pause button at once
    							// and resets the seek bar and time to zero.
    							radioRef.setTrackTitle(
    									radioRef.audioService.getNowPlayingText());
    						}
    						
    						// Show "pause" button
    						radioRef.setPlayButtons(true);
    						
    						if (radioRef.progressIndicator != null
    								&& radioRef.timeCurrent != null) {
    						
    							radioRef.progressIndicator.stop();
    							radioRef.timeCurrent.setVisibility(View.VISIBLE);
    						}

    						if (radioRef.seekBar != null) {
    							radioRef.seekBar.setProgress(0);
    						}

    						// Set the time
    						radioRef.setTimeText("0:00");
    						break;
    					}
    					
    					case Playing: {
    						// refreshPlaybackUi also restarts the time updater and fills the title
    						// when needed.
    						radioRef.refreshPlaybackUi();

    						// Show "pause" button
    						radioRef.setPlayButtons(true);

    						// Show time
    						if (radioRef.progressIndicator != null
    								&& radioRef.timeCurrent != null) {
    						
    							radioRef.progressIndicator.stop();
    							radioRef.timeCurrent.setVisibility(View.VISIBLE);
    						}

    						break;
    					}
    					
    					case Paused: {
    						// Show "play" button
    						radioRef.setPlayButtons(false);

    						// Paused starts the indicator, and every other state handled here
    						// stops it.
    						if (radioRef.progressIndicator != null) {
    							radioRef.progressIndicator.start();
    						} 
    						
    						break;
    					}
    				}

    				// Update the user interface
    				BaseAdapter adapter = (BaseAdapter) radioRef.getListAdapter();

    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}

    			} else if ("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED".equals(action)) {
    				// Position updates move the seek bar only once it has been looked up; the time
    				// text is set either way.
    				if (radioRef.seekBar != null) {
    					int position = intent.getIntExtra("com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
    					radioRef.seekBar.setProgress(position);
    					radioRef.setTimeText(TimeFormatter.format(position));
    				} else {
    					int position = intent.getIntExtra("com.mivorio.dev28487.app300367.extra.SEEK_POSITION", 0);
    					radioRef.setTimeText(TimeFormatter.format(position));
    				}
    				
    			} else if ("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    				String text = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.NOW_PLAYING_TEXT");
    				
    				// Empty text becomes no_track; non-empty text is blanked while the service is
    				// stopped, unless the title already shows no_track.
    				if (text == null || text.length() == 0) {
    					text = radioRef.getString(R.string.no_track);
    				} else {
    					if (radioRef.audioService != null
    							&& radioRef.audioService.getPlayerState() == PlayerState.Stopped
    							&& radioRef.statusText != null
    							&& !radioRef.statusText.equals(radioRef.getString(R.string.no_track))) {
    						
    						text = "";
    					}
    				}
    				
    				radioRef.setTrackTitle(text);
    				
    			} else if ("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED".equals(action)) {

    			} else if ("com.mivorio.dev28487.app300367.broadcast.ERROR".equals(action)) {
    				String error = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE");

    				// A null error message leaves the title unchanged.
    				if (error != null) {
    					radioRef.setTrackTitle(error);
    				}
    			}
    		}
    	}
    }
    
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
    	final Radio63085 radio;
    	
    	public PlaylistManagerReceiver(Radio63085 radio) {
    		super();
    		this.radio = radio;
    	}
    	
    	/**
    	 * Unlike the audio receiver, this one acts whether or not the playlist is active.
    	 */
    	public void onReceive(Context context, Intent intent) {
    		Radio63085 radioRef = radio;
    		final String action = intent.getAction();

    		if ("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// isLive is measured against the old playlist before it is replaced, and is true
    			// when the service has no playlist or the same one.
    			boolean isLive = radioRef.audioService != null &&
    				(radioRef.audioService.getPlaylist() == null
    						|| radioRef.audioService.getPlaylist().isSameAs(radioRef.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                // Repeat resets to OFF on every load, and the mode is read before the replacement,
                // so it comes from the old playlist, the service or SEQUENTIAL.
                PlaylistMode mode = radioRef.getPlaylistMode();
                Playlist newPlaylist = Radio63085_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
        				radioRef.playlist = newPlaylist;
        				radioRef.playlist.setRepeatMode(repeatMode);
        				radioRef.playlist.setPlaylistMode(mode);
        				
        				// The order is sync the service, show the list, save, update a live
        				// service, then refresh the playback UI.
        				radioRef.syncPlaylist(radioRef.playlist);
        				
        				radioRef.updateList(radioRef.getListView());
        				
        				radioRef.savePlaylist();
        				
        				if (isLive) { // Update the service playlist
        					radioRef.audioService.setPlaylist(radioRef.playlist);
        					radioRef.audioService.reset();
        				}
        				
        				// Refresh playback user interface
        				radioRef.refreshPlaybackUi();
        				
        				// Fix progress UI
        				if (radioRef.audioService != null
        						&& radioRef.isPlaylistActive()
        						&& radioRef.audioService.getPlayerState() == PlayerState.Paused) {
        				
        					// A reload while the service is paused starts the indicator again, as
        					// the Paused broadcast would.
        					if (radioRef.progressIndicator != null) {
        						radioRef.progressIndicator.start();
        					}
        				}
        		}

    		} else if ("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// A playlist that could not be loaded is expanded from the resources instead.
    			radioRef.expandPlaylist();
    			
    		} else if ("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same steps as PLAYLIST_LOADED, except nothing is saved or refreshed here; the
    			// spinner is hidden whether or not a playlist arrived.
    			boolean isLive = radioRef.audioService != null &&
    					(radioRef.audioService.getPlaylist() == null
    							|| radioRef.audioService.getPlaylist().isSameAs(radioRef.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode mode = radioRef.getPlaylistMode();
	            Playlist newPlaylist = Radio63085_PlaylistManager.getCurrentPlaylist();
	            
	            if (newPlaylist != null) {
	    				radioRef.playlist = newPlaylist;
	    				radioRef.playlist.setRepeatMode(repeatMode);
	    				radioRef.playlist.setPlaylistMode(mode);
	    				
	    				radioRef.syncPlaylist(radioRef.playlist);
	    				
	    				radioRef.updateList(radioRef.getListView());
	    				
	    				if (isLive) { // Update the service playlist
	    					radioRef.audioService.setPlaylist(radioRef.playlist);
	    					radioRef.audioService.reset();
	    				}
	    		}
	            
	            radioRef.hideProgress();
	            
    		} else if ("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

    		} else if ("com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String status = intent.getStringExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS");
    			
    			if (status != null) {
    				// valueOf needs the extra to name a PlaylistStatus constant; only
    				// ERROR_EXPANDING is acted on, and it ends the spinner.
    				PlaylistStatus error = PlaylistStatus.valueOf(status);
    				
    				switch (error) {
    					case ERROR_EXPANDING: {
    						radioRef.hideProgress();
    		            	break;
    					}
    				}
    			}
    		}
    	}
    }
    
    public static class SetRingtoneReceiver extends BroadcastReceiver {
    	final Radio63085 radio;
    	
    	public SetRingtoneReceiver(Radio63085 radio) {
    		super();
    		this.radio = radio;
    	}
    	
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();

    		if ("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET".equals(action)) {

    		} else if ("com.mivorio.dev28487.app300367.SetRingtoneService.ERROR".equals(action)) {

    		}
    	}
    }

}
