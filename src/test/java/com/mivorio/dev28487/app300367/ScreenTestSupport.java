/*
 * Base harness that the screen tests extend. Before each test it creates one real AudioService,
 * registers its binder so the screen's bind reaches it, and makes every ShadowMediaPlayer source a
 * ten-minute clip. launch builds the screen and then calls runServices. runServices drains
 * started-service intents from the shadow application: it runs the playlist manager's
 * onHandleIntent on the test thread and passes AudioService intents to the shared service. Helpers
 * click views, menu items and context menu items, poll for the track info dialog, and serve a
 * local status page whose reply the gate latch holds back.
 */
package com.mivorio.dev28487.app300367;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screen tests' harness: a station list screen with the real AudioService bound and its playlist manager run. */
abstract class ScreenTestSupport<S extends ListActivity> {
    private final Class<S> screenClass;
    /**
     * The playlist manager service class. runServices matches intents against its name, and
     * runManager builds a fresh instance of it for each intent.
     */
    private final Class<? extends IntentService> manager;
    Application app;
    AudioService service;
    ActivityController<S> controller;
    S screen;
    HttpServer server;
    /** The status page answers once this is open. */
    volatile CountDownLatch gate = new CountDownLatch(0);

    ScreenTestSupport(Class<S> screenClass, Class<? extends IntentService> manager) {
        this.screenClass = screenClass;
        this.manager = manager;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a duration of 600000 ms and a preparation delay of 0, so the
        // player prepares without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // One service per test. The screen binds to this same object and it also receives
        // onStartCommand, so the test reads the same state the screen sees.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Only tests that called startStatusPage have a server; stop(0) closes it without waiting.
        if (server != null) server.stop(0);
    }

    void launch() {
        launch(null);
    }

    void launch(Intent intent) {
        // setup takes the screen through create, start, resume and becoming visible; the intent
        // may be null.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        runServices();
    }

    /** Hands the intents the screen started to the playlist manager and AudioService, then delivers their broadcasts. */
    void runServices() {
        // At most 20 intents are handled per call, and the loop ends as soon as no started service
        // is queued. Each pass idles first, so work posted by the previous intent can start more
        // services.
        for (int i = 0; i < 20; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            if (name.equals(manager.getName())) {
                runManager(intent);
            } else if (name.equals(AudioService.class.getName()) && toService(intent)) {
                // Every call passes flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Whether runServices hands this AudioService intent on. */
    boolean toService(Intent intent) {
        return true;
    }

    /** The playlist manager's onHandleIntent, run on the test's thread. */
    void runManager(Intent intent) {
        try {
            // Reflection reaches the protected onHandleIntent, and the call runs synchronously. An
            // exception thrown inside it arrives as an InvocationTargetException, which becomes a
            // failing AssertionError.
            manager.getDeclaredMethod("onHandleIntent", Intent.class)
                    .invoke(Robolectric.buildService(manager, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    String titleOfRow(int row) {
        return ((AudioItem) screen.getListAdapter().getItem(row)).getTitle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** Opens the row's context menu as a long press does and picks the item with the given title. */
    void contextMenu(int row, int title) {
        ListView list = screen.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's child view is passed as the target view and the row number as both position
        // and id, as a long press on that row would.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by their visible title text, resolved from the same string
            // resource.
            if (item.getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(title));
    }

    /** The track info page; the loading dialog is an AlertDialog too. */
    AlertDialog waitForTrackInfo() throws InterruptedException {
        // Polls for about five seconds (100 passes of 50 ms) while the real request runs on
        // another thread.
        for (int i = 0; i < 100; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so the loading dialog has to be excluded
            // explicitly, and only a showing dialog counts.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) return (AlertDialog) dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("no track info dialog");
    }

    /** Starts a shoutcast status page on 127.0.0.1 that answers once the gate is open; returns its stream's url. */
    String startStatusPage() throws IOException {
        // Port 0 asks the system for a free port; the port it picks is read back for the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // The result of await is ignored, so after 10 seconds the page is sent even if the
                // gate is still closed. Only an interrupt leaves the request without a reply.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // The body carries the 128 and the Blue Tune that the tests assert as bitrate and
            // title.
            byte[] page = "<html><body>12,1,40,100,9,128,Blue Tune</body></html>".getBytes("ISO-8859-1");
            // The length passed is the exact byte count, so the client gets a fixed content
            // length.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The url's path is /stream, while only /7.html has a handler; the host and port are what
        // lead back to this server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
