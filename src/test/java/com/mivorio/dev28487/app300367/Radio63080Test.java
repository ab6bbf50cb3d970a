/*
 * Drives the Radio63080 screen through ScreenTestSupport, against a saved playlist file that each
 * test writes first when it needs one. The tests check the bundled list and the refresh of a saved
 * list, and the elapsed time that counts while playing and blinks while paused. They check the
 * track info dialog for a live stream's status page and for tagged or unreadable files, the
 * dialog's OK and cancel, and a loading dialog restored after the screen is recreated. Context
 * menus are built by hand and passed to the screen, and hidden dialog fields read as empty.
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
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Radio63080 screen's jobs, run as a user does, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio63080Test extends ScreenTestSupport<Radio63080> {
    public Radio63080Test() {
        // Hands the support class this screen and its playlist manager.
        super(Radio63080.class, Radio63080_PlaylistManager.class);
    }

    private TextView time() {
        return (TextView) screen.findViewById(R.id.time_current);
    }

    /** A saved playlist file, as an earlier visit of the screen leaves it. */
    private void writeSavedPlaylist(String[] urls, String[] titles, String[] types) throws Exception {
        // Uses Radio63080 as both id and name and gives every track a null description, one slot
        // per url.
        Playlist saved = new PlaylistBuilder("Radio63080", "Radio63080")
                .addTracks(urls, titles, new String[urls.length], types).build();
        // Uses the file name the screen reads on launch, so the next launch lists these tracks
        // instead of the bundled ones.
        new PlaylistFileStore(saved).write(app, "Radio63080_playlist.json");
    }

    /** Opens the row's context menu as a long press does and picks Track info. */
    private void trackInfo(int row) {
        ListView list = screen.getListView();
        // Building the menu directly and calling onCreateContextMenu with an
        // AdapterContextMenuInfo for the row stands in for a long press; the row's position also
        // serves as its id.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
        MenuItem item = menu.getItem(0);
        // Checks that Track info is the first item, so a reordered menu fails here instead of
        // opening some other entry.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), item.getTitle());
        screen.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views read as an empty string, so asserting "" covers both a hidden field and an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void stationListShowsItsTwoStationsAndARefreshExpandsTheSavedList() throws Exception {
        launch();
        String[] titles = app.getResources().getStringArray(R.array.Radio63080_track_titles);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[0], titleOfRow(0));
        assertEquals(titles[1], titleOfRow(1));

        writeSavedPlaylist(new String[] { "http://127.0.0.1:1/old" }, new String[] { "Old station" },
                new String[] { "live_stream" });
        // A second launch reads the file just written and lists its single station.
        launch();
        assertEquals(1, screen.getListAdapter().getCount());
        assertEquals("Old station", titleOfRow(0));

        // clickMenuItem returns whether the click was handled; the expanded list then replaces the
        // saved one and is written back, with two tracks in both the adapter and the file.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        runServices();
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(titles[1], titleOfRow(1));
        PlaylistFileStore store = new PlaylistFileStore();
        store.read(app, "Radio63080_playlist.json");
        assertEquals(2, store.toPlaylist(app).size());
    }

    @Test
    public void tappedStationPlaysAndItsTimeFollowsWhilePlayingAndBlinksWhilePaused() {
        launch();
        // Next is hidden on this screen from the start.
        assertEquals(View.GONE, visibility(R.id.next));
        shadowOf(screen.getListView()).performItemClick(1);
        runServices();
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(titleOfRow(1), service.getCurrentItem().getTitle());
        assertEquals(titleOfRow(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // 1.5 s of looper time shows 0:01 and one more second shows 0:02, so the display advances
        // once per second of playback.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("0:01", time().getText().toString());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", time().getText().toString());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Pausing hides the time at once, and it then toggles every 500 ms: visible after 500 ms,
        // hidden again after 1000 ms.
        assertEquals(View.INVISIBLE, time().getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time().getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time().getVisibility());
        // While paused, the shown time is the service's position formatted by TimeFormatter.
        assertEquals(TimeFormatter.format(service.getPosition()), time().getText().toString());

        // Play goes on with the paused station, and the blink ends.
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(titleOfRow(1), service.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time().getVisibility());
    }

    @Test
    public void liveStreamTrackInfoShowsItsStatusPageAndItsLoadingCanBeCancelled() throws Exception {
        writeSavedPlaylist(new String[] { startStatusPage() },
                new String[] { "Local FM" }, new String[] { "live_stream" });
        launch();

        trackInfo(0);
        AlertDialog info = waitForTrackInfo();
        // The title field joins the station name and the song title from the status page, with two
        // line separators between them.
        assertEquals("Local FM" + System.lineSeparator() + System.lineSeparator() + "Blue Tune",
                text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Cancelled while the page is still on its way: no info dialog follows.
        gate = new CountDownLatch(1);
        trackInfo(0);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        loading.cancel();
        // The latch is released only after the cancel, so the page arrives once the dialog is
        // already gone.
        gate.countDown();
        Thread.sleep(300);
        idle();
        assertFalse(loading.isShowing());
        assertFalse(info.isShowing());
        // The screen must have dropped its infoTask once the load was cancelled.
        assertNull(screen.infoTask);
    }

    @Test
    public void fileTrackInfoShowsItsTagsOrJustItsTitleAndUrl() throws Exception {
        String song = "http://127.0.0.1:1/song.mp3";
        // The retriever shadow is given tags for the song's URL, so a lookup for that track finds
        // them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The second track is an asset name the screen cannot open, which gives the untagged case.
        writeSavedPlaylist(new String[] { song, "missing.mp3" }, new String[] { "Song", "Jingle" },
                new String[] { "remote_file", "asset" });
        launch();

        trackInfo(0);
        AlertDialog info = waitForTrackInfo();
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Live", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // For a file, the description field shows its url.
        assertEquals(song, text(info, R.id.description_text));

        // The bundled file cannot be opened: the dialog still shows its title and url. (A new
        // screen: Robolectric prepares a managed dialog only when it creates it.)
        launch();
        trackInfo(1);
        info = waitForTrackInfo();
        assertEquals("Jingle", text(info, R.id.title_text));
        // Without tags, the artist field is hidden or empty, and text() reads either one as "".
        assertEquals("", text(info, R.id.artist_text));
        assertEquals("missing.mp3", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoDialogOkAndCancelCloseIt() throws Exception {
        writeSavedPlaylist(new String[] { "missing.mp3" }, new String[] { "Jingle" }, new String[] { "asset" });
        launch();
        trackInfo(0);
        AlertDialog info = waitForTrackInfo();
        // showingTrackInfo is true while the dialog is up, and both OK and cancel must reset it.
        assertTrue(screen.showingTrackInfo);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
        assertFalse(screen.showingTrackInfo);

        trackInfo(0);
        info = waitForTrackInfo();
        assertTrue(screen.showingTrackInfo);
        // Cancelling must reset the flag just as OK does.
        info.cancel();
        idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void loadingDialogWithoutItsItemAfterTheScreenIsRecreatedToastsTheFailure() throws Exception {
        // A live stream row, so Track info opens the loading dialog first.
        writeSavedPlaylist(new String[] { "http://127.0.0.1:1/stream" }, new String[] { "Local FM" },
                new String[] { "live_stream" });
        launch();
        trackInfo(0);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // The screen is rotated while loading: the restored loading dialog has no item to load.
        screen = controller.recreate().get();
        // A device restores the loading dialog with the screen; Robolectric leaves managed dialogs
        // out of the saved state, so this does what Activity.restoreManagedDialogs does.
        screen.showDialog(3);
        idle();
        // The restored dialog has no item to fetch, so the expected result is the
        // unable_to_get_track_info toast and no info dialog.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
