/*
 * Checks UrlUtils against fixed strings and a local HTTP server. resolveUrl keeps an absolute URL
 * as given, resolves a relative name against the base's directory and a leading slash against its
 * host, and turns null into an empty string. isUrlReachable is true only when the server answers
 * 200. A 404, an empty string, a relative name and a file URL all give false rather than throwing.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
    @Test
    public void resolvesAbsoluteAndRelativeUrls() {
        assertEquals("http://example.com/a.mp3", UrlUtils.resolveUrl("http://example.com/a.mp3", "http://other.org/x/"));
        assertEquals("http://example.com/dir/b.mp3", UrlUtils.resolveUrl("b.mp3", "http://example.com/dir/list.pls"));
        assertEquals("http://example.com/c.mp3", UrlUtils.resolveUrl("/c.mp3", "http://example.com/dir/list.pls"));
        // A null URL yields an empty string, not null.
        assertEquals("", UrlUtils.resolveUrl(null, "http://example.com/"));
    }

    @Test
    public void reachableOnlyWhenServerAnswers200() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends no body; /missing has no context, so the server's own 404 answers
        // it.
        server.createContext("/ok", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(UrlUtils.isUrlReachable(base + "/ok"));
            assertFalse(UrlUtils.isUrlReachable(base + "/missing"));
            assertFalse(UrlUtils.isUrlReachable(""));
            assertFalse(UrlUtils.isUrlReachable("b.mp3"));
            assertFalse(UrlUtils.isUrlReachable("file:///tmp/"));
        } finally {
            server.stop(0);
        }
    }
}
