/*
 * Robolectric tests of AudioService playback over a three-track playlist. The track urls are
 * registered with ShadowMediaPlayer as 10-second media that prepares at once, so nothing is
 * fetched. Each command is an intent sent through startCommand, and the main looper is idled after
 * it. Results are read from the service's getters and from the broadcast history, gathered by
 * action with one extra taken from each broadcast.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev28487.app300367.";
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Every url points at loopback port 9; the shadow player never connects, so the
            // address only has to match the media info registered for it.
            String url = "http://127.0.0.1:9/track" + i + ".mp3";
            // Registers each url with the shadow player as 10000 ms long with no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(10000, 0));
            items.add(item("Track " + i, url));
        }
        playlist = playlist(items);
        // Bound as a screen binds it, then handed the playlist.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        // The PLAYER_TYPE 3 in the bind intent comes back in every STATE_CHANGED broadcast, as
        // playsTheItemOfThePlaylist checks.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a ServiceBinder whose getService gives the running service instance that
        // the tests drive.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).getService();
        service.setPlaylist(playlist);
        service.reset();
        service.setResumeOnLoad(false);
    }

    private static AudioItem item(String title, String url) {
        // A remote-file item with only a url and a title; the other fields are empty or null.
        return new AudioItem(url, title, "", TrackType.REMOTE_FILE, null, null, null);
    }

    private static Playlist playlist(List<AudioItem> items) {
        // Sequential, no repeat and starting at index 0; the tests change the repeat mode through
        // the service.
        return new Playlist("list", "List", "", "test", PlaylistExpandMode.AUTOMATIC, items, 0,
                PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX extra, for commands that act on the current track.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Delivers the intent to the same service instance, then idles the looper so posted work
        // and broadcasts finish before the test checks anything.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        // Collects the extra from every matching broadcast so far, in the order sent and as
        // strings; a missing extra becomes "null".
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private String current() {
        return service.getCurrentItem().getTitle();
    }

    @Test
    public void playsTheItemOfThePlaylist() {
        // Playing index 1 must broadcast Preparing and then Playing, each with player type 3, and
        // announce the title exactly once.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("3", "3"), extras("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(Arrays.asList("Track 1"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Track 1", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pausesStopsAndMovesToNextAndPrevious() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertSame(PlayerState.Paused, service.getPlayerState());
        // Play after pause resumes, so the history shows Playing without a new Preparing.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Track 1", current());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 0", current());
        send(service.getStopAction(), -1);
        // Every track change goes through Preparing again, and stop ends at Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    private String afterCompletion(RepeatMode mode, int index) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), index);
        // Idling 10.5 s of looper time lets the 10-second shadow track finish, so completion
        // handling runs before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        // Returns the current title if something is playing, otherwise the state name, such as
        // "Stopped".
        return service.isPlaying() ? current() : service.getPlayerState().name();
    }

    @Test
    public void completedTrackIsFollowedByTheRepeatMode() {
        // All four calls run on the same service and change only the repeat mode and the start
        // index: OFF moves on from 1 and stops after 2, ONE_TRACK replays 2, and ALL_TRACKS wraps
        // to 0.
        assertEquals("Track 2", afterCompletion(RepeatMode.OFF, 1));
        assertEquals("Stopped", afterCompletion(RepeatMode.OFF, 2));
        assertEquals("Track 2", afterCompletion(RepeatMode.ONE_TRACK, 2));
        assertEquals("Track 0", afterCompletion(RepeatMode.ALL_TRACKS, 2));
    }

    @Test
    public void reportsThePositionWhilePlaying() {
        send(service.getPlayAction(), 0);
        // Two seconds of looper time must give reports at 1000 and 2000 ms after the report sent
        // at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        List<String> positions = extras("POSITION_CHANGED", "SEEK_POSITION");
        // The first report comes as playback starts: the stream's tracked time runs on the wall
        // clock, so it may already be a millisecond or two past 0.
        assertTrue(Integer.parseInt(positions.get(0)) < 1000);
        assertEquals(Arrays.asList("1000", "2000"), positions.subList(1, positions.size()));
        send(service.getPauseAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // No reports come while paused, so the count stays at the start report plus two.
        assertEquals(3, extras("POSITION_CHANGED", "SEEK_POSITION").size());
    }

    @Test
    public void reportsAnErrorForASourceThatFails() {
        // This url has no registered media info, so the shadow player fails when it is loaded.
        service.setPlaylist(playlist(Arrays.asList(item("Gone", "http://127.0.0.1:9/gone.mp3"))));
        send(service.getPlayAction(), 0);
        // A source that fails never reaches Preparing, so Stopped is the only state broadcast.
        assertEquals(Arrays.asList("Stopped"), extras("STATE_CHANGED", "STATE"));
        // The error message begins with fixed text that names the item's title.
        assertTrue(extras("ERROR", "ERROR_MESSAGE").get(0).startsWith("Could not play Gone"));
    }
}
