/*
 * Drives the Radio63079 screen through ScreenTestSupport, which provides the app, screen, service
 * and gate fields and the launch, click, menu, context-menu and idle helpers used here. The tests
 * cover the bundled list and a refresh that writes the playlist file, and play controls that
 * follow the service. They also cover the shuffle and repeat toggles with their toasts and stored
 * preference, a live stream's track info from a status page the test serves, sharing, and
 * go-to-current-track when nothing plays.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Radio63079 screen's jobs, run as a user does, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio63079Test extends ScreenTestSupport<Radio63079> {
    /**
     * Hands the support class the screen class and the playlist manager service class that go with
     * it.
     */
    public Radio63079Test() {
        super(Radio63079.class, Radio63079_PlaylistManager.class);
    }

    @Override
    boolean toService(Intent intent) {
        // True for action intents that are not start requests. An action such as
        // PlaylistManager.action.EXPAND qualifies, while one ending in START does not, and neither
        // does any action without ".action.".
        return intent.getAction().contains(".action.") && !intent.getAction().endsWith("START");
    }

    @Test
    public void stationListShowsBundledStationsThenTheRefreshedPlaylist() {
        launch();
        // The bundled title array is the reference: the first launch lists exactly its two
        // entries, in order.
        String[] titles = app.getResources().getStringArray(R.array.Radio63079_track_titles);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[0], titleOfRow(0));
        assertEquals(titles[1], titleOfRow(1));

        menu(R.id.refresh);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[1], titleOfRow(1));
        // The refresh leaves the saved playlist file in the app's files directory under the
        // screen's name.
        assertTrue(new java.io.File(app.getFilesDir(), "Radio63079_playlist.json").exists());
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollowTheService() {
        launch();
        shadowOf(screen.getListView()).performItemClick(1);
        // The player state is read only after the services have run the play request.
        runServices();
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(titleOfRow(1), text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After three seconds of looper time, the elapsed display reads 0:02 or 0:03, depending on
        // where the second boundary falls.
        assertTrue(text(R.id.time_current).matches("0:0[23]"));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        // Previous from row 1 moves to row 0 and next returns to row 1, and the title view follows
        // each move.
        click(R.id.prev);
        assertEquals(titleOfRow(0), text(R.id.track_title));
        click(R.id.next);
        assertEquals(titleOfRow(1), text(R.id.track_title));

        click(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        // Stop clears the title and brings the play button back.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheBoxesAndTheMenu() {
        launch();
        click(R.id.indicator_shuffle_box);
        // Each box click flips the mode and shows a toast; repeat cycles through one track, all
        // tracks and off, in that order.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());

        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        // The repeat choice is stored in shared preferences under REPEAT_MODE as the enum's name.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.mivorio.dev28487.app300367.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndCanBeCancelled() throws Exception {
        // The saved playlist points at the status page started by the test, so the launched screen
        // lists that one live stream.
        writeSavedPlaylist(startStatusPage());
        launch();

        contextMenu(0, R.string.audio_context_menu_track_info);
        AlertDialog info = waitForTrackInfo();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Blue Tune"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_bitrate, 128)));

        // Cancelled while the page is still on its way: no info dialog follows.
        info.dismiss();
        // This latch is counted down only after the loading dialog is cancelled, so the page is
        // still pending when the cancel happens.
        gate = new CountDownLatch(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        loading.cancel();
        gate.countDown();
        // The sleep and idle give a late page time to arrive and be posted; after that, no dialog
        // may show and trackInfoLoader must be null.
        Thread.sleep(300);
        idle();
        assertFalse(loading.isShowing());
        assertFalse(info.isShowing());
        assertEquals(null, screen.trackInfoLoader);
    }

    /** The station list the playlist manager saved earlier, with one live stream on the test's server. */
    private void writeSavedPlaylist(String streamUrl) throws Exception {
        // A single LIVE_STREAM item, with the last three constructor arguments left null.
        AudioItem local = new AudioItem(streamUrl, "Local Radio", "On 127.0.0.1", TrackType.LIVE_STREAM, null, null, null);
        Playlist saved = new PlaylistBuilder(app).setId("Radio63079/radio_playlist_300367_28487_63079")
                .setExpandMode(PlaylistExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwner(Radio63079.class.getName())
                .withTracks(java.util.Collections.singletonList(local)).build();
        // Written under the file name the screen reads, Radio63079_playlist.json, before the
        // screen is launched.
        new PlaylistFileStore(saved).write(app, "Radio63079_playlist.json");
    }

    @Test
    public void shareFromTheContextMenuSendsTheListeningToText() {
        launch();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AudioItem station = (AudioItem) screen.getListAdapter().getItem(1);
        // A live stream's address follows its title, so others can tune in.
        assertEquals(screen.getString(R.string.listening_to, station.getTitle() + " " + station.getUri()),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        launch();
        // With nothing playing, the menu item shows the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
