/*
 * Runs SetRingtoneService under Robolectric with the same extras a screen sends, then waits for
 * the broadcast the service sends back and checks its action. The setRingtone helper starts the
 * service and returns the action of the last recorded broadcast, so both tests judge the outcome
 * only by that action. The first test serves four bytes from a local HTTP server and expects
 * RINGTONE_SET. It then reads the alarm default back through the content resolver and expects the
 * same bytes. The second test expects ERROR for a live stream.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys and broadcast actions are all built as P plus a name, so P has to match the
     * service's own constants for either test to pass.
     */
    private static final String P = "com.mivorio.dev28487.app300367.SetRingtoneService.";

    /**
     * Starts the service once with flags 0 and startId 1, then polls the recorded broadcasts. If
     * no broadcast is recorded within the wait, sent.get(-1) throws and the test fails.
     */
    private String setRingtone(AudioItem item, int type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The extras a screen puts.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // onHandleIntent runs on the service's worker thread.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // At most 200 waits of 50 ms each, about 10 seconds, ending as soon as one broadcast is
        // recorded.
        for (int i = 0; i < 200 && sent.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The last broadcast counts, so an earlier progress broadcast would not decide the result.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void copiesRegistersAndSetsTheItemsAudio() throws Exception {
        byte[] audio = {1, 2, 3, 4};
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tune.mp3", exchange -> {
            // The content length is 4, so the client reads exactly the four audio bytes.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tune.mp3";
            assertEquals(P + "RINGTONE_SET", setRingtone(new AudioItem(url, "Tune", "", TrackType.REMOTE_FILE, null, null, null), RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopping in finally frees the port even when the assertion fails; by then the
            // broadcast has arrived, so the download is over.
            server.stop(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        // This is the URI the service stored as the alarm default; reading it proves the bytes
        // were copied and registered, not just downloaded.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The 8-byte buffer leaves room for more than four stored bytes to show up as a read count
        // other than 4.
        byte[] copy = new byte[8];
        try (InputStream in = app.getContentResolver().openInputStream(set)) {
            assertEquals(4, in.read(copy));
        }
        // Only the first four bytes are compared, because the rest of the buffer stays zero.
        assertArrayEquals(audio, Arrays.copyOf(copy, 4));
    }

    @Test
    public void refusesALiveStream() throws Exception {
        // No server runs for this URL, so ERROR follows from the LIVE_STREAM type alone.
        assertEquals(P + "ERROR", setRingtone(new AudioItem("http://127.0.0.1:9/live", "Radio", "", TrackType.LIVE_STREAM, null, null, null), RingtoneManager.TYPE_RINGTONE));
    }
}
