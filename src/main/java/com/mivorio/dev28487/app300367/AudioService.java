/*
 * Owns one PlayerController and drives it from start commands and from the prepared, completion
 * and error callbacks. Playing an item resets the player, sets its data source and calls
 * prepareAsync. onPrepared then seeks to resumePosition if asked and starts playback. setState is
 * the one place the state changes: it updates the playlist and broadcasts STATE_CHANGED.
 * positionReporter sends the position each second only while Playing.
 */
package com.mivorio.dev28487.app300367;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the items of the playlist it is handed through a PlayerController. The screens bind it
 * (action audio.action.START), hand it their playlist, and send it the play, pause, stop,
 * previous and next actions; it reports through the broadcast.* intents their receivers handle.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String PREFIX = "com.mivorio.dev28487.app300367.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	/** How often POSITION_CHANGED is sent while playing. */
	private static final long POSITION_INTERVAL = 1000;

	private final ServiceBinder binder = new ServiceBinder(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself only while state is Playing, so pausing or stopping ends the chain after at
	 * most one more run. Callers remove it before posting so that two chains never run.
	 */
	private final Runnable positionReporter = new Runnable() {
		public void run() {
			if (state == PlayerState.Playing) {
				sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
						.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition()));
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	private PlayerController player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	/** Echoed in STATE_CHANGED; the screens send 3 with the bind and play intents. */
	private int playerType;
	/**
	 * Off until setResumeOnLoad turns it on; while off, every load starts at 0 ms.
	 */
	private boolean resumeOnLoad;
	/** Where the current track was paused or stopped; used by the next load when resumeOnLoad. */
	private int resumePosition;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new PlayerController();
		player.preparedListener = this;
		player.completionListener = this;
		player.errorListener = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind intent without the extra keeps the previous playerType.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is handled like an unknown action and does nothing. START_NOT_STICKY keeps
		// the system from restarting the service after it is killed.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (playlist != null) {
				// Without TRACK_INDEX the playlist's current index is played again; while no
				// playlist has been handed over, PLAY is ignored.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				// The position is taken right after pausing, so a later load of the same item can
				// resume there.
				resumePosition = player.getCurrentPosition();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// After the move, playCurrentOrStop plays the new current item, or stops if the
				// move left no valid index.
				playlist.moveToPrevious();
				playCurrentOrStop();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.moveToNext(TrackAdvanceReason.MANUAL);
				playCurrentOrStop();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionReporter);
		player.release();
		super.onDestroy();
	}

	/**
	 * Plays the playlist's item at index: resumes it when it is the paused current item,
	 * otherwise loads it from the start.
	 */
	private void play(int index) {
		// An invalid index returns without changing state or broadcasting anything.
		if (!playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// Items are compared by reference, not by URI. Resuming a paused item skips reset and
		// prepare, so TRACK_CHANGED is not sent.
		if (state == PlayerState.Paused && item == currentItem) {
			startPlayer();
			return;
		}
		// Loading the same item again keeps resumePosition, so with resumeOnLoad a stopped track
		// starts where it was stopped; a different item starts at 0.
		boolean sameItem = (item == currentItem);
		currentItem = item;
		nowPlayingText = item.getTitle();
		sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		if (!sameItem) {
			resumePosition = 0;
		}
		// The reporter is removed before reset so it cannot read the position of a player being
		// reset.
		handler.removeCallbacks(positionReporter);
		player.reset();
		try {
			if (item.isAsset()) {
				// Bundled items are assets, under the playlist's folder when it has one.
				String folder = playlist.getFolder();
				// Example: folder radio and URI intro.mp3 open the asset radio/intro.mp3; a null
				// or empty folder opens the URI as given.
				String name = (folder != null && folder.length() > 0) ? folder + "/" + item.getUri() : item.getUri();
				AssetFileDescriptor afd = getAssets().openFd(name);
				player.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor may be closed once setDataSource returns, because the player no
				// longer needs it.
				afd.close();
				player.sourceType = DataSourceType.FILE_DESCRIPTOR;
				player.setState(MediaPlayerState.INITIALIZED);
			} else {
				player.setDataSource(item.getUri());
			}
			setState(PlayerState.Preparing);
			player.setState(MediaPlayerState.PREPARING);
			// Preparation runs asynchronously: playback begins in onPrepared, and a failure during
			// preparation arrives through onError.
			player.mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// currentItem is already the failing item here, so the error message names its title.
			failed(e.getMessage());
		}
	}

	/** Plays the playlist's current item; stops when it has none (moved past its end). */
	private void playCurrentOrStop() {
		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	private void startPlayer() {
		player.mediaPlayer.start();
		if (player.streaming) {
			player.segmentStartTime = System.currentTimeMillis();
		}
		player.setState(MediaPlayerState.STARTED);
		setState(PlayerState.Playing);
		handler.removeCallbacks(positionReporter);
		handler.post(positionReporter);
	}

	private void stop() {
		handler.removeCallbacks(positionReporter);
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			// The position is read before reset, since a reset player no longer has one. Stopping
			// a player that is already stopped keeps the earlier resumePosition.
			resumePosition = player.getCurrentPosition();
		}
		player.reset();
		setState(PlayerState.Stopped);
	}

	private void failed(String message) {
		stop();
		// The message is the audio_error text with the item's title, followed by the cause in
		// parentheses when there is one, for example "(MediaPlayer error <what>, <extra>)".
		sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
				getString(R.string.audio_error, currentItem.getTitle())
						+ (message != null ? " (" + message + ")" : "")));
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist is kept in step with every change before the broadcast goes out; with
			// no playlist, only the broadcast is sent.
			playlist.setPlayerState(newState);
		}
		sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	public void onPrepared(MediaPlayer mp) {
		// A saved position of 0 skips the seek, so new items start without one.
		if (resumeOnLoad && resumePosition > 0) {
			player.seekTo(resumePosition);
		}
		startPlayer();
	}

	/** A finished track is followed as the playlist's repeat and shuffle modes say. */
	public void onCompletion(MediaPlayer mp) {
		// Clearing first means a repeat of the same item starts from the beginning, even though
		// play keeps resumePosition for the same item.
		resumePosition = 0;
		playlist.moveToNext(TrackAdvanceReason.COMPLETED);
		playCurrentOrStop();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Forgets where the current track was paused or stopped. */
	public void reset() {
		resumePosition = 0;
	}

	/** Whether the next load of the paused or stopped track goes on where it left off. */
	public void setResumeOnLoad(boolean resumeOnLoad) {
		this.resumeOnLoad = resumeOnLoad;
	}

	/** Stops playback and lets go of the current track. */
	public void unloadPlayback() {
		stop();
		// Clearing currentItem makes isIdle true and makes the next play of any item load it from
		// 0 rather than resume.
		currentItem = null;
		nowPlayingText = "";
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The playing or paused track's position in ms, or -1 when there is none. */
	public int getPosition() {
		// Preparing also gives -1, since the player has no position yet.
		return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/** Stopped with no track: nothing was played yet, or playback was unloaded. */
	public boolean isIdle() {
		return state == PlayerState.Stopped && currentItem == null;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStreaming() {
		return player.isRemoteSource();
	}
}
