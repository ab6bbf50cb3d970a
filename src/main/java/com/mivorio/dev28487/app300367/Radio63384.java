/*
 * Presents a radio playlist as a list screen and drives a separate audio service through intents
 * for play, pause, stop, next and previous, mirroring the service's state in the play and pause
 * buttons, the time text and the track title. The playlist is either built at once from resource
 * arrays or loaded and expanded by a playlist manager service, whose results come back as
 * broadcasts to receivers that onStart registers and onStop removes. Track info goes through a
 * progress dialog that starts a background task; the result is posted back to the main thread and
 * shown in a second dialog. Package-level static helpers give those receivers, callbacks and
 * runnables access to private state.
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
 * onClick dispatches on the view id across play, pause, stop, previous, next, shuffle and repeat;
 * onCreate registers this activity as the listener on the play, pause and stop buttons.
 */
public class Radio63384 extends SherlockListActivity implements View.OnClickListener {
    static private boolean enabled = true;
    private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();
    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from ActionBarHelper once, and the
     * value is then reused for theming and for the app name in share text.
     */
    int themeId = -1;
    /**
     * Replaced in every onStart from PodcastPreferences, so the STREAM default only holds before
     * the first start.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast and created lazily on the first message.
     */
    private Toast toast = null;
    /**
     * Together with serviceBinding, tracks the audio service connection; onStop unbinds when
     * either flag is set and clears both.
     */
    boolean serviceBound = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView imageView;
    /**
     * The activity's own playlist; the service may hold a different or equivalent playlist, and
     * isPlaylistActive compares the two with isSameAs rather than by reference.
     */
    Playlist playlist;
    TextView currentTimeView;
    SeekBar seekBar;
    private TextView trackTitleView;
    /* package */ AudioService audioService;
    private Radio63384AudioServiceReceiver audioServiceReceiver;
    /**
     * Parcelled ListView state carried from onRestoreInstanceState to onResume and cleared once
     * applied; onSaveInstanceState refreshes it.
     */
    private Parcelable listState;
    /**
     * These three flags and shareEnabled decide both which entries onCreateContextMenu adds and
     * whether onContextItemSelected acts on them; with the defaults shown, only sharing and track
     * info are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuEnabled = false;
    private boolean serviceBinding = false;
    private Radio63384SetRingtoneReceiver ringtoneReceiver;
    /* package */ CacheManager cacheManager;
    private Radio63384LoaderTask loaderTask;
    private Radio63384PlaylistManagerReceiver playlistReceiver;
    boolean hasPendingRestore = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here run on the main
     * thread; background track info results are routed through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds -1 until onCreate reads the default display's rotation, and stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then shows the spinner. The flag survives recreation through the saved state.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the refresh action belongs in the options menu; it is set for expandable playlists,
     * and when false onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /* package */ AudioCacheService audioCacheService;
    /* package */ boolean cacheServiceBound;
    /**
     * Added to each list position to get the playlist index in click, context menu and selection
     * handling; at its default 0 a position and its index are the same number.
     */
    private int listOffset;
    /**
     * When set, the next refreshList that finds both a playlist and a service may start track 0
     * and then clears it; onCreate resets it to false.
     */
    boolean needsListRefresh;
    /**
     * Whether the resource arrays describe a playlist that has to be expanded; it chooses between
     * loading through the playlist manager and building directly, and is kept in saved state.
     */
    private boolean playlistExpandable;

    // Static accessors used by the receivers and helper classes

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Lets receivers rebuild the list from outside the class; refreshList handles the adapter, the
     * scroll position and the optional auto-start.
     */
    static void updateList(Radio63384 radio, ListView lv) {
        radio.refreshList(lv);
    }

