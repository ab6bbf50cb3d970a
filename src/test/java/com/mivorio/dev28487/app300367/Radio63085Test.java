/*
 * Drives the Radio63085 screen through the shared harness: launching it, tapping rows, clicking
 * controls and menu items, and opening context menus. After each action it checks the list
 * adapter, the bound AudioService's state, toasts, saved preferences and the playlist file in the
 * app's files directory. Every action is followed by runServices, so intents the screen starts
 * reach the playlist manager and the service before the assertions run. The track info test also
 * starts a local HTTP status page whose answer is held by the shared gate latch. That lets one
 * request finish at once and the next be cancelled while it still waits.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Radio63085 screen's jobs, run as a user does, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio63085Test extends ScreenTestSupport<Radio63085> {
    /**
     * Name of the playlist file in the app's files directory. The refresh test deletes it and
     * expects a refresh to write it again, and the track info test writes it before launch so the
     * screen starts with its one station.
     */
    private static final String FILE = "Radio63085_playlist.json";

    public Radio63085Test() {
        super(Radio63085.class, Radio63085_PlaylistManager.class);
    }

    @Override
    boolean toService(Intent intent) {
        // runServices takes intents whose action ends in START off the queue but never passes them
        // to onStartCommand for this screen. Every other AudioService intent is handed on, as in
        // the base harness.
        return !intent.getAction().endsWith("START");
    }

    @Test
    public void stationListIsExpandedByThePlaylistManagerAndRefreshed() {
        launch();
        String[] titles = app.getResources().getStringArray(R.array.Radio63085_track_titles);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[0], titleOfRow(0));
        assertEquals(titles[1], titleOfRow(1));
        File saved = new File(app.getFilesDir(), FILE);
        // The delete must succeed, which proves launch already wrote the file. After this, only
        // the refresh below can make the file exist again.
        assertTrue(saved.delete());

        // menu runs runServices after the click, so the manager's refresh work is finished before
        // the checks below.
        menu(R.id.refresh);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[1], titleOfRow(1));
        assertTrue(saved.exists());
        // After a refresh the manager reports SAVED for this screen, tying its status to the file
        // that was just rewritten.
        assertEquals(PlaylistStatus.SAVED, Radio63085_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollowTheService() {
        launch();
        shadowOf(screen.getListView()).performItemClick(1);
        // The item click only starts intents; runServices hands them to the service so the state
        // checks below see the result.
        runServices();
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(titleOfRow(1), text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // 3500 ms of player time shows as 0:03, because TimeFormatter drops the part under a full
        // second (999 ms gives 0:00).
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        click(R.id.prev);
        assertEquals(titleOfRow(0), text(R.id.track_title));
        click(R.id.next);
        assertEquals(titleOfRow(1), text(R.id.track_title));

        click(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        // Stop clears the title text to an empty string and brings the play button back.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheBoxesAndTheMenu() {
        launch();
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

        // The repeat box cycles through current song, all songs and off, so three clicks return it
        // to off.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Read from the service's own playlist here, not from the screen's playlist field.
        assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        // The menu choice is stored by name under REPEAT_MODE in the AudioActivity preferences
        // file.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.mivorio.dev28487.app300367.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndCanBeCancelled() throws Exception {
        // A saved playlist whose station is the local server; the screen loads it at start.
        String stream = startStatusPage();
        // Written before launch, so the screen loads this one-station list instead of the two
        // default titles. The track's url points at the local status page server.
        new PlaylistFileStore(new PlaylistBuilder(app).setId("Radio63085/radio_playlist_300367_28487_63085")
                .setExpandMode(PlaylistExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwner(Radio63085.class.getName())
                .addTracks(new String[] { stream }, new String[] { "Local" }, new String[] { "" },
                        new String[] { "live_stream" }).build()).write(app, FILE);
        launch();
        assertEquals("Local", titleOfRow(0));

        contextMenu(0, R.string.audio_context_menu_track_info);
        // The gate starts at count 0, so this first request is answered at once and the dialog
        // shows the title and the 128 bitrate from the page body.
        AlertDialog info = waitForTrackInfo();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Blue Tune"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_bitrate, 128)));

        // Cancelled while the page is still on its way: no info dialog follows.
        info.dismiss();
        // A new closed latch makes the server hold its next answer, so the loading dialog is still
        // up when it is cancelled.
        gate = new CountDownLatch(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        loading.cancel();
        // The gate opens only after the cancel, so the held response arrives late. The sleep gives
        // the background request time to finish, and idle runs whatever it posted to the main
        // thread.
        gate.countDown();
        Thread.sleep(300);
        idle();
        assertFalse(loading.isShowing());
        assertFalse(info.isShowing());
        // Cancelling must also leave the screen's downloadTask field null.
        assertNull(screen.downloadTask);
    }

    @Test
    public void shareFromTheContextMenuSendsTheListeningToText() {
        launch();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String uri = app.getResources().getStringArray(R.array.Radio63085_track_files)[1];
        // The shared text is listening_to filled with the row's title, a space and that row's url
        // from Radio63085_track_files.
        assertEquals(screen.getString(R.string.listening_to, titleOfRow(1) + " " + uri),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
