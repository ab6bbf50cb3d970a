/*
 * Finds the launcher activity through the package manager and registers AudioService's binder
 * before building that activity. The order matters: the screen binds during its lifecycle, so the
 * binder has to be in place before setup(). Intent services that the screen started are then run
 * one at a time on the test thread, with the main looper idled after each, until the started queue
 * is empty. After that, the title and the text of each list row are printed. Finally the decor
 * view is drawn into a bitmap and saved as a PNG.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the manifest's MAIN/LAUNCHER activity (and the services it asks for), prints its title and rows and writes
 * target/launcher.png. Run with: mvn -B test -Dtest=ShowLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLauncher {
    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the intent for the package's MAIN/LAUNCHER activity; with no such activity this is
        // null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Robolectric binds no service by itself: the screens bind AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // any bindService calls made there receive the binder registered above.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Robolectric only records started services: hand the screen's IntentService requests
        // (its playlist manager) to them, as Android would, until none are left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            // Each started intent names its component class, which is loaded here to decide how to
            // run it.
            Class<?> service = Class.forName(started.getComponent().getClassName());
            // Started services that are not IntentService subclasses are taken off the queue
            // without running.
            if (IntentService.class.isAssignableFrom(service)) {
                // onHandleIntent is protected in IntentService, so it is reached by reflection and
                // made accessible before the call.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // The service gets create() and then onHandleIntent directly on this thread;
                // onStartCommand never runs. Any services it starts are therefore queued before
                // the loop idles the main looper and takes the next one.
                handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), started).create().get(), started);
            }
        }
        System.out.println("Screen: " + screen.getSimpleName() + ", title: " + activity.getTitle());
        // A screen without an android.R.id.list view gives null here, and the row loop is skipped.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view for every position.
            System.out.println("Row " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
        }
        View window = activity.getWindow().getDecorView();
        // Before layout the window can measure 0 by 0, and createBitmap rejects a zero width or
        // height, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist there.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first in child order. Each TextView, buttons included, gives its
     * text and a space; other leaf views give nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
