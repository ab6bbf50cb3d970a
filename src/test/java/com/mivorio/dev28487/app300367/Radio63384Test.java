/*
 * Tests the Radio63384 screen opened from the app's home list rather than built directly, so the
 * screen receives the intent the home row starts. Each action then goes through runServices. This
 * class tightens the harness's menu helper, so every menu click must be handled by the screen.
 * Besides the list, playback, shuffle and repeat, track info and share checks of the sibling
 * tests, it checks two more things. A chosen shuffle mode must survive a list refresh, and
 * cancelling track info must clear both the task and the item being fetched.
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
import android.widget.ListView;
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

/** The Radio63384 screen's jobs, run as a user does, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio63384Test extends ScreenTestSupport<Radio63384> {
    public Radio63384Test() {
        super(Radio63384.class, Radio63384_PlaylistManager.class);
    }

    /** Opens the screen as a user does: its row on the app's main screen. */
    private void launchFromHome() throws Exception {
        // Row 4 of the home list is expected to open Radio63384; the component assertion below
        // fails if that row opens anything else.
        ListView rows = HomeTest.startApp().findViewById(android.R.id.list);
        // The click passes the row's child view with position 4 and id 4. idle then runs any start
        // that home posted, so it is recorded.
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Radio63384.class.getName(), opened.getComponent().getClassName());
        // The screen is built with the very intent home started, so it sees the same action and
        // extras.
        launch(opened);
    }

    @Override
    void menu(int id) {
        // Fails when the screen does not handle the item, whereas the base helper ignores the
        // result of clickMenuItem.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        runServices();
    }

    @Test
    public void stationListComesFromThePlaylistManagerAndARefreshExpandsItAgain() throws Exception {
        launchFromHome();
        String[] titles = app.getResources().getStringArray(R.array.Radio63384_track_titles);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[0], titleOfRow(0));
        assertEquals(titles[1], titleOfRow(1));
        File saved = new File(app.getFilesDir(), "Radio63384_playlist.json");
        // Launching from home writes the playlist file.
        assertTrue(saved.exists());

        // The result of delete is not checked; the exists check after the refresh is what shows
        // that refresh wrote the file again.
        saved.delete();
        Playlist shown = screen.playlist;
        menu(R.id.refresh);
        // Refresh installs a new Playlist object.
        assertTrue(shown != screen.playlist);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[1], titleOfRow(1));
        assertTrue(saved.exists());
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollowTheService() throws Exception {
        launchFromHome();
        shadowOf(screen.getListView()).performItemClick(1);
        runServices();
        assertEquals(PlayerState.Playing, service.getPlayerState());
        // Both the service's current item and the title view must name the tapped row.
        assertEquals(titleOfRow(1), service.getCurrentItem().getTitle());
        assertEquals(titleOfRow(1), text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // Three seconds of looper time must move the elapsed time off 0:00; the exact value is not
        // pinned.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The elapsed time follows the stream's position reports.
        assertFalse(text(R.id.time_current).equals("0:00"));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        click(R.id.prev);
        assertEquals(titleOfRow(0), text(R.id.track_title));
        click(R.id.next);
        assertEquals(titleOfRow(1), text(R.id.track_title));

        click(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheBoxesAndTheMenu() throws Exception {
        launchFromHome();
        click(R.id.indicator_shuffle_box);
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

        // The mode chosen survives a refresh of the list.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        menu(R.id.refresh);
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        // Stored by name under REPEAT_MODE in the same AudioActivity preferences file that the
        // other screen tests check.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.mivorio.dev28487.app300367.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageAndCanBeCancelled() throws Exception {
        // A saved playlist the manager loads: one live stream on the test's server.
        Playlist saved = new PlaylistBuilder("Radio63384/radio_playlist_300367_28487_63384", null)
                .addTracks(new String[] { startStatusPage() },
                        new String[] { "Local Station" }, new String[] { "" }, new String[] { "live_stream" })
                .build();
        // Written under the file name the screen uses, before the home launch, so the first row is
        // this station.
        new PlaylistFileStore(saved).write(app, "Radio63384_playlist.json");
        launchFromHome();
        assertEquals("Local Station", titleOfRow(0));

        contextMenu(0, R.string.audio_context_menu_track_info);
        // First request: the gate is at count 0, so the page answers at once.
        AlertDialog info = waitForTrackInfo();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Blue Tune"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_bitrate, 128)));

        // Cancelled while the page is still on its way: no info dialog follows.
        info.dismiss();
        // A closed latch holds the next answer until after the cancel.
        gate = new CountDownLatch(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        loading.cancel();
        gate.countDown();
        // Gives the late answer time to arrive off the main thread; idle then runs whatever it
        // posted.
        Thread.sleep(300);
        idle();
        assertFalse(loading.isShowing());
        assertFalse(info.isShowing());
        assertNull(screen.trackInfoTask);
        // Cancelling clears both the running task and the item it was fetching info for.
        assertNull(screen.gettingTrackInfoItem);
    }

    @Test
    public void shareFromTheContextMenuSendsTheListeningToTextWithTheStreamUri() throws Exception {
        launchFromHome();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is built from the adapter's own item: its title and uri joined by a
        // space.
        AudioItem item = (AudioItem) screen.getListAdapter().getItem(1);
        assertEquals(screen.getString(R.string.listening_to, item.getTitle() + " " + item.getUri()),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
