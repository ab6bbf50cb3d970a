/*
 * Starts Radio63079_PlaylistManager with explicit intents, as its screen does, and reads each
 * result from the last broadcast the application recorded. One test expands the bundled station
 * arrays, saves the playlist to a file and loads it back. Another covers a stale file and a
 * missing one, and the third cancels before an expand on the same service instance. The current
 * playlist and the status are read through static calls on the manager, so each test sets them
 * before relying on them.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Radio63079_PlaylistManager driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the screen-specific prefix, while extras use a shorter one
     * without the screen name, so the two constants are not interchangeable.
     */
    private static final String PREFIX = "com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev28487.app300367.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action, String filename) {
        // The action string picks the job and FILENAME names the file to use; CANCEL passes a null
        // filename.
        return new Intent(PREFIX + "action." + action, null, app, Radio63079_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        // Expanding fills the current playlist, so one with a known id is installed first; that id
        // is what the load test later expects back.
        Radio63079_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setId("Radio63079/list").build());
        return intent("EXPAND", "list.json").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio63079_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio63079_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio63079_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio63079_track_types);
    }

    /** Runs the intent on a new service and waits for the broadcast that ends it. */
    private Intent run(ServiceController<Radio63079_PlaylistManager> service, Intent intent) throws Exception {
        // Counting the broadcasts before the start lets the loop tell a new broadcast from those
        // left by earlier runs.
        int before = shadowOf(app).getBroadcastIntents().size();
        service.withIntent(intent).startCommand(0, 1);
        // Polls every 10 ms for up to 500 rounds, about five seconds. If nothing new arrives, the
        // last older broadcast is returned and the caller's action check fails.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().size() == before; i++) {
            Thread.sleep(10);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Intent run(Intent intent) throws Exception {
        // Each call uses a freshly created service, so only the manager's static state carries
        // over between runs.
        return run(Robolectric.buildService(Radio63079_PlaylistManager.class).create(), intent);
    }

    @Test
    public void expandSaveLoadGivesTheSameStations() throws Exception {
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", run(expand()).getAction());
        Playlist expanded = Radio63079_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("http://stream.example.com:8000/63079/one", expanded.getItem(0).getUri());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(intent("SAVE", "list.json")).getAction());
        assertEquals(PlaylistStatus.SAVED, Radio63079_PlaylistManager.getStatus(app));

        // Clearing the current playlist shows that the loaded one comes from the file and not from
        // memory.
        Radio63079_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run(intent("LOAD", "list.json")).getAction());
        Playlist loaded = Radio63079_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio63079/list", loaded.getId());
        for (int i = 0; i < 2; i++) {
            assertEquals(expanded.getItem(i).getUri(), loaded.getItem(i).getUri());
            assertEquals(expanded.getItem(i).getTitle(), loaded.getItem(i).getTitle());
            assertEquals(TrackType.LIVE_STREAM, loaded.getItem(i).getType());
        }
    }

    @Test
    public void loadOfStaleOrMissingFileIsNotLoaded() throws Exception {
        Radio63079_PlaylistManager.setCurrentPlaylist(null);
        FileOutputStream out = app.openFileOutput("old.json", 0);
        // A file whose saved value is 1000 and whose track list is empty must be rejected with
        // status STALE.
        out.write("{\"saved\":1000,\"tracks\":[]}".getBytes("UTF-8"));
        out.close();
        Intent stale = run(intent("LOAD", "old.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(intent("LOAD", "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertNull(Radio63079_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheNextExpand() throws Exception {
        ServiceController<Radio63079_PlaylistManager> service =
                Robolectric.buildService(Radio63079_PlaylistManager.class).create();
        // The cancel goes to the same service that then receives the expand, so the expand reports
        // CANCELLED_EXPANDING instead of finishing.
        service.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        Intent error = run(service, expand());
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio63079_PlaylistManager.getStatus(app));
    }
}
