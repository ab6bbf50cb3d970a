/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. A LOAD reads a file through PlaylistFileStore, rejects it
 * if too old, and publishes the result in the static currentPlaylist; an EXPAND copies that
 * playlist into a PlaylistBuilder, appends tracks from four string-array resources and replaces
 * it; a SAVE writes it back. Every state change goes through setStatus, which also persists the
 * status in SharedPreferences so the static status queries work without a service instance. A
 * CANCEL is acted on in onStartCommand on the main thread, reaching the running job through
 * volatile fields.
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

public class Radio63384_PlaylistManager extends IntentService
{
	/**
	 * Hand-off point between jobs and callers: LOAD and EXPAND store their result here, EXPAND and
	 * SAVE read it, and receivers of the loaded or expanded broadcasts fetch it through
	 * getCurrentPlaylist because those intents carry no playlist.
	 */
	private static Playlist currentPlaylist = null;
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app300367.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Used when a LOAD intent has no max-age extra; a value of zero or less passed in that extra
	 * turns the age check off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLIS = 86400000; // 24 hours
	public static final String PREFERENCES = "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFileStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND paths; nothing in this
	 * class clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	public Radio63384_PlaylistManager()
	{
		super("Radio63384_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads fileName into a new store and returns null on cancel, failure, missing file or stale
	 * data, otherwise converts the store to a Playlist and marks it FRESH; each null path except a
	 * plain cancel sets the status that explains it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;

		playlistStore = new PlaylistFileStore();

		if (playlistStore == null)
			return null;

		try
		{
			// Taken before the read so the age is measured from when loading began.
			long currentMillis = System.currentTimeMillis();
			playlistStore.read(this, fileName);
			if (playlistStore.isCancelled() || playlistStore.isFailed())
			{
				if (playlistStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Example: with the default limit of 86400000 ms, a file stamped 90000000 ms before
			// now is over the limit and STALE; a timestamp later than now gives a negative age,
			// which is also STALE.
			long playlistAge = currentMillis - playlistStore.timestamp;
			if (maxAgeMillis > 0l)
			{
				if (playlistAge < 0l || playlistAge > maxAgeMillis)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			result = playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Lets any Context in the app ask for the status without the service; returns UNKNOWN when
	 * nothing was stored yet, and Enum.valueOf throws IllegalArgumentException if the stored text
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS))
			result = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Checks before touching disk: a null playlist or a null or empty name ends in ERROR_SAVING
	 * and an error broadcast with nothing written; a successful write sets SAVED and broadcasts
	 * the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		if (fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new PlaylistFileStore(playlist);
		if (playlistStore == null)
		{
			return;
		}

		try
		{
			playlistStore.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}

	/**
	 * Updates the field and writes the same name with commit, which writes synchronously, so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the failure status first; file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The store is left alone while SAVING so a write in progress can finish during teardown;
		// otherwise only a pending or running task is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null)
		{
			if (playlistStore.isPending() || playlistStore.isRunning())
				playlistStore.state = TaskState.CANCELLED;
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first so status queries report LOADING for the whole job, including the
				// early exit for a missing file name.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Any cancel signal, whether the instance flag, the store's own state or a
				// cancelled expander, makes the outcome CANCELLED_LOADING even if a playlist was
				// read.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver calling getCurrentPlaylist
							// already sees it; the status stays FRESH as set by loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// A store that failed sets ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so the whole expansion works on one object even if the static
				// field is replaced meanwhile.
				final Playlist currentPlaylist = Radio63384_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = currentPlaylist.getId();

				// All four array ids are expected; the default 0 names no resource, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name gives true here, leaving the choice to the boolean extra, and
				// savePlaylist then rejects the null name; an empty name always gives false.
				final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.getId());
				}
				else
				{
					if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder goes into the field before the work so a CANCEL arriving
							// in onStartCommand can reach it.
							playlistExpander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
							// A CANCEL that came before this builder existed still cancels it.
							if (cancelled)
								playlistExpander.cancel();
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Starts from the current tracks, index and playlist and repeat
								// modes, then appends one track per entry of the four parallel
								// arrays.
								playlist = playlistExpander.withTracks(currentPlaylist.getTracks()).setCurrentIndex(currentPlaylist.getCurrentIndex()).
										setPlaylistMode(currentPlaylist.getPlaylistMode()).setRepeatMode(currentPlaylist.getRepeatMode()).
										addTracks(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
				}

				// Outcome order: a cancelled builder wins, then a null result without cancel is an
				// error, and only an uncancelled non-null result becomes EXPANDED.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist == null && !cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio63384_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						sendBroadcast(broadcastIntent);
					}

					// Runs after the expanded playlist became current and was broadcast, so the
					// new playlist is what gets written.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, fileName);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again after its checks, or ERROR_SAVING when there is
				// no current playlist or no file name.
				setStatus(PlaylistStatus.SAVING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing special required currently.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a job that
		// onHandleIntent is still working on.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Handle cancel request immediately
				// (rather than queueing it in the IntentService methods).
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = TaskState.CANCELLED;
				}

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The CANCEL intent is still queued; when it reaches onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
