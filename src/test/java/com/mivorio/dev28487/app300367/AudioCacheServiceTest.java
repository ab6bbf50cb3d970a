/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a local HTTP server that serves
 * a 20000-byte body in three ways: normally, stalled after 100 bytes until a latch opens, and
 * labelled as HTML. Commands go in by calling onStartCommand directly. Robolectric only records
 * services started by the cache, so runStarted pulls each recorded intent (FileDownloader, a saver
 * or a loader) and starts that service itself. Results are seen by polling the broadcast history
 * while idling the main looper. The last two tests use AudioCacheMap alone, without the service.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by actions, extras and broadcasts, e.g. P + "extra.FROM_URI" is the url
     * extra.
     */
    static final String P = "com.mivorio.dev28487.app300367.";
    /**
     * Every path serves this body, and its length is sent as the content length.
     */
    static final byte[] SONG = new byte[20000];
    /**
     * Opened by tearDown or by the cancel test so that a stalled /slow.mp3 response can finish.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    Application app;
    AudioCacheService service;
    /**
     * Kept across runStarted calls so a later intent reaches the same FileDownloader instance,
     * which the cancel test needs.
     */
    ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", true));
        // The same bytes as song.mp3 but with an HTML content type, used to drive the error path.
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // The service is created but never bound; the tests call its methods directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    void send(com.sun.net.httpserver.HttpExchange ex, String type, boolean slow) throws java.io.IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, SONG.length);
        OutputStream out = ex.getResponseBody();
        // The first 100 bytes are flushed at once so the download can start and report DOWNLOADING
        // before a slow response stalls.
        out.write(SONG, 0, 100);
        out.flush();
        try {
            // Waits up to 10 seconds for the latch; exceptions from a client that went away are
            // swallowed so the exchange is still closed.
            if (slow) release.await(10, TimeUnit.SECONDS);
            out.write(SONG, 100, SONG.length - 100);
        } catch (Exception e) {
        }
        ex.close();
    }

    @After
    public void tearDown() {
        // Opening the latch first frees any handler still stalled, so the server stops without a
        // thread left waiting.
        release.countDown();
        server.stop(0);
        // Deletes the cached file at the service's own path for each url, so one test never sees
        // another test's download.
        for (String name : new String[] {"/song.mp3", "/slow.mp3", "/page.mp3"}) new File(service.getPath(base + name)).delete();
    }

    void start(String action, String extra, String value) {
        // Builds an action such as P + "AudioCache.action.DOWNLOAD" with one string extra and
        // delivers it with start id 1.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Starts the service AudioCacheService asked for, as the system would. */
    void runStarted() {
        // Takes the next recorded start intent; if none was recorded the intent is null and the
        // next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        // FileDownloader is created once and then only given new commands, while the saver or
        // loader, picked by its class-name suffix, is a fresh instance every time.
        if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
            if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class, intent).create();
            downloader.withIntent(intent).startCommand(0, 1);
        } else {
            Class<? extends Service> type = intent.getComponent().getClassName().endsWith("Saver") ? AudioCacheSaver.class : AudioCacheLoader.class;
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    Intent await(String action) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each
        // round so posted work can send its broadcasts.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Searches every broadcast sent since the test began, so an action sent earlier still
            // matches.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ((P + action).equals(intent.getAction())) return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action);
    }

    String download(String name) throws Exception {
        String url = base + name;
        // A DOWNLOAD command makes the cache record a FileDownloader start, which runStarted then
        // runs.
        start("DOWNLOAD", "FROM_URI", url);
        runStarted();
        return url;
    }

    @Test
    public void downloadStoresFileAndMarksItemDownloaded() throws Exception {
        List<CacheState> seen = new ArrayList<>();
        // Records every state the service announces, so the test can check that DOWNLOADED was
        // among them.
        service.addListener((key, state) -> seen.add(state));
        String url = download("/song.mp3");
        Intent done = await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        // Compares the stored file byte for byte with the body the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getCachedItem(url));
        assertTrue(seen.contains(CacheState.DOWNLOADED));
        // A STATUS_CHANGE broadcast must also have been sent for the download.
        await("AudioCache.broadcast.STATUS_CHANGE");
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String url = download("/page.mp3");
        // An HTML content type must end in ERROR, with no file left at the cache path.
        await("AudioCache.broadcast.ERROR");
        assertEquals(CacheState.ERROR, service.getCachedItem(url));
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = download("/slow.mp3");
        // Waiting for DOWNLOADING makes sure the transfer has started and is stalled before it is
        // cancelled.
        await("AudioCache.broadcast.DOWNLOADING");
        service.cancelDownload(url);
        // The cancel makes the cache record a command for FileDownloader, and runStarted delivers
        // it to the same instance.
        runStarted();
        // Opening the latch lets the stalled response continue so the blocked download can move
        // on.
        release.countDown();
        // Polls for CANCELLED for up to about 10 seconds, idling the looper so posted updates run.
        for (int i = 0; i < 500 && service.getCachedItem(url) != CacheState.CANCELLED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheState.CANCELLED, service.getCachedItem(url));
        // A cancelled download must leave no file behind.
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String url = download("/song.mp3");
        await("AudioCache.broadcast.DOWNLOADED");
        start("DELETE", "FROM_URI", url);
        // The DELETED broadcast carries the url of the item that was removed.
        assertEquals(url, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(service.getPath(url)).exists());
        // After a delete the item goes back to READY rather than NONE.
        assertEquals(CacheState.READY, service.getCachedItem(url));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        // Puts a state straight into the map with no download behind it.
        service.putItem("http://example.com/a.mp3", CacheState.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        await("AudioCache.broadcast.SAVED");
        // Overwriting the state before loading proves that the load brings back the saved
        // DOWNLOADED rather than keeping what is in memory.
        service.putItem("http://example.com/a.mp3", CacheState.ERROR);
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        await("AudioCache.broadcast.LOADED");
        assertEquals(CacheState.DOWNLOADED, service.getCachedItem("http://example.com/a.mp3"));
    }

    @Test
    public void onlyRunningHoldsAreUnexpired() {
        AudioCacheMap map = new AudioCacheMap();
        map.putItem("a", CacheState.READY);
        // A plain entry counts as expired; a timed entry counts as unexpired until its hold runs
        // out, and a 0 ms hold expires at once.
        map.putTimedItem("b", 60000, CacheState.QUEUED);
        map.putTimedItem("c", 0, CacheState.QUEUED);
        assertTrue(map.isExpired("a"));
        assertFalse(map.isExpired("b"));
        assertTrue(map.isExpired("c"));
        // An unknown key is neither expired nor known, and reads as NONE.
        assertFalse(map.isExpired("unknown"));
        assertEquals(CacheState.NONE, map.getCachedItem("unknown"));
    }

    @Test
    public void parcelCarriesItemsButNotListener() {
        AudioCacheMap map = new AudioCacheMap();
        map.putTimedItem("b", 60000, CacheState.QUEUED);
        map.putString("b", "audio/ogg");
        List<String> seen = new ArrayList<>();
        map.addListener((key, state) -> seen.add(key));
        Parcel parcel = Parcel.obtain();
        // Writes the map to a Parcel and reads it back to check what is carried across.
        parcel.writeParcelable(map, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        assertEquals(CacheState.QUEUED, copy.getCachedItem("b"));
        // The timed hold and the stored mime type both survive the round trip.
        assertFalse(copy.isExpired("b"));
        assertEquals("audio/ogg", copy.getMimeType("b"));
        // A change on the copy must not reach the original's listener, which shows that listeners
        // are not written to the parcel.
        copy.putItem("c", CacheState.READY);
        assertTrue(seen.isEmpty());
    }
}
