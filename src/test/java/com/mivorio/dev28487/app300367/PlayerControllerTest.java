/*
 * Exercises PlayerController's state guard against the MediaPlayer shadow. preparedStream
 * registers the stream with the shadow, sets it as the source and prepares it, after which the
 * controller must report PREPARED. The tests then check which calls are refused with
 * IllegalStateException in that state and after release, and how the reported position moves
 * through playback, pause and seek.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    private static final String STREAM = "http://radio.example.com/live";

    private static PlayerController preparedStream() throws Exception {
        // A MediaInfo with zero duration and zero preparation delay lets prepareAsync complete as
        // soon as the main looper is idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(0, 0));
        PlayerController controller = new PlayerController();
        controller.setDataSource(STREAM);
        controller.mediaPlayer.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaPlayerState.PREPARED, controller.state);
        return controller;
    }

    /**
     * Passes only when the command throws IllegalStateException; any other exception escapes and
     * ends the test with an error.
     */
    private static void assertRefused(Runnable command) {
        try {
            command.run();
            fail("command allowed");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void refusesCommandsTheStateDoesNotAllow() throws Exception {
        PlayerController controller = preparedStream();
        assertRefused(() -> {
            try {
                controller.setDataSource(STREAM);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        assertRefused(controller::pause); // not allowed in PREPARED
        // Unlike pause, seekTo is accepted in PREPARED.
        controller.seekTo(0);

        controller.release();
        // After release, getCurrentPosition reads 0 and isPlaying reads false instead of throwing,
        // while the commands below are still refused.
        assertEquals(0, controller.getCurrentPosition());
        assertFalse(controller.isPlaying());
        assertRefused(() -> controller.setLooping(true));
        assertRefused(() -> controller.seekTo(10));
    }

    @Test
    public void tracksStreamPositionAcrossPauseAndSeek() throws Exception {
        PlayerController controller = preparedStream();
        // PlayerController has no start(): the test starts the player and records STARTED.
        controller.mediaPlayer.start();
        controller.setState(MediaPlayerState.STARTED);
        controller.seekTo(30000);
        Thread.sleep(50);
        controller.pause();
        int paused = controller.getCurrentPosition();
        // A seek to 30000 ms followed by about 50 ms of play gives at least 30050; the 40000 bound
        // allows for slow runs.
        assertTrue("position " + paused, paused >= 30050 && paused < 40000);
        Thread.sleep(50);
        // While the player is paused, the position must stay fixed across the second sleep.
        assertEquals(paused, controller.getCurrentPosition());

        controller.seekTo(5000);
        assertEquals(5000, controller.getCurrentPosition());
    }
}
