package com.mivorio.dev28487.app300367;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that manages a playlist. Requests are queued and
 * handled one at a time on the service's worker thread.<br />  
 * <br />
 * Requests are made:
 * <ul>
 * <li>To load an existing playlist from a file into memory.</li>
 * <li>Save the playlist in memory into a file.</li>
 * <li>Expand the playlist in memory with tracks read from array resources.</li>
 * <li>Cancel any running load or expand work and stop the service.</li>
 * </ul>
 * <p>
 * Results are broadcast back to clients with the broadcast action
 * constants. Failed requests broadcast {@link #PLAYLIST_MANAGER_BROADCAST_ERROR}.
 * </p>
 */
public class Radio63085_PlaylistManager extends IntentService {

	// @formatter:off
	/**
	 *  Request to load playlist information from a saved 
	 *  file and into memory. Keys defined are: <br />
	 *  <ul>
	 *  	<li>{@link #PARAM_IN_FILENAME}: file name for the user's playlist,</li>
	 *  	<li>{@link #PARAM_IN_MAX_AGE_MSEC}: Maximum age of playlist information that should 
	 *  		be considered "fresh"</li>
	 *  </ul>
	 */ 
	// @formatter:on
	public static final String ACTION_PLAYLIST_MANAGER_SERVICE_LOAD = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.action.LOAD";

	// @formatter:off
	/**
	 * Request to write playlist information from memory to a 
	 * file. Keys defined are: <br />
	 *  <ul>
	 *  	<li>{@link #PARAM_IN_FILENAME}: file name for the user's playlist,</li>
	 *  </ul>
	 */
	// @formatter:on
	public static final String ACTION_PLAYLIST_MANAGER_SERVICE_SAVE = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.action.SAVE";

	// @formatter:off
	/**
	 * Expands the playlist in memory with tracks read from string array resources.
	 * Keys defined are: <br />
	 * 
	 *  <ul>
	 *  	<li>{@link #PARAM_IN_RES_FILES}: Resource identifier of the file name array,</li>
	 *  	<li>{@link #PARAM_IN_RES_TITLES}: Resource identifier of the title array,</li>
	 *  	<li>{@link #PARAM_IN_RES_DESCRIPTIONS}: Resource identifier of the description array,</li>
	 *  	<li>{@link #PARAM_IN_RES_TYPES}: Resource identifier of the type array,</li>
	 *  	<li>{@link #PARAM_IN_FILENAME}: file name to save the playlist to,</li>
	 *  	<li>{@link #PARAM_IN_SAVE_AFTER_EXPANDING}: true if playlist should be saved to a file after expanding it,</li>
	 *  </ul>
	 */
	// @formatter:on
	public static final String ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.action.EXPAND";

	// @formatter:off
	/** 
	 * Cancels the service and stops it from running. Any running store
	 * or expander is set to cancelled.
	 */
	// @formatter:on
	public static final String ACTION_PLAYLIST_MANAGER_SERVICE_CANCEL = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.action.CANCEL";

	/** Broadcast action: playlist loaded successfully */
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast action: playlist not loaded successfully */
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: playlist expanded successfully
	 */
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action: playlist saved successfully */
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast action: an error ocurred */
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager.broadcast.ERROR";

	/**
	 * Input parameter: Files array resource ID. 
	 * Use parameter PARAM_IN_RES_FILES with action {@link #ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND}
	 */
	public static final String PARAM_IN_RES_FILES = "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Input parameter: Titles array resource ID
	 * Use parameter PARAM_IN_RES_TITLES with action {@link #ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND} 
	 */
	public static final String PARAM_IN_RES_TITLES = "com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Input parameter: Descriptions array resource ID. 
	 * Use parameter PARAM_IN_RES_DESCRIPTIONS with action {@link #ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND}
	 */
	public static final String PARAM_IN_RES_DESCRIPTIONS = "com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Input parameter: Types array resource ID. 
	 * Use parameter PARAM_IN_RES_TYPES with action {@link #ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND}
	 */
	public static final String PARAM_IN_RES_TYPES = "com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** 
	 * Input parameter: Playlist's full path and filename. 
	 * Use parameter PARAM_IN_FILENAME with actions <ul>
	 * <li>{@link #ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND}</li>
	 * <li>{@link #ACTION_PLAYLIST_MANAGER_SERVICE_LOAD}</li>
	 * <li>{@link #ACTION_PLAYLIST_MANAGER_SERVICE_SAVE}</li>
	 * </ul>
	 */
	public static final String PARAM_IN_FILENAME = "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME";

	/**
	 * Playlist id. Sent with the {@link #PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED}
	 * and {@link #PLAYLIST_MANAGER_BROADCAST_ERROR} broadcasts.
	 */
	public static final String PARAM_OUT_PLAYLIST_ID = "com.mivorio.dev28487.app300367.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Input parameter: Maximum number of milliseconds an existing playlist is deemed as "fresh"
	 * information that doesn't require updating. Use parameter PARAM_IN_MAX_AGE_MSEC with 
	 * action {@link #ACTION_PLAYLIST_MANAGER_SERVICE_LOAD} 
	 */
	public static final String PARAM_IN_MAX_AGE_MSEC = "com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Default maximum age for a playlist in memory to be deemed as "fresh" */
	public static final long DEFAULT_MAX_AGE_MSEC = 1000 * 60 * 60 * 24; // 1 day

	/** 
	 * Input parameter: Determines whether a playlist should be saved to disk immediately after it has been expanded.
	 * Use parameter PARAM_IN_SAVE_AFTER_EXPANDING with action {@link #ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND} 
	 */
	public static final String PARAM_IN_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** 
	 * Output parameter: String value of the PlaylistStatus enumeration that describes the current 
	 * status of the Playlist in memory. Used parameter PARAM_OUT_STATUS with the following broadcast actions:
	 * <ul>
	 * <li>{@link #PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED}</li>
	 * <li>{@link #PLAYLIST_MANAGER_BROADCAST_ERROR}</li>
	 * </ul> 
	 */
	public static final String PARAM_OUT_STATUS = "com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS";

	
	/**
	 * Shared preference file holding the last status, so getStatus can read it from any context
	 * without a running service.
	 */
	private static final String PREF_NAMESPACE_FOR_THIS_APP = "com.mivorio.dev28487.app300367.Radio63085.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 * EXPAND and SAVE read it later.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistFileStore store;

	private volatile PlaylistBuilder expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL request and never cleared, so later LOAD and EXPAND requests on this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from disk into memory.
	 * @param filename Filename where the playlist is stored
	 * @param maxAgeInMillis Maximum age for the playlist to be deemed as "fresh", ie does not
	 * need to be updated.
	 * @return A {@link Playlist} instance or null if an error ocurred
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist loadedPlaylist = null;
		this.store = new PlaylistFileStore();
		if (this.store != null) {
			try {
				// The time is taken before reading, so the read's own duration is not counted in
				// the age.
				long millis = System.currentTimeMillis();
				this.store.read(this, filename);
				// A read that is cancelled or failed without throwing returns null. A failed one
				// sets ERROR_LOADING; a cancelled one leaves the status to the caller.
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					long age = millis - this.store.timestamp;
					// A maxAge of zero or less means any file is fresh. A negative age (file time
					// ahead of now) is stale. For example, with the default 86,400,000 ms, a file
					// written 90,000,000 ms ago is STALE, and the client then gets NOT_LOADED.
					boolean fresh = maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis); 
					if (!fresh) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only when fresh; a stale file yields null.
						loadedPlaylist = this.store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Retrieves current status of the data contained in the Playlist manager. 
	 * @return A value in the PlaylistStatus enumeration.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get from preferences the last recorded status
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAMESPACE_FOR_THIS_APP, Context.MODE_PRIVATE);  
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The default is never used, since contains() was checked first.
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text no longer names a
			// constant, for example after renaming one.
			status = PlaylistStatus.valueOf(statusStr);
		}		
		return status;		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to disk
	 * @param playlist The playlist to save
	 * @param filename File to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.store = new PlaylistFileStore(playlist);
			if (this.store == null) return;
			try {
				this.store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast save status 
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PARAM_IN_FILENAME, filename);
				sendBroadcast(intent);
				// Skips the error path below.
				return;			
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}		
		// There was an error...
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		// broadcastError sends the status field, so setStatus must run first.
		broadcastError(filename, null);
	}					

	/** Sets playlist status in local memory and into application preferences */ 
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = getSharedPreferences(PREF_NAMESPACE_FOR_THIS_APP, Context.MODE_PRIVATE);  
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				// commit() writes synchronously, so readers of getStatus see the new value as soon
				// as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error status 
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field at send time; callers set the status before calling this.
		intent.putExtra(PARAM_OUT_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PARAM_IN_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PARAM_OUT_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);		
	}
	
	public Radio63085_PlaylistManager() {
		// Names the worker thread.
		super("Radio63085_PlaylistManager");
	}

	/**
	 * Retrieves status stored in preferences.
 	 * @param context
	 * @return True if the status indicates that the playlist is 
	 * being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading because an expand may follow with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If the service is getting destroyed:
		
		// 1. Cancel any running store task only if the 
		// status isn't SAVING, so that saving can finish
		if (this.status != PlaylistStatus.SAVING && this.store != null) {
			if (this.store.isRunning() || this.store.isPending()) {
				this.store.state = TaskState.CANCELLED;
			}
		}
		
		// 2. If an expander object has been instantiated and it's running a task,
		// set it to cancelled
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();				
			}
		}
		// Called last; IntentService stops its worker looper here, and queued requests are not
		// handled.
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the service's worker thread.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER_SERVICE_LOAD.equals(action)) {
				// ------------------------------------------------------------------
				// Load an existing playlist
				// ------------------------------------------------------------------
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_IN_FILENAME);
				// Falls back to one day if the extra is absent.
				final long maxAge = intent.getLongExtra(PARAM_IN_MAX_AGE_MSEC, DEFAULT_MAX_AGE_MSEC);
				Playlist playlist = null;
				
				// A missing or empty filename gives ERROR_LOADING without touching the disk.
				boolean success = 
					filename != null && !"".equals(filename);								
				
				if (success) {
					playlist = loadPlaylist(filename, maxAge);

					// If nothing has been cancelled...
					if (!this.cancelled && 
						(this.store == null || !this.store.isCancelled()) &&
						(this.expander == null || !this.expander.isCancelled())) 
					{					
						if (playlist != null) {
							// Broadcast loading status 
							Intent loaded = new Intent();
							loaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a fresh, uncancelled load.
							setCurrentPlaylist(playlist);
							loaded.putExtra(PARAM_IN_FILENAME, filename);							
							sendBroadcast(loaded);
						}
						else {
							// Broadcast loading status and continue operations 
							Intent notLoaded = new Intent();
							notLoaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							notLoaded.putExtra(PARAM_OUT_STATUS, status.name());
							notLoaded.putExtra(PARAM_IN_FILENAME, filename);
							sendBroadcast(notLoaded);						
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_PLAYLIST_MANAGER_SERVICE_EXPAND.equals(action)) {
				// ------------------------------------------------------------------
				// Expand an in-memory playlist with new tracks
				// ------------------------------------------------------------------
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// Retrieve the user's playlist to expand and the
				// file names to add to it
				Playlist oldPlaylist = getCurrentPlaylist();							
				// Expanding needs a playlist already loaded. Without one, the error broadcast
				// carries no playlist id.
				boolean success = oldPlaylist != null;
				String playlistId = null;
				if (success) {
					playlistId = oldPlaylist.getId();
					// All four ids must be supplied; 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(PARAM_IN_RES_FILES, 0);
					final int titlesResId = intent.getIntExtra(PARAM_IN_RES_TITLES, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_IN_RES_DESCRIPTIONS, 0);
					final int typesResId = intent.getIntExtra(PARAM_IN_RES_TYPES, 0);
					String playlistFile = intent.getStringExtra(PARAM_IN_FILENAME);
					// True only when the extra asks for it and the filename is not empty.
					boolean alsoSave = !"".equals(playlistFile) &&
							(intent.getBooleanExtra(PARAM_IN_SAVE_AFTER_EXPANDING, false));

					// Rebuild the playlist if not cancelled
					if (this.cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError (null, oldPlaylist.getId());
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder gets the old id and name, so the expanded playlist keeps
							// the same id.
							this.expander = new PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());
							// A CANCEL that came before this builder existed still cancels it.
							if (this.cancelled) {
								this.expander.cancel();
							}
							if (this.expander != null) {
									
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);

								// Get the file list from this array and get all files added to the 
								// new playlist
								playlist = 
									expander
										.withTracks(oldPlaylist.getTracks()) 
										.setCurrentIndex(oldPlaylist.getCurrentIndex()) 
										.setRepeatMode(oldPlaylist.getRepeatMode()) 
										.setPlaylistMode(oldPlaylist.getPlaylistMode())
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					} 
									
					// Cancellation wins over a built result, so a playlist finished after a CANCEL
					// is discarded.
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} 
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast expanding status 
						Intent created = new Intent();
						created.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						created.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the new list.
						setCurrentPlaylist(playlist);
						created.putExtra(PARAM_OUT_PLAYLIST_ID, playlist.getId());
						sendBroadcast(created);

						// If playlist shall be saved, do so
						if (alsoSave) {
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and to SAVED or ERROR_SAVING.
							savePlaylist(playlist, playlistFile);
						}
					}
					else if (!this.cancelled) {
						this.status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					}
				} else {
					// A playlist hasn't been loaded...
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistId);
				}			
			}
			else if (ACTION_PLAYLIST_MANAGER_SERVICE_SAVE.equals(action)) {
				// ------------------------------------------------------------------
				// Save the playlist to disk
				// ------------------------------------------------------------------
				this.status = PlaylistStatus.SAVING;
				// savePlaylist sets SAVING again. Setting it here also covers the case where it
				// fails its argument check.
				setStatus(status);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(PARAM_IN_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_PLAYLIST_MANAGER_SERVICE_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}						
	}

	@Override			
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a CANCEL takes effect while the worker is
		// busy with an earlier request.
		boolean doCancel = intent != null && 
				ACTION_PLAYLIST_MANAGER_SERVICE_CANCEL.equals(intent.getAction());
		if (doCancel) {
			// Cancel any running store or expander
			this.cancelled = true;

			if (store != null) {
				// Set directly, since the store is cancelled through its state field.
				this.store.state = TaskState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop the service
			stopSelf();			
		}
		
		// Still queues every intent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
}
