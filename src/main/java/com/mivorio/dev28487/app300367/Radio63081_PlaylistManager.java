/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. CANCEL intents are caught earlier, in onStartCommand on the main thread, so they can
 * flag work that is already running. The current playlist lives in a static field: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it, so those two need an earlier successful LOAD or a
 * setPlaylist call. Each step records its PlaylistStatus both in a field and in a private
 * preferences file, which the static getStatus and is* checks read. Results go out as broadcasts
 * carrying the filename, the playlist id or the status name.
 */
package com.mivorio.dev28487.app300367;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63081_PlaylistManager extends IntentService {


	/**
	 * Shared by every instance and by the static accessors, so it outlives the service, which
	 * IntentService stops once its queue is empty.
	 */
	private static	Playlist			playlist			= null;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running task.
	 */
	private volatile PlaylistFileStore	store;
	private volatile PlaylistBuilder	expander;
	/**
	 * Raised by a CANCEL in onStartCommand and checked by the worker before and after each load or
	 * expand.
	 */
	private volatile boolean			cancelled			= false;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it,
	 * while other components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;

	/**
	 * Named after this service class, so each such service keeps its own persisted status.
	 */
	private static final String			PREFERENCES_FILE		= "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager";
	private static final String			PREFS_STATUS			= "STATUS";

	/**
	 * Default max age for LOAD: 1000*60*60*24 = 86,400,000 ms, one day.
	 */
	private static final long			MILLISECS_PER_DAY	= 1000L * 60L * 60L * 24L;

	public static final String					ACTION_CANCEL		= "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.action.CANCEL";
	public static final String					ACTION_SAVE			= "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.action.SAVE";
	public static final String					ACTION_LOAD			= "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.action.LOAD";
	public static final String					ACTION_EXPAND		= "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.action.EXPAND";

	/**
	 * Extra keys carry no per-service segment, unlike the action and broadcast names.
	 */
	public static final String					EXTRA_FILENAME						= "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME";
	public static final String					EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String					EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String					EXTRA_STATUS						= "com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS";
	public static final String					EXTRA_PLAYLIST_ID					= "com.mivorio.dev28487.app300367.PlaylistManager.extra.PLAYLIST_ID";
	public static final String					EXTRA_FILES_RES_ID					= "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID";
	public static final String					EXTRA_TITLES_RES_ID					= "com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID";
	public static final String					EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String					EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	static final String				BROADCAST_ERROR				    = "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.broadcast.ERROR";
	public static final String					BROADCAST_PLAYLIST_LOADED		 = "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String					BROADCAST_PLAYLIST_NOT_LOADED	 = "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String				BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String				BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev28487.app300367.Radio63081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


	public Radio63081_PlaylistManager() {
		super("Radio63081_PlaylistManager");
	}

	/**
	 * Null until a LOAD or EXPAND succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Load the playlist from the file store
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Stays null unless the file was read and is young enough; the outcome is left in status
		// for the caller to report.
		Playlist playlist = null;

		this.store = new PlaylistFileStore();
		if (this.store != null) {
			try {
				// The clock is read before the read, so time spent reading the file does not add
				// to its age.
				long now		  	= System.currentTimeMillis();
				this.store.read(this, filename);
				// A cancelled or failed read returns null. A failed one sets ERROR_LOADING; a
				// cancelled one leaves the status as the caller set it.
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					long storeAge = now - this.store.timestamp;
					// With the default 86,400,000 ms, a file stamped two days ago gives storeAge
					// 172,800,000 and is STALE. A maxAgeMillis of 0 or less accepts any age, and a
					// timestamp later than now gives a negative age, which counts as STALE.
					if (maxAgeMillis <= 0L || (storeAge >= 0L && storeAge <= maxAgeMillis)) {
						playlist	= this.store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any component without a
	 * service instance. It returns UNKNOWN if nothing is stored yet; otherwise the text is an enum
	 * name written by setStatus, which valueOf maps back to the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus		status		= PlaylistStatus.UNKNOWN;

		SharedPreferences	prefs		= cw.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusStr		= prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status					= PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE read.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio63081_PlaylistManager.playlist = playlist;
	}

	/**
	 * Save a playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Any path that does not finish a write ends in ERROR_SAVING plus an error broadcast: a
		// null playlist, a null or empty filename, or an IOException.
		boolean hasSaved	= false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.store = new PlaylistFileStore(playlist);
			if (this.store != null) {
				try {
					this.store.write(this, filename);
					// Set only after write returns, so a throwing write falls through to the error
					// path below.
					hasSaved		= true;
					setStatus(PlaylistStatus.SAVED);
					Intent		saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!hasSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the persisted status matches before any broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status							= status;

		SharedPreferences	prefs			= getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent		errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}

	/**
	 * These checks read the persisted value, so they reflect the last step recorded even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running file task is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = TaskState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * IntentService method
	 * Handle an intent passed to the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check, so observers see that the request started even
				// if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String	filename		= intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means one day; an explicit 0 or a negative value turns the age
				// check off.
				final long		maxAgeMillis	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				Playlist		playlist		= null;

				// Make sure a filename is provided
				if (filename != null && !"".equals(filename)) {
					playlist					= loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a CANCEL that marked the store or set the
					// flag overrides whatever status loadPlaylist recorded.
					if (cancelled || (store!=null && store.isCancelled()) || (expander!=null && expander.isCancelled())) {
						// Load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Load finished; the playlist is null if it was missing, stale or unreadable
						if (playlist != null) {
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers calling getPlaylist
								// see the new playlist.
								Radio63081_PlaylistManager.playlist = playlist;
								loadIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadIntent);
							}
						} else {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Gives receivers the reason: NOT_FOUND, STALE or ERROR_LOADING.
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadIntent);
						}
					}
				} else {
					// A null or empty filename fails at once without creating a file store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on whatever playlist the static field holds at this moment.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist	sourcePlaylist			= Radio63081_PlaylistManager.playlist;
				if (sourcePlaylist != null) {
					final String	originalPlaylistId		= sourcePlaylist.getId();
					// Each id must name a string-array resource; a missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int 		filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int 		titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int 		descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int 		trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String	filename				= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one passes this test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean	saveAfterExpanding		= (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist			playlist			= null;

					// A CANCEL already seen skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
					} else if (sourcePlaylist != null) {
						Resources resources			= getResources();
						if (resources != null) {
							expander				= new PlaylistBuilder( sourcePlaylist.getId(),  sourcePlaylist.getName());
							// A CANCEL that came before this builder existed still cancels it.
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null) {
								final String[] files			= resources.getStringArray(filesResId);
								final String[] titles			= resources.getStringArray(titlesResId);
								final String[] descriptions		= resources.getStringArray(descriptionsResId);
								final String[] trackTypes		= resources.getStringArray(trackTypesResId);
								// Starts from the source playlist's tracks and play settings and
								// appends the tracks from the four resource arrays.
								playlist			= expander
										.withTracks( sourcePlaylist.getTracks())
										.setPlaylistMode( sourcePlaylist.getPlaylistMode())
										.setCurrentIndex( sourcePlaylist.getCurrentIndex())
										.setRepeatMode( sourcePlaylist.getRepeatMode())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The builder's cancel flag is checked first, so a CANCEL during the build
					// wins even if build returned a playlist.
					if ( (expander!=null && expander.isCancelled())) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						// Expansion was successful
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in LOAD.
							Radio63081_PlaylistManager.playlist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(expandedIntent);
						}

						// Runs after EXPANDED is broadcast, so receivers get EXPANDED first and
						// then SAVED or an error with the filename.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// Without a source playlist there is no id to report, so both optional error
					// extras are left out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio63081_PlaylistManager.playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
	 * so a CANCEL can reach the store and builder that are running now. super still queues the
	 * CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