    /**
     * Fills the fields shown by the track info dialog. StreamMetadata.empty() is compared by
     * identity and treated like null. With a song title, the dialog title becomes the item title, two line
     * separators, then the song, e.g. "Station", a blank line, "Song". The status block lists
     * online state, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always cleared, so onPrepareDialog hides those sections.
     */
    static void applyTrackInfo(Radio63384 radio, AudioItem audioItem, StreamMetadata track) {
        if (track != null && track != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                radio.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + track.getSongTitle();
            } else {
                radio.trackInfoTitle = audioItem.getTitle();
            }
            // A non-zero stream status counts as online and zero as offline; each count goes
            // through its own formatted string resource.
            radio.trackInfoShoutcast = new StringBuilder()
                    .append(track.getStreamStatus() != 0
                    ? radio.getString(R.string.metadata_status_online)
                    : radio.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(track.getCurrentListeners()), Integer.valueOf(track.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(track.getPeakListeners()))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(track.getMaxListeners()))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(track.getBitrate()))).toString();
        } else {
            radio.trackInfoTitle = audioItem.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Fixed capability answers for the helper classes: no seek bar and no audio cache, while
     * elapsed time and now-playing text are shown.
     */
    static boolean usesSeekBar() {
        return false;
    }

    static boolean isCached(Radio63384 radio, String uri) {
        // True only with a cache service, a non-empty URI and an existing file at the path the
        // service maps that URI to; a null or empty URI returns false without asking the service.
        return radio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(radio.audioCacheService.getPath(uri)).exists();
    }

    static void postTrackInfoResult(Radio63384 radio, AudioItem audioItem, StreamMetadata track) {
        radio.setTrackInfoResult(audioItem, track);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    static void syncServicePlaylist(Radio63384 radio, Playlist newPlaylist) {
        if (radio.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            // With no service playlist the new one is handed over unchanged. Otherwise, when the
            // service's playlist matches neither the activity's current playlist nor the new one,
            // the method returns early and the service keeps its own playlist untouched.
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isSameAs(radio.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Reached only when the service playlist matches the new one but not the
                    // activity's. The service's index is trusted only if the item there is still
                    // the service's current item; otherwise that item is searched in the new
                    // playlist by equality, then by URI. Example: service index 3 still holding
                    // its current track gives index 3 in the new playlist.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(servicePosition),
                            radio.audioService.getCurrentItem())) {
                        final AudioItem playlistTrack = radio.audioService.getCurrentItem();
                        if (playlistTrack != null) {
                            servicePosition = newPlaylist.indexOf(playlistTrack);
                            if (servicePosition == -1) {
                                // Didn't find it, try via URI string
                                servicePosition = newPlaylist.indexOfUri(playlistTrack.getUri());
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was built.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The player state is copied in both matching cases, so the new playlist reflects
                // whether the service is playing or stopped.
                newPlaylist.setPlayerState(radio.audioService.getPlayerState());
            }
            // setPlaylist is followed by reset, the same pairing used by playTrack and the play
            // button.
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.reset();
        }
    }

    static void setPlayPauseButtons(Radio63384 radio, boolean isPlaying) {
        radio.updatePlayPauseButtons(isPlaying);
    }

    static boolean showsElapsedTime() {
        return true;
    }

    static boolean checkNewBadHtml(Radio63384 radio, String html) {
        return radio.hasNewBadHtml(html);
    }

    static boolean showsNowPlayingText() {
        return true;
    }

    static int resetScrollY(Radio63384 radio) {
        // Clears the saved track info scroll offset; the return value is the value just stored.
        radio.scrollY = 0;
        return 0;
    }

    static boolean usesAudioCache() {
        return false;
    }

    static AudioItem clearGettingTrackInfoItem(Radio63384 radio) {
        radio.gettingTrackInfoItem = null;
        return null;
    }

    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    static DownloadTask clearTrackInfoTask(Radio63384 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    static void stopProgressIndicator(Radio63384 radio) {
        // Acts only when both the indicator and the time view exist; after stopping, the time view
        // is set visible whatever state the indicator left it in.
        if (radio.progressIndicator != null && radio.currentTimeView != null) {
            radio.progressIndicator.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void updateTimeText(Radio63384 radio, String timeText) {
        radio.setTimeText(timeText);
    }

    static void resetSeekBar(Radio63384 radio) {
        // Looked up lazily because onStop drops the cached seek bar; the time text is reset to
        // "0:00" even when the layout has no seek bar.
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    static void startProgressIndicator(Radio63384 radio) {
        if (radio.progressIndicator != null) {
            radio.progressIndicator.start();
        }
    }

    static void playFirstTrack(Radio63384 radio) {
        // Same path as tapping row 0: index 0 becomes current in the playlist and is sent to the
        // service.
        radio.playTrack(0);
    }

    static boolean clearNeedsListRefresh(Radio63384 radio) {
        radio.needsListRefresh = false;
        return false;
    }

    static CacheManager clearCacheManager(Radio63384 radio) {
        radio.cacheManager = null;
        return null;
    }

    /**
     * Builds share text for one item, wrapped in R.string.listening_to. A titled item gives "Title
     * (Artist, Album, Year)", with missing parts and their commas left out. For example, title
     * "Song" with only year "1999" gives "Song (1999)", and with none of the three no brackets are
     * added. An untitled item falls back to its URI alone. With no text at all (a null item, or no
     * title and no URI) the result is empty and is not wrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.getTitle();
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                final String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.getUri();
                } else {
                    nowPlayingText = "";
                }
            } else {
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();
                boolean haveArtist =
                    (artist != null && artist.length() > 0) ? true : false;
                boolean haveAlbum =
                    (album != null && album.length() > 0) ? true : false;
                boolean haveYear =
                    (year != null && year.length() > 0) ? true : false;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Only titled items reach here; when shouldShareUri is true the URI follows after
                // a space, e.g. "Song (1999)" plus a space and the URI.
                if (audioItem.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.getUri();
                }
            }
        }
        // Empty text is returned unwrapped, so callers can test length() == 0 and choose their own
        // fallback, as createShareIntent and the share context action do.
        return (nowPlayingText.length() == 0) ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks run in order: external storage must be mounted, and the index must hold an item. Live
     * streams are refused, and a ringtone is refused when hasTelephony is false. Only then does
     * SetRingtoneService get the item, folder and type, and its outcome comes back as a broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String noun = null;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    noun = getString(R.string.ringtone);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    noun = getString(R.string.notification_sound);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    noun = getString(R.string.alarm_sound);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, noun),
                Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null, which leads to the could-not-get-item toast
            // rather than an exception.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The item, its playlist folder and the type travel as extras.
                    // ringtoneReceiver is registered only between onStart and onStop, so an
                    // outcome broadcast while the activity is stopped is not received here.
                    final Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    i.putExtra("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAgeMillis through;
     * onCreate passes 0 while track info is showing. The playlist arrives later as a broadcast to
     * playlistReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load our playlist using the playlist manager
        Intent i = new Intent("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.action.LOAD", null, this,
            Radio63384_PlaylistManager.class);
        i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }
    
    private void refreshList(ListView lv) {
        if (lv != null) {
            // The adapter is created once and afterwards only given the new playlist, so the
            // ListView keeps the same adapter instance across reloads.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter =
                    new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio63384);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore list scroll position
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt(KEY_INDEX, 0);
                final int top = prefs.getInt(KEY_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Auto-start rule: track 0 plays when the service is idle, or when it is stopped on a
            // different playlist; a service that is paused, playing, or stopped on this same
            // playlist is left alone. The flag is cleared only when playlist and service both
            // exist, so the check is retried on a later call otherwise.
            if (needsListRefresh && playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isIdle() ||
                        ((audioService.isStopped()) && !sameAsServicePlaylist)) {
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }

    private void setTrackInfoResult(AudioItem audioItem, StreamMetadata track) {
        // The task and pending item are cleared before posting, so a later onSaveInstanceState no
        // longer stores the item as in progress; the dialog work happens in the posted runnable on
        // the main thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Radio63384ShowTrackInfoRunnable(this, audioItem, track));
        }
    }

    private void setPlaylistMode(PlaylistMode mode, String message) {
        // The mode goes to the activity's playlist and separately to the service's, since they may
        // be distinct objects, and its enum name is persisted in the shared preference file rather
        // than the activity's own preferences. A null or empty message, as the options menu
        // passes, makes the change silent.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }
        final SharedPreferences prefs =
            getSharedPreferences(AUDIO_ACTIVITY_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Same pattern as setPlaylistMode, except the service is told directly through
        // setRepeatMode instead of through its playlist; the name is stored under KEY_REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        final SharedPreferences prefs =
            getSharedPreferences(AUDIO_ACTIVITY_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when isPlaying is true and the service holds this activity's
        // playlist; in every other case play is shown. Example: the service playing another
        // playlist still leaves play visible here. Each button is looked up lazily and skipped if
        // the layout lacks it.
        final boolean playlistActive = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* package */ volatile String lastBadHtml;
    private boolean hasNewBadHtml(String html) {
        // True for any non-null string that differs from lastBadHtml, so while lastBadHtml is null
        // every non-null input counts as new. onPrepareDialog uses it to choose between fetching a
        // live stream's metadata and returning an empty result.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void playTrack(int trackIndex) {
        // Expects the list adapter to exist, since the item is read from it rather than from the
        // playlist. The service is given this playlist and reset with resume-on-load off, then
        // started with its play action and TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.reset();
                audioService.setResumeOnLoad(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev28487.app300367.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next updateNowPlaying fetch the
                // service's now-playing text again.
                trackTitleView = null;
                // When already bound, updateNowPlaying runs at once; otherwise a bind starts with
                // the same intent and serviceBinding marks it as pending.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                   updateNowPlaying();
                }
            }
        }
    }

    private void showToast(String message) {
        // Null and empty messages are ignored; the one Toast is reused, its text replaced and
        // shown again.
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
        // Maps the three RingtoneManager types to their display nouns; any other value throws
        // IllegalArgumentException.
        String noun = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                noun = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                noun = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                noun = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return noun;
    }

    private void setTimeText(String timeText) {
        // The view is found lazily and cached; unlike trackTitleView and seekBar, onStop does not
        // clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /* package */ String statusText;
    /* package */ final void setTrackTitle(String trackTitle) {
        // The text is kept in statusText even when the view cannot be found, so
        // onSaveInstanceState can store it and onCreate can apply it again.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /* package */ final void expandPlaylist() {
        // Expand our playlist using the playlist manager
        final Intent i = new Intent("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio63384_PlaylistManager.class);
        // A fresh playlist with the same id as the one onCreate builds directly is registered
        // through the manager's static setCurrentPlaylist before the intent is sent; the intent
        // itself carries only resource ids for the four track arrays.
        final Playlist expandPlaylist = new PlaylistBuilder(this).
            setId("Radio63384/radio_playlist_300367_28487_63384").
            setExpandMode(PlaylistExpandMode.AUTOMATIC).
            setPlaylistMode(getPlaylistMode()).
            setRepeatMode(RepeatMode.OFF).
            setOwner(Radio63384.this.getClass().getName()).
            build();
        if (expandPlaylist != null) {
            Radio63384_PlaylistManager.setCurrentPlaylist(expandPlaylist);
            i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio63384_track_files);
            i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio63384_track_titles);
            i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio63384_track_descriptions);
            i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio63384_track_types);
            // The same PLAYLIST_FILENAME that loadPlaylist and savePlaylist use is sent here, with
            // SAVE_AFTER_EXPANDING set.
            i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            // The spinner starts now, or is deferred to onCreateOptionsMenu if the menu item does
            // not exist yet; hideRefreshProgress removes it.
            showRefreshProgress();
        } else {
            // Only when build() returns null: the user is told, and the list is redrawn with
            // whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /* package */ final PlaylistMode getPlaylistMode() {
        // Prefers the activity's playlist, then the service's mode, then SEQUENTIAL. During
        // onCreate's direct build the playlist is still null, so the new playlist takes the
        // service's mode or SEQUENTIAL.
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

    private void savePlaybackState() {
        // Saves the first visible row and its top pixel offset, which refreshList feeds back into
        // setSelectionFromTop; a negative top means that row is partly scrolled off. With an empty
        // list getChildAt(0) is null and top is 0.
        final int index = getListView().getFirstVisiblePosition();
        final View view = getListView().getChildAt(0);
        final int top = (view == null) ? 0 : view.getTop();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save current scroll position
                editor.putInt(KEY_INDEX, index);
                editor.putInt(KEY_TOP, top);
                // The player state name and current index are written only when a playlist exists;
                // commit writes synchronously before the method returns.
                if (playlist != null) {
                    // Save playlist state
                    editor.putString(PLAYER_STATE_TAG, playlist.getPlayerState().name());
                    editor.putInt(PLAYLIST_CURRENT_TAG, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /* package */ final boolean isPlaylistActive() {
        // The deciding point between driving the service and changing the local playlist: true
        // only when a service exists, this activity has a playlist, and the service's playlist
        // isSameAs it.
        final Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
        return (audioService != null && playlist != null && playlist.isSameAs(servicePlaylist));
    }

    private boolean hasTelephony() {
        // A null TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE reports
        // none, which blocks ringtones in setAsSound and hides the ringtone context entry.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

    private Intent createShareIntent() {
        // Three sources in order: the service's now-playing text, skipped when empty or equal to
        // the no_track string, plus the current item's URI when it is to be shared; else the
        // playlist's current item through buildNowPlayingText; else listening_to with the app
        // name. A service with a current track but no usable text and no shared URI goes straight
        // to the app-name text without consulting the playlist.
        String nowPlayingText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            // Get now playing text from audio service
            final String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackTitle);
            }
            // Append the current item's URI if it is meant to be shared
            final AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Get now playing text from the playlist's current item
            final AudioItem audioItem = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(audioItem);
        }
        if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return i;
    }

    private void showRefreshProgress() {
        // Without a menu item the request is only remembered in progressWhenActionReady for
        // onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    /* package */ final void hideRefreshProgress() {
        // Clears the deferred request too, so a menu built later does not show a stale spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenActionReady = false;
    }

    /* package */ final void updateNowPlaying() {
        // Does nothing unless the service holds this activity's playlist. The title is set only
        // when no title view is cached, so clearing trackTitleView, as playTrack and onStop do,
        // forces a fresh title.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; while playing, progressUpdater is posted on the
                // time view to run one second later.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /* package */ final void savePlaylist() {
        // Save playlist using the playlist manager
        Intent i = new Intent("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.action.SAVE", null, this,
            Radio63384_PlaylistManager.class);
        i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static setCurrentPlaylist rather than
        // in the intent, and it is set before startService is called.
        Radio63384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    
    /**
     * Held in fields so the same instances go to bindService and unbindService; Android matches an
     * unbind to the connection object that was bound.
     */
    private ServiceConnection audioConnection = new Radio63384AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio63384CacheServiceConnection(this);
    ProgressIndicator progressIndicator = new ProgressIndicator(new Radio63384TimeBlinkCallback(this));
    Runnable progressUpdater = new Radio63384ProgressUpdater(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper runs before the default back handling, which may finish the activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /* package */ AudioItem gettingTrackInfoItem;
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Plays from the playlist's current index, or 0 without a playlist, after
                    // handing the playlist to the service and resetting it; PLAYER_TYPE carries
                    // the same value onStart sends when binding.
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev28487.app300367.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.trackEvent("Radio", "Play", "Radio63384");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send the service's own action intents; without a service
                    // the tap does nothing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                // When the service holds this playlist the move is delegated to it; otherwise only
                // the local current index moves and the adapter is told to redraw, without
                // starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } 
           } else if (v.getId() == R.id.next) {
                // Mirrors the previous-track branch, with the local move tagged as a manual
                // advance.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } 
           } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL, each with its own toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current mode from
                // the activity's playlist. Without a playlist the mode counts as OFF, so a tap
                // sets ONE_TRACK in the service and in preferences.
                RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        // Item ids are list positions, as onCreateContextMenu adds them, and the group id picks
        // the action, with listOffset added back to reach the playlist index. An id of -1 and any
        // unknown group go to the superclass; every handled group reports true even when its guard
        // skipped the action.
        int index = item.getItemId();
        if (index != EXPANDABLE_LIST_CONTEXT_MENU_ITEM_FLAG) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // The enabled flags are checked again here as well as when the menu is built.
                    if (ringtoneEnabled) {
                        setAsSound(index + listOffset, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        setAsSound(index + listOffset, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmSoundEnabled) {
                        setAsSound(index + listOffset, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // Shares the selected row's item, not the playing one; empty text falls
                        // back to listening_to with the app name, as createShareIntent does.
                        String nowPlayingText = null;
                        Intent i = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index + listOffset);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                        getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index + listOffset);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog reads
                            // gettingTrackInfoItem to start the fetch.
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY_AFTER_CACHING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index + listOffset);
                        // Only downloadable, non-live items are cached. A known cache service is
                        // called directly, otherwise a DOWNLOAD intent starts it; the third
                        // download argument is true here and false in the plain cache case,
                        // matching the AUTOPLAY extra each case sends.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                final Intent i =
                                    new Intent("com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio63384");
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index + listOffset);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                final Intent i =
                                    new Intent("com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NEXT_AFTER:
                    // Needs both a playlist and a cache service; without a cache service no intent
                    // is sent, unlike the caching cases.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index + listOffset);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(index + listOffset);
                    Analytics.trackEvent("Radio", "Play", "Radio63384");
                    break;
                case CONTEXT_MENU_GROUP_START:
                    playTrack(index + listOffset);
                    Analytics.trackEvent("Radio", "Play", "Radio63384");
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        final boolean sameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
                        // Check if the selected track is current in the service
                        if (sameAsServicePlaylist && playlist.isCurrentIndex(index + listOffset)) {
                            audioService.reset();
                            audioService.setResumeOnLoad(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        final boolean sameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
                        // Check if the selected track is current in the service
                        if (sameAsServicePlaylist && playlist.isCurrentIndex(index + listOffset)) {
                            audioService.reset();
                            audioService.setResumeOnLoad(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP_AND_CLEAR:
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        final boolean sameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
                        boolean updateUI = false;
                        // Check if the selected track is current in the service
                        if (sameAsServicePlaylist && playlist.isCurrentIndex(index + listOffset)) {
                            audioService.reset();
                            audioService.setResumeOnLoad(false);
                            audioService.unloadPlayback();
                            updateUI = true;
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUrlAt(index + listOffset), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUrlAt(index + listOffset), 0);
                                updateUI = true;
                            }
                        }
                        if (updateUI) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index + listOffset);
                        if (audioItem != null) {
                            // A known cache service deletes the item directly; otherwise a DELETE
                            // intent carrying the URI starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                final Intent i =
                                    new Intent("com.mivorio.dev28487.app300367.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Add control buttons
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        boolean stubbed = false;
        if (stub != null) {
            // The stub is replaced by the radio control layout; -1 is View.NO_ID, so the inflated
            // root keeps the id it has in that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            stubbed = (inflated != null);
            if (!stubbed) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView)inflated.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        titleText.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Ignore, use normal colour
                    }
                }
            }
        }

        // The three buttons are cached here and wired to onClick; pause visibility is later driven
        // by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        Analytics.init(this);
        // Resolved only while still -1, so a theme id already set is kept.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                homeAsUpPolicy.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView lv = getListView();

        // Handle context menu for list
        registerForContextMenu(lv);

        final View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(FROSTING_COLOR);
        }

        // Restore previously saved instance state if any
        boolean showingGettingTrackInfo = false;
        // Restores the dialog and title state saved by onSaveInstanceState under the same keys.
        // showingGettingTrackInfo is true when a fetch was pending or the info dialog was open,
        // and it decides below whether the playlist is force-reloaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showingGettingTrackInfo =
                (gettingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes onto the title view at once, before any service is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsListRefresh = false;

        // With the manager idle, the playlist type decides: expandable playlists are loaded in the
        // background, static ones are built from the four resource arrays and shown at once.
        if (!Radio63384_PlaylistManager.isLoadingOrExpanding(this)) {
            // No loading or expanding in progress, is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio63384_track_types, R.array.Radio63384_track_files);
            // needRefreshAction keeps the refresh item in the options menu for expandable
            // playlists.
            if (playlistExpandable) {
                // We have a playlist to expand, get it on a background thread
                needRefreshAction = true;

                // Load our playlist using the playlist manager; force a reload while track info is shown
                loadPlaylist(showingTrackInfo || showingGettingTrackInfo ? 0 : DEFAULT_REFRESH_MILLISECS);
            } else {
                // Static playlist, build it directly
                playlist = new PlaylistBuilder(this).
                    setId("Radio63384/radio_playlist_300367_28487_63384").
                    setResources(this, R.array.Radio63384_track_files, R.array.Radio63384_track_titles,
                        R.array.Radio63384_track_descriptions, R.array.Radio63384_track_types).
                    setExpandMode(PlaylistExpandMode.AUTOMATIC).
                    setPlaylistMode(getPlaylistMode()).
                    setRepeatMode(RepeatMode.OFF).
                    setOwner(Radio63384.this.getClass().getName()).
                    build();
                 refreshList(lv);
            }
        } else {
            // Just show the expanding progress if necessary; the list is
            // updated when the playlist manager reports back
            if (savedInstanceState == null) {
                // Busy manager: the expandable flag is recomputed only on a fresh start, since a
                // recreated activity restored it above; the spinner is shown only while expanding,
                // not while loading.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio63384_track_types, R.array.Radio63384_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio63384_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.attachContent(this,
            (LinearLayout)findViewById(R.id.contentLayout));

        AdHelper.attach(this);

        // Get display rotation
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read once here; a null default display leaves -1.
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The list position, not the playlist index, becomes each entry's item id, so
        // onContextItemSelected adds listOffset again. An invalid index adds nothing; a null item
        // still gets the sound and share entries but no track info entry.
        int position = info.position;
        int index = position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Offered only when ringtones are enabled and hasTelephony is true, the same check
            // setAsSound makes.
            if (ringtoneEnabled != false && hasTelephony() != false) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled != false) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled != false) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled != false) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /* package */ DownloadTask trackInfoTask;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog and refilled by every onPrepareDialog; onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Track info scroll offset, saved while the dialog is showing, restored in onCreate and set to
     * 0 by resetScrollY.
     */
    int scrollY;
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs once per id and the dialog is then reused, so content that
        // changes per showing is set in onPrepareDialog. The getting-info dialog is indeterminate
        // and has its own cancel listener.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_LOADING:
                dialog = DialogHelper.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new Radio63384PositiveButtonListener(this)).
                    setOnCancelListener(new Radio63384CancelListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new Radio63384ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share intent is built when the menu is created, so it carries the now-playing text
        // of that moment.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider =
                    (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName(SHARE_HISTORY_FILENAME);
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.applyMenuTheme(inflater, menu);
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // cancel(true) allows the running track info task to be interrupted; the pending item and
        // service reference are then dropped, and the image view's drawables are cleared before it
        // is released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        // Negative indexes are ignored; the superclass is called either way.
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Radio", "Play", "Radio63384");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio63384");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                // Shuffle items leave handled false, so after the mode changes the item is still
                // offered to ActionBarHelper and the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; without one nothing changes and
                // the item falls through to the helper and superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Short-circuits: ActionBarHelper is asked only for unhandled items, and the superclass
        // only if the helper declines.
        return handled ||
            ActionBarHelper.handleMenuItem(this, item) ||
            super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Scroll and player state are committed on every pause, so refreshList finds them when the
        // list is shown again.
        savePlaybackState();
        // onRetainNonConfigurationInstance sets this flag; each pause clears it.
        retainingConfig = false;
    }

    boolean showingTrackInfo;
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Every section below follows one rule: heading, divider and text are shown when the
            // field is non-empty and hidden otherwise. An empty title shows the track_has_no_title
            // string instead.
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                   if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                       titleText.setText(trackInfoTitle);
                   } else {
                       titleText.setText(getString(R.string.track_has_no_title));
                   }
               }

               final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               final View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                      artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                      textView.setText(trackInfoArtist);
                      textView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (artistHeading != null) {
                      artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }

              final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
              final View albumLine = trackInfoView.findViewById(R.id.album_line);
              textView = (TextView)trackInfoView.findViewById(R.id.album_text);
              if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                      albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                      albumLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                      textView.setText(trackInfoAlbum);
                      textView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (albumHeading != null) {
                      albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                      albumLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }

              final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
              final View yearLine = trackInfoView.findViewById(R.id.year_line);
              textView = (TextView)trackInfoView.findViewById(R.id.year_text);
              if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                      yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                      yearLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                      textView.setText(trackInfoYear);
                      textView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (yearHeading != null) {
                      yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                      yearLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }

              final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
              final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
              textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
              if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                      shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                      shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                      textView.setText(trackInfoShoutcast);
                      textView.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (shoutcastHeading != null) {
                      shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                      shoutcastLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }

              final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
              final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
              textView = (TextView)trackInfoView.findViewById(R.id.description_text);
              if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                      descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                      descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                      textView.setText(trackInfoDescription);
                      textView.setVisibility(View.VISIBLE);
                      final ScrollView scrollView =
                          (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                      if (scrollView != null) {
                          // The restorer is posted to the scroll view's queue, so it runs after
                          // this preparation has returned.
                          scrollView.post(new Radio63384ScrollRestorer(this, scrollView));
                      }
                  }
              } else {
                  if (descriptionHeading != null) {
                      descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                      descriptionLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                      textView.setVisibility(View.GONE);
                  }
              }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Get track info on a background thread
            AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams: a URI that hasNewBadHtml accepts starts a StreamMetadataTask;
                // otherwise StreamMetadata.empty() is delivered at once, which applyTrackInfo
                // treats like no metadata.
                if (audioItem.getType().isLiveStream()) {
                    final String trackUri = audioItem.getUri();
                    if (hasNewBadHtml(trackUri)) {
                        gettingTrackInfoItem = audioItem; // Be sure we have the correct item
                        final Radio63384StreamMetadataCallback callback =
                            new Radio63384StreamMetadataCallback(this, audioItem);
                        final StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackUri});
                    } else {
                        setTrackInfoResult(audioItem, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem; // Be sure we have the correct item
                    final Radio63384TrackInfoResultCallback callback =
                        new Radio63384TrackInfoResultCallback(this, audioItem);
                    // Assets are opened as folder/uri when the playlist has a folder, e.g. folder
                    // "tracks" and URI "a.mp3" give "tracks/a.mp3". An IOException clears the task
                    // and item and posts an error runnable instead of a result.
                    if (audioItem.isAsset()) {
                        // Read the metadata from the bundled asset
                        final MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String trackName = audioItem.getUri();
                            String trackFolder = playlist.getFolder();
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                trackName = trackFolder + "/" + trackName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio63384TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Anything that is neither live nor an asset is read remotely from its
                        // URI; the same callback type receives asset and remote results.
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no pending item a no-item runnable is posted and the failure is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Radio63384NoItemRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_LOADING) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    private boolean retainingConfig;
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status starts a new expansion and SAVED a
        // reload with the default max age; any other status does nothing here.
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();

            // Re-expand or reload depending on the playlist manager's status
            final PlaylistStatus status =
                Radio63384_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Get list state, we restore later...
        listState = savedInstanceState.getParcelable(LIST_STATE_TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore list state after resume complete
        if (listState != null) {
            // Applied in onResume and then cleared, so a restored list state is used only once.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list position and track info state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_TAG, listState);
        AudioItem audioItem = gettingTrackInfoItem;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register that activity started
        ActivityLifecycleHelper.onStart(this);

        ActionBarHelper.applyTheme(getSupportActionBar(), themeId);

        // Reloaded on each start so a changed preference takes effect without recreating the
        // activity.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Connect to audio service
        if (serviceBound == false && serviceBinding == false) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // completes does not bind again.
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev28487.app300367.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app300367.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Create audio service receiver and register to get broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while null, and onStop unregisters and
            // nulls it, pairing registration with the start and stop cycle; every filter includes
            // CATEGORY_DEFAULT.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app300367.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio63384AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create set ringtone receiver and register to get broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev28487.app300367.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev28487.app300367.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio63384SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create playlist manager receiver and register to get broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev28487.app300367.Radio63384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio63384PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If service is playing, show proper button
        updateNowPlaying();

        // Report that activity started
        Analytics.startSession(this, "Radio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save current playlist if not already done...
        if (playlistExpandable && !Radio63384_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so this save does not
            // overlap one in progress.
            savePlaylist();
        }

        // Cancel the loader task
        if (loaderTask != null) {
            // The loader task is cancelled with interruption and dropped on every stop.
            loaderTask.cancel(true);
            loaderTask = null;
        }

        if (serviceBound || serviceBinding) {
            // A completed or pending binding is undone; both flags are reset so the next onStart
            // binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next lookup searches the layout again, and the refresh
        // spinner is removed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);

        Analytics.endSession(this);
    }

    /**
     * Group ids for context menu entries; they stay distinct because onContextItemSelected
     * switches on the group id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_AFTER_CACHING = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_NEXT_AFTER = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_START = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_STOP_AND_CLEAR = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;
    /**
     * Shared by the load, expand and save requests to the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Radio63384_playlist.json";
    private static final String LIST_STATE_TAG = "listState";
    /**
     * Item id that onContextItemSelected passes straight to the superclass.
     */
    private static final int EXPANDABLE_LIST_CONTEXT_MENU_ITEM_FLAG = -1;
    /**
     * Ids for showDialog, matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_LOADING = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String SHARE_HISTORY_FILENAME = "share_history.xml";
    /**
     * KEY_INDEX and KEY_TOP live in the activity's private preferences, while the mode keys below
     * live in the AUDIO_ACTIVITY_SHARED_PREFERENCES_NAME file.
     */
    private static final String KEY_INDEX = "listIndex";
    private static final String KEY_TOP = "listTop";
    private static final String PLAYLIST_CURRENT_TAG = "currentTrack";
    private static final String PLAYER_STATE_TAG = "playerState";
    private static final String AUDIO_ACTIVITY_SHARED_PREFERENCES_NAME = "com.mivorio.dev28487.app300367.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Max age passed to loadPlaylist on a normal start and on restart; 0 is passed instead to
     * force a reload.
     */
    private static final long DEFAULT_REFRESH_MILLISECS = 86400000L;
    private static final int FROSTING_COLOR = 0x7F333333;
}
