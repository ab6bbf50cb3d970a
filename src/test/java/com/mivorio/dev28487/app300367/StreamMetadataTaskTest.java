/*
 * Serves a status page from a local HTTP server whose status code and body each fetch sets, and
 * points StreamMetadataTask at a /stream URL on the same host and port. Only /7.html is answered,
 * so the parsed results show the task reads that page rather than the stream path. Every callback
 * to the listener is appended to heard in arrival order: metadata objects as they are, errors as
 * the code and the URL. The tests read heard by index, so the number and order of callbacks per
 * fetch are part of what they check.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {
    private HttpServer server;
    private String stream;
    /**
     * status and page are written on the test thread but read on the server's handler thread,
     * hence volatile.
     */
    private volatile int status;
    private volatile String page;
    /**
     * Filled on the main looper as the task's callbacks are delivered, and never cleared between
     * fetches in a test.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            // A body length of 0, as for the 404 with an empty page, makes HttpServer use chunked
            // encoding; close() then ends the empty response.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Uses a new task for each fetch, because an AsyncTask executes only once. get waits up to 10
     * seconds for the background work, and idling the main looper then delivers the listener
     * callbacks. Without that idle step heard would stay empty.
     */
    private void fetch(int code, String body) throws Exception {
        status = code;
        page = body;
        StreamMetadataTask task = new StreamMetadataTask(new TrackListener() {
            public void onTrackLoaded(StreamMetadata metadata) {
                heard.add(metadata);
            }

            public void onTrackError(String url, int error) {
                heard.add(error + " " + url);
            }
        });
        task.execute(stream);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStream() throws Exception {
        // The HTML tags are dropped, and the comma-separated fields map in order to current
        // listeners 12, status 1, peak 40, max 100, unique 9 and bitrate 128. The title keeps its
        // own comma, so everything after the sixth field stays one title.
        fetch(200, "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
        StreamMetadata m = (StreamMetadata) heard.get(0);
        assertEquals("12 1 40 100 9 128 Artist - Song, Live", m.getCurrentListeners() + " " + m.getStreamStatus() + " "
                + m.getPeakListeners() + " " + m.getMaxListeners() + " " + m.getUniqueListeners() + " "
                + m.getBitrate() + " " + m.getSongTitle());
    }

    @Test
    public void reportsAMissingOrUnreadablePageThenEmptyMetadata() throws Exception {
        // Each failing fetch adds two entries, an error and then a metadata. The 404 gives error
        // -1, the page without numbers gives -3, and the non-numeric peak field "x" also gives -3.
        // Index 3 is left unchecked.
        fetch(404, "");
        fetch(200, "<html><body>SHOUTcast Administrator</body></html>");
        fetch(200, "1,1,x,4,5,6,Song");
        assertEquals("-1 " + stream, heard.get(0));
        assertEquals("-3 " + stream, heard.get(2));
        assertEquals("-3 " + stream, heard.get(4));
        // assertSame shows that empty() hands back one shared instance, so callers can compare
        // against it by identity.
        assertSame(StreamMetadata.empty(), heard.get(1));
        assertSame(StreamMetadata.empty(), heard.get(5));
    }
}
