/*
 * Shows a radio playlist as a list with play, pause and stop controls, per-row context menu
 * actions and a track info dialog. Playback runs in AudioService, which is bound in onStart and
 * unbound in onStop; the activity reaches it through the audioService field and sends it commands
 * as intents. A fixed playlist is built straight from four resource arrays. An expandable one is
 * requested from Radio63383_PlaylistManager through LOAD, EXPAND and SAVE intents, and the
 * manager's broadcast actions are among those the receivers registered in onStart listen for. List
 * scroll position and shuffle and repeat modes go to SharedPreferences, and dialog, title and
 * refresh state go to the instance Bundle. Track info works in steps: a context menu choice stores
 * trackInfoItem and shows a progress dialog, onPrepareDialog starts an asynchronous metadata task,
 * and showTrackInfo posts the result to the main thread.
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
 * The activity is its own click listener, and onClick tells views apart only by id, so any view
 * that is given this listener and has one of the handled ids is served by the same dispatch.
 */
public class Radio63383 extends SherlockListActivity implements
        View.OnClickListener {
    /** Playlist filename */
    private static final String PLAYLIST_FILE_NAME = "Radio63383_playlist.json";
    /**
     * Used as the playlist id in both PlaylistBuilder calls, the fixed build in onCreate and the
     * expandable build in expandPlaylist, so both kinds of playlist carry the same id.
     */
    private static final String PLAYLIST_URL = "Radio63383/radio_playlist_300367_28487_63383";
    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms. onCreate and onRestart pass it as the maximum
     * age to loadPlaylist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean defaultEnabled = true;

    /**
     * Static, so it is shared by every instance. onCreate asks it whether the action bar home
     * button should act as Up on the "list" screen.
     */
    private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();

    /**
     * Ids of the managed dialogs built in onCreateDialog. Showing DIALOG_GETTING_TRACK_INFO_ID is
     * what starts a metadata fetch, because onPrepareDialog starts the task for that id.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Passed to the ShareActionProvider as the file name for its history of chosen share targets.
     */
    private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
    /**
     * Used as the action label in both analytics calls made when Refresh is chosen.
     */
    private static final String REFRESH_LABEL = "Refresh";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. A key must match on
     * both sides, or the value comes back as null, false or 0 after recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Holds trackInfoItem as a Parcelable. It is written only while a fetch has been requested and
     * no result has arrived yet.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastHtml, the value that differsFromLast compares against. It is saved and
     * restored like the other keys.
     */
    private static final String PREF_LAST_BAD7_HTML = "LastBad7Html";
    /** whether the track info dialog is being shown */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Each receiver field is created and registered in onStart only while it is null, and onStop
     * unregisters it and sets it back to null, so at most one of each is registered at any time.
     */
    private Radio63383PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this task, if it is set, and then clears the field.
     */
    private Radio63383TrackInfoTask trackInfoTask;

    /** Root view in the track info dialog */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog is up, and onCreate reads it back, defaulting to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. setTrackInfo fills them, onPrepareDialog renders them and
     * hides any section whose text is null or empty, and the Bundle carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info was requested from the context menu. onPrepareDialog reads it to start the
     * fetch; showTrackInfo, or a failure to open the asset, clears it again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that onDestroy can cancel it. It is cleared when a result
     * is delivered or when the asset cannot be opened.
     */
    DownloadTask loadTask;

    /** last value checked by differsFromLast() */
    volatile String lastHtml;

    /** True if the playlist can be expanded */
    private boolean playlistExpandable;

    /**
     * onCreate resets it to false. When it is true, updateListAdapter starts track 0 once both the
     * playlist and the service exist, and then clears it.
     */
    boolean pendingSync;
    /**
     * Set to true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Parcelable containing the ListView's selection state that was saved in
     * onSaveInstanceState(). We need to hold this until the list data is ready
     * and then restore it.
     */
    private Parcelable listState;

    /** The menu item with the Refresh action view */
    private MenuItem refreshMenuItem;

    /** true when a refresh has been requested but hasn't been started yet */
    private boolean refreshInProgress;

    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item. onCreate sets it from whether
     * the playlist is expandable, and it survives recreation through the Bundle.
     */
    private boolean needRefreshAction;

    /** true if the track info dialog is being shown */
    boolean showingTrackInfo;

    /**
     * Added to ListView positions in onListItemClick and in both context menu callbacks to turn a
     * row position into a playlist index.
     */
    private int listOffset;
    /**
     * May be null. The expandable path in onCreate does not assign it, which is why nearly every
     * method checks it before use.
     */
    Playlist playlist;
    CacheManager cacheManager;
    /**
     * Looked up lazily with findViewById and then cached. onStop clears seekBar, so it is looked
     * up again after the next start.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * Also works as a flag: playTrack and onStop set it to null, and updatePlaybackUi then
     * rewrites the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title passed to setTrackTitle. It is saved in the Bundle and shown again in onCreate,
     * even when the view was missing at the time it was set.
     */
    String statusText;
    /**
     * Null until the connection supplies the service, and set back to null in onDestroy. The
     * methods that use it check it first, either directly or through isPlayingPlaylist.
     */
    AudioService audioService;
    private Radio63383AudioServiceReceiver audioServiceReceiver;
    /**
     * While audioCacheService is null, the context menu download and delete actions send intents
     * to AudioCacheService instead of calling the service directly.
     */
    boolean cacheBound;
    AudioCacheService audioCacheService;
    private Radio63383SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means the theme has not been read yet. onCreate fills it from ActionBarHelper.getThemeId.
     */
    int themeIndex = -1;
    /**
     * Replaced in onStart by the mode read from PodcastPreferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /** Reference to reusable Toast */
    private Toast toast = null;
    /**
     * Together with bindPending, this keeps onStart and playTrack from binding twice. onStop
     * unbinds when either flag is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification and alarm context menu entries and their
     * handlers. Their initial values enable sharing only.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of attaching a
     * ShareActionProvider to it.
     */
    private boolean showShareAction = false;
    boolean timeVisible = false;
    /**
     * An activity is constructed on the main thread, so runnables posted to this Handler run
     * there, whichever thread posts them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Connection objects given to bindService. The same audioConnection instance must be passed to
     * unbindService in onStop.
     */
    private ServiceConnection audioConnection = new Radio63383AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio63383CacheServiceConnection(this);
    /**
     * Controls the time display while progress is shown. startProgressIndicator and
     * stopProgressIndicator wrap it.
     */
    ProgressIndicator progressController = new ProgressIndicator(new Radio63383TimeBlinkCallback(this));
    /**
     * updatePlaybackUi posts it on the time view with a one second delay while the service is
     * playing.
     */
    Runnable positionUpdater = new Radio63383PositionUpdater(this);

    /**
     * Create the text that describes an audio track ("listening to" message,
     * sharing message, etc.).
     *
     * @param albumTrack
     *                the track, or null
     * @return the "listening to" text for the track
     */
    private String buildNowPlayingText(AudioItem albumTrack) {
        // Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
        // 1999)". Only album "Live" gives "Song (Live)". An empty title uses the URI instead, and
        // with no URI either the result is "".
        String s;

        if (albumTrack != null) {
            s = albumTrack.getTitle();
            // Album, artist and year are read only when there is a title; a track without a title
            // is described by its URI alone.
            if (s != null && s.length() > 0) {
                // track title has one or more other fields --> append
                // in parentheses
                final String album = albumTrack.getAlbum();
                final String artist = albumTrack.getArtist();
                final String year = albumTrack.getYear();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null
                                          && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Commas go only between fields that are present, so the text inside the
                    // parentheses never starts or ends with ", ".
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // If the track allows sharing its URI, the URI follows after one space, e.g. "Song
                // (Band) " followed by the URI.
                if (albumTrack.shouldShareUri()) {
                    // append the track's URI
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += albumTrack.getUri();
                }
            }
            else {
                // track has no title --> use its URI
                final String uri = albumTrack.getUri();
                if (uri != null && uri.length() > 0) {
                    s = albumTrack.getUri();
                }
                else {
                    s = "";
                }
            }
        }
        else {
            s = "";
        }
        // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
        return (s.length() == 0) ? "" : getString(R.string.listening_to, s);
    }

    /**
     * Set a ringtone
     *
     * @param position
     *                playlist position of selected audio track
     * @param ringtoneType
     *                state passed as Intent extra (i.e. RingtoneManager.
     *                TYPE_RINGTONE)
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in this order: external storage is mounted, a playlist exists, the index is
        // valid and an item is found, the item is not a live stream, and for TYPE_RINGTONE the
        // device has telephony. The first failing check shows a long toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            AudioItem audio = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audio = playlist.getItem(position);
                }
                if (audio != null) {
                    if (audio.getType().isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony()
                             && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the ringtone type travel as extras to
                        // SetRingtoneService. ringtoneReceiver is registered in onStart for that
                        // service's RINGTONE_SET and ERROR actions.
                        Intent setIntent = new Intent(this,
                                SetRingtoneService.class);
                        setIntent
                                .putExtra(
                                    "com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_ITEM",
                                    audio);
                        setIntent.putExtra(
                            "com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        setIntent.putExtra(
                            "com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(setIntent);
                    }
                }
                else {
                    // unexpected -- couldn't get the selected AudioItem
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            // no external storage --> inform user
            Toast.makeText(this,
                           getString(
                               R.string.unable_to_set_no_external_storage,
                               ringtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load an existing playlist, if it's not too old.
     *
     * @param maxAgeMillis
     *                maximum age in milliseconds, or 0 to load it regardless
     *                of age
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Sends a LOAD request naming the JSON file and the age limit to
        // Radio63383_PlaylistManager and returns at once. The manager's PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED actions are in playlistReceiver's filter.
        Intent loadIntent = new Intent(
                "com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.action.LOAD",
                null, this, Radio63383_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
                            PLAYLIST_FILE_NAME);
        loadIntent.putExtra(
            "com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /** Update the ListView's adapter */
    void updateListAdapter(ListView listView) {
        // A null ListView makes the whole method do nothing, including the pendingSync check.
        if (listView != null) {
            // adapter doesn't exist --> create it
            if (getListAdapter() == null) {
                // The adapter is created only once. Later calls just hand it the current playlist
                // reference, so the rows follow a playlist object that has been replaced.
                setListAdapter(new PlaylistAdapter(
                    this, playlist,
                    R.layout.audio_list_row_radio63383));
            }

            // update adapter in case this method runs more than once
            // and playlist object's reference has changed
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore previous scroll position if it's saved
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Restores the row and pixel offset stored by savePlaybackState. With nothing stored,
            // both default to 0, which is the top of the list.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Starts track 0 when the service is idle, or when it is stopped on a different
            // playlist (&& binds before ||). pendingSync is cleared only when playlist and service
            // are both present, so otherwise a later call tries again.
            if (pendingSync && playlist != null && audioService != null) {
                final boolean samePlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isIdle()
                    || audioService.isStopped() && !samePlaylist) {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Show information about this track (artist, album, etc.).
     *
     * @param audio
     *                the track
     * @param metadata
     *                the metadata or null if something went wrong
     */
    void showTrackInfo(AudioItem audio, StreamMetadata metadata) {
        // Clearing loadTask and trackInfoItem marks the fetch as finished, so onDestroy has
        // nothing to cancel and onSaveInstanceState stops saving a pending request. The dialog
        // work is then posted through uiHandler so it runs on the main thread whatever thread
        // calls this.
        loadTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Radio63383ShowTrackInfoRunnable(this, audio, metadata));
        }
    }

    /** Store the track info to be shown in the track info dialog */
    void setTrackInfo(AudioItem audio, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by reference, so only that shared instance or null
        // takes the plain branch with the bare title and no stream text.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: track "Station A" with song title "Tune" gives "Station A", a blank
                // line, then "Tune". An empty song title leaves just the track title.
                trackInfoTitle = audio.getTitle() + lineSeparator + lineSeparator
                                 + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = audio.getTitle();
            }
            // Builds five lines separated by the platform line separator: online or offline (any
            // non-zero stream status counts as online), current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = audio.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on both branches, so onPrepareDialog hides those
        // three sections for every track shown through here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audio.getDescription();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setShuffleMode(PlaylistMode shuffleMode,
                                String toastMessage) {
        // Both the activity's playlist and the service's playlist get the mode, because the two
        // may be different objects.
        if (playlist != null) {
            playlist.setPlaylistMode(shuffleMode);
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().setPlaylistMode(shuffleMode);
        }

        // use SharedPreferences to save shuffle state
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev28487.app300367.AudioActivity",
            Context.MODE_PRIVATE);
        // The mode is stored by enum name under PLAYLIST_MODE in the AudioActivity preferences
        // file. commit writes it synchronously before the toast is shown.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                                             shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu callers pass null and stay silent; only onClick supplies toast text.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Follows the same pattern as setShuffleMode, but the service gets the mode directly
        // rather than through its playlist, and it is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // use SharedPreferences to save repeat mode
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev28487.app300367.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when playing is true and the
     * service holds this playlist, so while another playlist plays, play still shows here.
     */
    void updatePlayPauseButtons(boolean playing) {
        // if this is the currently selected track then hide play button
        // and show pause otherwise show play button and hide pause
        final boolean showPause = playing && isPlayingPlaylist();

        // Each button is looked up once and cached. A button missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** @return true if the track at this URI is in the audio cache */
    boolean isTrackCached(String uri) {
        // True only when the cache service is connected, the URI is non-empty and a file exists at
        // the path the service maps the URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
               && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Check for a new last-loaded HTML
     *
     * @param html
     *                new HTML to check
     * @return true if html is non-null and doesn't exactly equal
     *         lastHtml
     */
    boolean differsFromLast(String html) {
        // Examples: null gives false; "a" against a null lastHtml gives true; "a" against "a"
        // gives false, which lets onPrepareDialog skip a repeated stream lookup.
        boolean different = html != null
                            && !html.equals(lastHtml);
        return different;
    }

    /**
     * Needs the list adapter to be set, because it asks the adapter for the item at the given
     * index. The playlist's current index is moved first, even when no service is connected.
     */
    void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        if (getListAdapter().getItem(track) != null
            && audioService != null) {
            // The service is given this playlist, reset and told not to resume on load before the
            // play intent carries the requested index.
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setResumeOnLoad(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
            startIntent.putExtra("com.mivorio.dev28487.app300367.extra.TRACK_INDEX", track);
            startService(startIntent);

            // Clearing the cached title view makes updatePlaybackUi write the new now-playing text
            // on its next run.
            trackTitleView = null;
            // When not yet bound, it binds with the same intent and marks the bind as pending. The
            // controls are refreshed here only when already bound.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /** Make the service use the given playlist, keeping its current track */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a connected service and a new playlist; otherwise it does nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureLoaded();
                // If the service already holds the activity's playlist, index mapping is skipped.
                // If it holds a playlist matching neither the activity's nor the new one, the
                // method returns and the service keeps its playlist.
                if (!audioPlaylist.isSameAs(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if the item there is still the one playing.
                    // Otherwise the playing item is looked up in newPlaylist, first by object and
                    // then by URI. Example: index 3 now holds another item and the playing track
                    // is at 5 in newPlaylist, so 5 becomes current.
                    int i = audioPlaylist.getCurrentIndex();
                    if (i == -1
                        || !AudioItem.isSameItem(audioPlaylist.getItem(i),
                                             audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            i = newPlaylist.indexOf(currentTrack);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        }
                        else {
                            i = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The service's player state is copied onto newPlaylist before the service adopts
                // that playlist and is reset.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }

    /** Show a message in the reusable Toast */
    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the text shown instead of adding another
        // toast. Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        String name;
        // Accepts only the three RingtoneManager types. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    void setTimeText(String text) {
        // The time view is looked up once. Without it, the text is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Set the playlist's track title and store it.
     */
    final void setTrackTitle(String s) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can keep the
        // title and onCreate can show it again.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Gives the manager a new expandable playlist and asks it to fill that playlist from the four
     * resource arrays and then save it to the JSON file. On success, only the refresh spinner
     * changes here.
     */
    final void expandPlaylist() {
        // send an intent telling the service to expand the playlist
        Intent expandIntent = new Intent(
                "com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio63383_PlaylistManager.class);
        // Shuffle mode carries over through getShuffleMode, while repeat mode starts at OFF for
        // the new playlist.
        Playlist expandable = new PlaylistBuilder(this)
                .setId(PLAYLIST_URL)
                .setExpandMode(PlaylistExpandMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();
        if (expandable != null) {
            // set the Playlist object reference
            Radio63383_PlaylistManager.setCurrentPlaylist(expandable);
            // The playlist object reaches the manager through its static setter, not through the
            // intent, so it is set before startService.
            expandIntent.putExtra(
                "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio63383_track_files);
            expandIntent.putExtra(
                "com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio63383_track_titles);
            expandIntent.putExtra(
                "com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio63383_track_descriptions);
            expandIntent.putExtra(
                "com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio63383_track_types);
            // save to playlist file as well as internal memory
            expandIntent.putExtra(
                "com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
            expandIntent.putExtra(
                "com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(expandIntent);
            // The spinner stays up until hideRefreshProgress runs, which onStop does.
            showRefreshProgress();
        }
        else {
            // If the builder returns null, the current playlist stays and the adapter is refreshed
            // with it.
            Toast
                    .makeText(this, R.string.unable_to_expand_playlist,
                              Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final PlaylistMode getShuffleMode() {
        // Sources are tried in order: this playlist, then the service, then SEQUENTIAL when
        // neither exists.
        PlaylistMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            }
            else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        // save first visible row of list and offset in pixels of same
        int listIndex = getListView().getFirstVisiblePosition();
        View listItem = getListView().getChildAt(0);
        int listTop = (listItem == null) ? 0 : listItem.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                prefsEditor.putInt("listTop", listTop);
                // Player state, stored by enum name, and the current index are written only when a
                // playlist exists.
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist
                            .getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist
                            .getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // Compares playlists with isSameAs only; it is true even when the service is paused or
        // stopped on this playlist.
        final boolean playing = audioService != null
                                && playlist != null
                                && playlist.isSameAs(audioService
                                        .getPlaylist());
        return playing;
    }

    void stopProgressIndicator() {
        // Does nothing until the time view has been looked up. After stopping, it makes the time
        // view visible.
        if (progressController != null && timeCurrentView != null) {
            progressController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false,
        // which blocks TYPE_RINGTONE in setRingtone and drops the ringtone context menu entry.
        return telephonyManager == null
               || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Intent createShareIntent() {
        // set default share text
        String s = "";
        // The service's now-playing text is used unless it is empty or equals the no_track string.
        // The URI is then appended if the current item allows it, so the text can end up as the
        // URI alone.
        if (audioService != null && audioService.hasCurrentTrack()) {
            final String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                && !nowPlaying.equals(getString(R.string.no_track))) {
                s = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audio = audioService.getCurrentItem();
            if (audio != null && audio.shouldShareUri()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += audio.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a current service track, the playlist's current item is described with
            // buildNowPlayingText instead.
            s = buildNowPlayingText(playlist.getCurrentItem());
        }
        // Empty text falls back to "listening to" plus the app name, so every share intent carries
        // text.
        String text = s.length() == 0
                ? getString(R.string.listening_to,
                            ActionBarHelper.getAppName(this, themeIndex))
                : s;
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return intent;
    }

    /** Show the Refresh progress indicator */
    private void showRefreshProgress() {
        // If the options menu does not exist yet, refreshInProgress holds the request.
        // onCreateOptionsMenu calls this again, and the flag is cleared once the action view is
        // set.
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            // Refresh action isn't ready yet -- set flag so it'll be
            // shown when ready
            refreshInProgress = true;
        }
    }

    /** Reset the seek bar and the time display */
    void resetPlaybackPosition() {
        // Moves the seek bar to 0 and shows 0:00; a missing seek bar is skipped.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /** Hide the Refresh progress indicator */
    final void hideRefreshProgress() {
        // The flag is cleared even without a menu item, which also cancels a spinner still waiting
        // for the menu.
        if (refreshMenuItem != null) {
            // clear the ActionView
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    final void updatePlaybackUi() {
        // Updates only when the service is bound and holds this playlist; otherwise the controls
        // keep their current state.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                // positionUpdater is posted one second ahead only while the service is playing,
                // once per call.
                if (audioService.isPlaying()
                    && timeCurrentView != null) {
                    timeCurrentView.postDelayed(
                        positionUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Save the playlist to internal storage */
    final void savePlaylist() {
        // The playlist goes to the manager through the static setter just before the SAVE intent,
        // which names the same JSON file that loadPlaylist reads.
        Intent saveIntent = new Intent(
                "com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.action.SAVE",
                null, this, Radio63383_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME",
                                   PLAYLIST_FILE_NAME);
        Radio63383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    void startProgressIndicator() {
        // Starts the progress controller when it exists.
        if (progressController != null) {
            progressController.start();
        }
    }

    @Override
    public void onBackPressed() {
        // The lifecycle helper is notified before the default back handling runs.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored, and ids not listed below do nothing.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and resets it, then plays the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // play the currently selected track
                    startIntent
                            .putExtra(
                                "com.mivorio.dev28487.app300367.extra.TRACK_INDEX",
                                (playlist != null ? playlist
                                        .getCurrentIndex() : 0));
                    startIntent.putExtra(
                        "com.mivorio.dev28487.app300367.extra.PLAYER_TYPE",
                        3);
                    startService(startIntent);
                    Analytics.trackEvent("Radio", "Play", "Radio63383");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to it.
                // Otherwise only the playlist's current track moves and the rows are redrawn to
                // show it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else {
                    // not playing this playlist --> move the selection
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else {
                    // not playing this playlist --> move the selection
                    if (playlist != null) {
                        playlist.moveToNext(TrackAdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with its own toast.
                PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(
                        PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                        PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // set one-track repeat mode
                        setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // set all-tracks repeat mode
                        setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // set repeat mode to off
                        setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the row position set in onCreateContextMenu, and the group id picks the
        // action. Every listed group counts as handled, even when its action does nothing.
        boolean handled;
        final int id = item.getItemId();
        // An id of -1 goes straight to the superclass.
        if (id != -1) {
            // index of the selected row = offset into the ListView +
            // selected item's index
            int i = listOffset + id;
            // Example: with listOffset 0, pressing the fourth row gives id 3 and playlist index 3.
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Ringtone, notification and alarm actions are ignored unless their flag is
                    // on, matching the entries onCreateContextMenu adds.
                    if (ringtoneEnabled) {
                        setRingtone(i, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        setRingtone(i, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        setRingtone(i, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent;
                        // Sharing a row builds text the same way as createShareIntent's playlist
                        // branch, but for the chosen track, and starts ACTION_SEND directly with
                        // startActivity.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(i);
                            if (track != null) {
                                String s = buildNowPlayingText(track);
                                String text = s.length() == 0
                                        ? getString(R.string.listening_to,
                                                    ActionBarHelper.getAppName(this, themeIndex))
                                        : s;
                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    text);
                            }
                            else {
                                // unexpected -- couldn't find selected
                                // AudioItem
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            track.getType().isLiveStream();
                            // The track is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(i);
                        // Only downloadable tracks that are not live streams qualify. A connected
                        // cache service is called directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts AudioCacheService.
                        if (track != null && track.isDownloadable()
                            && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUri(),
                                                           false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev28487.app300367.extra.FROM_URI",
                                    track.getUri());
                                intent.putExtra(
                                    "com.mivorio.dev28487.app300367.extra.AUTOPLAY",
                                    true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio63383");
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null && track.isDownloadable()
                            && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUri(),
                                                           false, false);
                                // This break leaves the whole switch, so the intent below is built
                                // only when no cache service is connected.
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev28487.app300367.extra.FROM_URI",
                                track.getUri());
                            intent.putExtra(
                                "com.mivorio.dev28487.app300367.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            // Cancelling needs a connected cache service; without one this action
                            // does nothing.
                            audioCacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;
                case 14: // play
                    // Groups 14 and 15 both play the chosen index and log the same analytics
                    // event.
                    playTrack(i);
                    Analytics.trackEvent("Radio", "Play", "Radio63383");
                    break;
                case 15: // play
                    playTrack(i);
                    Analytics.trackEvent("Radio", "Play", "Radio63383");
                    break;
                case 16: // pause
                    // Pause and stop act only on the row that is current in the playlist the
                    // service holds; other rows are ignored.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(i)) {
                        audioService.reset();
                        audioService.setResumeOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(i)) {
                        audioService.reset();
                        audioService.setResumeOnLoad(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 18: // clear the saved position
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current row of the service's playlist, playback is also unloaded
                        // before the cache entry for the track's URL is set to 0. Other rows need
                        // only the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(i)) {
                            audioService.reset();
                            audioService.setResumeOnLoad(false);
                            audioService.unloadPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUrlAt(i), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUrlAt(i), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        // Rows are redrawn only when an entry was actually reset.
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            // With a connected cache the item is deleted at once and break leaves
                            // the switch. Otherwise a DELETE intent is sent to AudioCacheService.
                            if (audioCacheService != null) {
                                // delete synchronously if connected
                                audioCacheService.deleteItem(track.getUri());
                                break;
                            }
                            // delete asynchronously if not connected
                            Intent intent = new Intent(
                                    "com.mivorio.dev28487.app300367.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev28487.app300367.extra.FROM_URI",
                                track.getUri());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Groups not listed go to the superclass and skip the handled = true that
                    // follows the switch.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView comes first, because every findViewById below depends on the inflated
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The control area is a ViewStub swapped for radio_controls. setInflatedId(-1) is called
        // before inflate, and a null inflate result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlView = controlsStub.inflate();
            if (controlView == null) {
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView) controlView
                        .findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A parse failure leaves the title with its default color.
                        trackTitle
                                .setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // ignore, keep the default color
                    }
                }
            }
        }
        // The three transport buttons are looked up and given this activity as their click
        // listener.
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

        // The theme index is read only if it is still -1, then applied to the action bar together
        // with the home-as-up choice.
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setupActionBar(bar, false,
                                           homeAsUpPolicy.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, bar, themeIndex);
        }

        final ListView lv = getListView();
        // Registering the list makes long presses on rows call onCreateContextMenu.
        registerForContextMenu(lv);

        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // restore any previous values
        final boolean restoreTrackInfo;
        // A saved trackInfoItem or an open info dialog means the track info has to come back after
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(KEY_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(PREF_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
            }
            else {
                restoreTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState
                    .getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState
                    .getString(KEY_STATUS_TEXT);
            // The saved title is shown again right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState
                    .getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoreTrackInfo = false;
        }

        // pendingSync starts false on every create.
        pendingSync = false;
        // If the manager is not already loading, the choice is made now: an expandable playlist is
        // requested from the manager, while a fixed one is built from the four resource arrays and
        // shown at once.
        if (!Radio63383_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio63383_track_types,
                R.array.Radio63383_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the playlist
                long maxAgeMillis = (showingTrackInfo || restoreTrackInfo) ? 0
                        : ONE_DAY_MILLIS;
                // Example: a restored showingTrackInfo of true gives a maximum age of 0, so any
                // saved playlist is loaded; a fresh start gives 86400000.
                loadPlaylist(maxAgeMillis);
            }
            else {
                playlist = new PlaylistBuilder(this)
                        .setId(PLAYLIST_URL)
                        .setResources(
                            this,
                            R.array.Radio63383_track_files,
                            R.array.Radio63383_track_titles,
                            R.array.Radio63383_track_descriptions,
                            R.array.Radio63383_track_types)
                        .setExpandMode(PlaylistExpandMode.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName()).build();
                updateListAdapter(lv);
            }
        }
        else {
            // While the manager is loading, expandability is computed only on a fresh create,
            // because a restored Bundle already holds it. If an expansion is running, the spinner
            // is shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio63383_track_types,
                    R.array.Radio63383_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio63383_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.attachContent(this,
                                      (LinearLayout) findViewById(R.id.contentLayout));
        AdHelper.attach(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v, ContextMenu.ContextMenuInfo menuInfo) {
        // menuInfo is cast to AdapterContextMenuInfo, so the menu has to come from the ListView
        // registered in onCreate.
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Item ids hold info.position without listOffset; onContextItemSelected adds the offset
        // back.
        final int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // Track info is offered only when the item exists; otherwise a generic header is
            // shown.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // first menu item: track info
                menu.add(6, info.position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check setRingtone makes.
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Each managed dialog is built once for its id, and onPrepareDialog runs on every show to
        // fill it or start its work.
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogHelper.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                           new Radio63383TrackInfoOkListener(this))
                        .setOnCancelListener(
                            new Radio63383TrackInfoCancelListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                // An indeterminate progress dialog whose cancel listener is built with this
                // activity.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new Radio63383ProgressCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction false the share item is removed. Otherwise its provider gets the
        // history file and a share intent built from the state at the moment the menu is created.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
                        .getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.applyMenuTheme(mi, menu);
        // The Refresh item is kept only when needRefreshAction is set. A refresh requested before
        // the menu existed gets its spinner here.
        if (needRefreshAction) {
            // enable Refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                // we queued a refresh before the button was ready --> show
                // progress
                showRefreshProgress();
            }
        }
        else {
            // hide Refresh action
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // A running metadata task is cancelled with interruption, and the service reference and
        // album art drawables are released.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (this.albumArtView != null) {
            this.albumArtView.setImageDrawable(null);
            this.albumArtView.setBackgroundDrawable(null);
            this.albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position,
                                   long id) {
        // Negative indices are ignored; otherwise the tapped row plays and an analytics event is
        // logged.
        int track = listOffset + position;
        if (track >= 0) {
            playTrack(track);
            Analytics.trackEvent("Radio", "Play", "Radio63383");
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items left unhandled are offered to ActionBarHelper and then to the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                // stop playback
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // try to reload the playlist
                savePlaybackState();
                // The scroll position is saved before expanding, so updateListAdapter can restore
                // it when the list is rebuilt.
                expandPlaylist();
                Analytics.trackEvent("Radio", REFRESH_LABEL, "Radio63383");
                Analytics.logEvent("Radio", REFRESH_LABEL, null);
                handled = true;
                break;
            case R.id.share:
                // send intent to share track
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // turn on shuffle
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                // The shuffle items leave handled false, so after the mode is set the item still
                // goes to ActionBarHelper and then the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // turn off shuffle
                setShuffleMode(
                    PlaylistMode.SEQUENTIAL,
                    null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // turn off repeat
                if (playlist != null) {
                    // The repeat items need a playlist; without one they stay unhandled and fall
                    // through.
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // repeat the current track
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // repeat all tracks
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Scroll position and player state are saved on every pause. configChanging is reset here
        // and set again by onRetainNonConfigurationInstance.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the dialog only while showingTrackInfo is set and the view exists. Each
            // section shows its heading, rule and text together, or hides all three when the text
            // is null or empty.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0) {
                        // A null or empty title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText
                                .setText(getString(R.string.track_has_no_title));
                    }
                }

                // hide headings with no info
                View artistLabel = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistHr = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumHr = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearHr = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastHr = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHr != null) {
                        shoutcastHr.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastHr != null) {
                        shoutcastHr.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionHr = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHr != null) {
                        descriptionHr.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll runnable is posted to the scroll view rather than run
                            // inline, so it executes after this prepare pass.
                            scrollView.post(new Radio63383TrackInfoScrollRunnable(this,
                                                                        scrollView));
                        }
                    }
                }
                else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionHr != null) {
                        descriptionHr.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // get the metadata for trackInfoItem
            final AudioItem audioItem = trackInfoItem;
            // Without a pending item, the no-info runnable is posted and an analytics event is
            // logged.
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    // live stream --> look it up unless this URI was the
                    // last one checked
                    if (differsFromLast(audioItem.getUri())) {
                        // Live streams fetch stream metadata unless differsFromLast reports the
                        // URI equal to lastHtml; in that case empty metadata is shown at once.
                        trackInfoItem = audioItem;
                        Radio63383StreamMetadataCallback callback = new Radio63383StreamMetadataCallback(
                                this, audioItem);
                        StreamMetadataTask task = new StreamMetadataTask(
                                callback);
                        loadTask = task;
                        task.execute(new String[] { audioItem.getUri() });
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    // track is not live
                    trackInfoItem = audioItem;
                    Radio63383TrackInfoCallback callback = new Radio63383TrackInfoCallback(
                            this, audioItem);
                    // Asset tracks read their tags from the bundled file, and all other non-live
                    // tracks are fetched from their URI by RemoteTrackInfoTask.
                    if (audioItem.isAsset()) {
                        // read the metadata from the asset file
                        MetadataTask task = new MetadataTask(callback);
                        loadTask = task;
                        try {
                            String uriSuffix = audioItem.getUri();
                            String parentDirectory = playlist.getFolder();
                            // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = parentDirectory != null
                                          && !"".equals(parentDirectory)
                                    ? parentDirectory + "/" + uriSuffix
                                    : uriSuffix;
                            task.execute(new AssetFileDescriptor[] { getAssets()
                                    .openFd(path) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared the way
                            // showTrackInfo clears it, and an error runnable is posted.
                            e.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio63383TrackInfoErrorRunnable(this,
                                                                          audioItem));
                            }
                        }
                    }
                    else {
                        // get from remote track
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                callback);
                        loadTask = task;
                        task.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else {
                if (uiHandler != null) {
                    uiHandler.post(new Radio63383NoTrackInfoRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info",
                                   "Error (AudioItem null)");
            }
        }
        else if (id == DIALOG_ABOUT) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist depends on the manager. EXPANDED runs expandPlaylist again,
        // SAVED reloads with a one day age limit, and any other status changes nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            // update playlist depending on the playlist manager's status
            PlaylistStatus status = Radio63383_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Restore the selection into the ListView.
     *
     * @param state
     *                the Bundle object containing the selection state
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     * @see #onSaveInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept until onResume, which applies it to the ListView once and then clears it.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Save the selection and scroll position of the ListView
        listState = getListView().onSaveInstanceState();
        // The list state is also kept in listState as well as going into the Bundle.
        state.putParcelable("listState", listState);

        // The pending item is saved only while a fetch is outstanding, which is the case onCreate
        // checks to bring the info back.
        if (trackInfoItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        state.putString(PREF_LAST_BAD7_HTML, lastHtml);

        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLLY,
                                   trackInfoScrollY);
            }
        }

        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION,
                               trackInfoDescription);

        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
                                refreshInProgress);
        state.putBoolean(KEY_NEED_REFRESH_ACTION,
                                needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
                                playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.applyTheme(getSupportActionBar(), themeIndex);
        // The playback mode is read again on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binds at most once: skipped while bound or while a bind is already in progress.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev28487.app300367.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE",
                                        3);
            bindService(startIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Receivers registered here are unregistered in onStop, so their broadcasts reach the
        // activity only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio63383AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio63383SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.mivorio.dev28487.app300367.Radio63383.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio63383PlaylistManagerReceiver(
                    this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls if the service is already connected; otherwise nothing changes
        // yet.
        updatePlaybackUi();
        Analytics.startSession(this, "Radio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable
            && !Radio63383_PlaylistManager.isSaving(this)) {
            // save the playlist before it gets lost
            savePlaylist();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // stop all bindings, intent receivers
        if (serviceBound || bindPending) {
            // A pending binding is undone too. Both flags are cleared so the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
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
        // Dropping the cached views forces fresh lookups, and a title rewrite from the service,
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        // This also cancels any spinner still waiting for the menu.
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
        Analytics.endSession(this);
    }
}
