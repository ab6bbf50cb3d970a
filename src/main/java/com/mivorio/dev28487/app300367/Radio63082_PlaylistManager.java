/*
 * Serves playlist load, expand and save requests sequentially on the IntentService worker thread,
 * while onStartCommand intercepts CANCEL on the main thread so it can reach a task in progress. A
 * static field holds the current playlist; LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so those two depend on an earlier successful LOAD or a setPlaylist call. Every step stores
 * its PlaylistStatus in a field and in a private preferences file, which the static getStatus and
 * is* helpers read. Results are announced by broadcasts that carry the filename, the playlist id
 * or the status name.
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

public class Radio63082_PlaylistManager extends IntentService {


	/**
	 * Static, so it survives the service stopping once its queue empties and is visible to the
	 * static accessors.
	 */
	private static	Playlist			playlist			= null;
	/**
	 * Volatile because the worker assigns these while onStartCommand and onDestroy read them on
	 * the main thread to cancel work.
	 */
	private volatile PlaylistFileStore	store;
	private volatile PlaylistBuilder	expander;
	/**
	 * Raised only by a CANCEL in onStartCommand; the worker checks it before and after each load
	 * or expand.
	 */
	private volatile boolean			cancelled			= false;
	/**
	 * Last status in memory, used by broadcastError and the NOT_LOADED broadcast; other components
	 * use the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;

	/**
	 * Named after this service class, so its persisted status is kept apart from other services.
	 */
	private static final String			PREFERENCES_FILE		= "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager";
	private static final String			PREFS_STATUS			= "STATUS";

	/**
	 * LOAD's default max age: 1000*60*60*24 = 86,400,000 ms, one day.
	 */
	private static final long			MILLISECS_PER_DAY	= 1000L * 60L * 60L * 24L;

	public static final String					ACTION_CANCEL		= "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.action.CANCEL";
	public static final String					ACTION_SAVE			= "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.action.SAVE";
	public static final String					ACTION_LOAD			= "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.action.LOAD";
	public static final String					ACTION_EXPAND		= "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.action.EXPAND";

	/**
	 * Unlike the action and broadcast names, these extra keys carry no per-service segment.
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


	static final String				BROADCAST_ERROR				    = "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.broadcast.ERROR";
	public static final String					BROADCAST_PLAYLIST_LOADED		 = "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String					BROADCAST_PLAYLIST_NOT_LOADED	 = "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String				BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String				BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev28487.app300367.Radio63082.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


	public Radio63082_PlaylistManager() {
		super("Radio63082_PlaylistManager");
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

		// Returned non-null only when the file was read and is young enough; status tells the
		// caller what happened.
		Playlist playlist = null;

		this.store = new PlaylistFileStore();
		if (this.store != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now		  	= System.currentTimeMillis();
				this.store.read(this, filename);
				// A cancelled or failed read returns null. A failed one sets ERROR_LOADING; a
				// cancelled one leaves the status as the caller set it.
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					long storeAge = now - this.store.timestamp;
					// Example: with the default of 86,400,000 ms, a file stamped two days ago has
					// storeAge 172,800,000 and is STALE. A maxAgeMillis of 0 or less accepts any
					// age, and a timestamp ahead of now gives a negative age, which counts as
					// STALE.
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
	 * Reads the preferences rather than the field, so any component can call it without a service
	 * instance. It returns UNKNOWN when nothing is stored yet; otherwise the stored text is an
	 * enum name written by setStatus.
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
	 * Seeds the playlist that EXPAND and SAVE work on.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio63082_PlaylistManager.playlist = playlist;
	}

	/**
	 * Save a playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from write all end in
		// ERROR_SAVING and an error broadcast.
		boolean hasSaved	= false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.store = new PlaylistFileStore(playlist);
			if (this.store != null) {
				try {
					this.store.write(this, filename);
					// Reached only if write returned normally, so an exception skips it and falls
					// to the error path.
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
	 * commit is synchronous, so the stored status is current before any broadcast that follows.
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
	 * Includes the current status name so receivers know which step failed; the filename and id
	 * are attached only when non-null.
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
	 * All three checks read the persisted status, so they still answer after the service has
	 * stopped.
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
		// An ongoing save is allowed to finish; any other pending or running file task is flagged
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = TaskState.CANCELLED;
				}
			}
		}
		// The builder is cancelled regardless of status.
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
				// Set before validating the filename, so observers see the request started even
				// when it fails immediately.
				setStatus(PlaylistStatus.LOADING);
				final String	filename		= intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means one day; 0 or a negative value disables the age check.
				final long		maxAgeMillis	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				Playlist		playlist		= null;

				// Make sure a filename is provided
				if (filename != null && !"".equals(filename)) {
					playlist					= loadPlaylist(filename, maxAgeMillis);
					// Evaluated after loadPlaylist returns, so a CANCEL during the read overrides
					// the status it recorded.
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
								// Assigned before sending so receivers calling getPlaylist get the
								// loaded playlist.
								Radio63082_PlaylistManager.playlist = playlist;
								loadIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadIntent);
							}
						} else {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: NOT_FOUND, STALE or
							// ERROR_LOADING.
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadIntent);
						}
					}
				} else {
					// A null or empty filename fails without creating a file store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Uses the static playlist as it stands when this intent is handled.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist	sourcePlaylist			= Radio63082_PlaylistManager.playlist;
				if (sourcePlaylist != null) {
					final String	originalPlaylistId		= sourcePlaylist.getId();
					// Each id must refer to a string-array resource; a missing extra defaults to
					// 0, which getStringArray rejects with Resources.NotFoundException.
					final int 		filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int 		titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int 		descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int 		trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String	filename				= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one passes here, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean	saveAfterExpanding		= (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist			playlist			= null;

					// A CANCEL seen before the build starts skips it altogether.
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
								// Copies the source's tracks, mode, index and repeat setting, then
								// appends tracks built from the four resource arrays.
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

					// The builder's cancel flag takes precedence, so a CANCEL during the build
					// wins over a returned playlist.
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
							// Assigned before the broadcast, as in LOAD.
							Radio63082_PlaylistManager.playlist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(expandedIntent);
						}

						// Happens after EXPANDED is sent, so receivers see EXPANDED first, then
						// SAVED or an error naming the file.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// No source playlist means no id, so the error broadcast carries neither
					// optional extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist repeats SAVING and itself deals with a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio63082_PlaylistManager.playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread for each incoming intent, ahead of the worker queue, so a CANCEL
	 * can flag the store and builder that are running now. super still queues the CANCEL intent,
	 * and onHandleIntent ignores it.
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
