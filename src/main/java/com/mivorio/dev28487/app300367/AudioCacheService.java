/*
 * Runs as an Android service that keeps a cache map of audio URLs and their states, forwards every
 * CacheManager call to that map, and drives separate services that download, save and load by
 * sending them intents. In onCreate it registers three receivers for those services' broadcasts,
 * and in onDestroy it removes them, starts a last save of pendingSave and drops the map.
 * savingFile, loadingFile, pendingSave and pendingLoad are shared state: they stop the same file
 * being saved or loaded twice, and they let a load wait behind a save. Results go out as
 * broadcasts with actions under the AudioCache prefix.
 */
package com.mivorio.dev28487.app300367;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The CacheManager methods delegate to cache and return a neutral value when it is null, which
 * happens after onDestroy: false, CacheState.NONE, CacheItem.empty() or "". The put methods then
 * drop the write without telling the caller.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * The constructor sets this, onCreate may replace it, and onDestroy nulls it, so every method
     * here checks it for null before use.
     */
    CacheManager cache;
    private final Handler handler;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * savingFile and loadingFile hold the names last passed to startSave and startLoad; a request
     * for the same name is skipped. onCreate and onDestroy reset them to "".
     */
    String savingFile;
    boolean saving;
    String loadingFile;
    boolean loading;

    /**
     * Holds a single listener: each addListener call replaces the earlier one. It is kept on the
     * service, not passed to cache.
     */
    CacheListener listener;

    /**
     * An empty string means no pending file; startLoad clears pendingLoad once it starts loading
     * that same file.
     */
    String pendingSave;
    String pendingLoad;

    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
        this.pendingSave = "";
        this.pendingLoad = "";
    }

    @Override
    public void putInt(String key, int value) {
        if (cache != null) cache.putInt(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        if (cache != null) cache.putBoolean(key, value);
    }

    @Override
    public void putString(String key, String value) {
        if (cache != null) cache.putString(key, value);
    }

    @Override
    public boolean containsKey(String url){
        return cache != null ? cache.containsKey(url) : false;
    }

    @Override
    public boolean isExpired(String url){
        return cache != null ? cache.isExpired(url) : false;
    }

    @Override
    public void putItem(String url, CacheState state) {
        if (this.cache != null) this.cache.putItem(url, state);
    }

    @Override
    public void putTimedItem(String url, final int millis, final CacheState state) {
        if (this.cache != null) this.cache.putTimedItem(url, millis, state);
    }

    @Override
    public CacheState getCachedItem(String url) {
        return cache != null ? this.cache.getCachedItem(url) : CacheState.NONE;
    }

    @Override
    public CacheItem getItem(String url) {
        return cache != null ? this.cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public String getPath(String url) {
        return cache != null ? this.cache.getPath(url) : "";
    }

    @Override
    public String getDirectory() {
        return cache != null ? this.cache.getDirectory() : "";
    }

    @Override
    public String getUrl(String path) {
        return cache != null ? this.cache.getUrl(path) : "";
    }

    @Override
    public String getMimeType(String path) {
        return cache != null ? this.cache.getMimeType(path) : "";
    }

    @Override
    public void addListener(CacheListener listener) {
        // Stores the listener on the service only; onCreate gives the cache its own
        // ServiceCacheListener instead.
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        // replace a missing or shared empty cache with a fresh one
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Sends cache changes back to this service; onDestroy undoes this with addListener(null)
        // before it releases the map.
        cache.addListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only while its field is null, so registration
        // happens once per service life; onDestroy nulls the fields again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app300367.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev28487.app300367.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev28487.app300367.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev28487.app300367.FileDownloader.broadcast.ERROR");
            // Broadcasts must carry the default category to match; the other two filters below do
            // the same.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app300367.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev28487.app300367.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev28487.app300367.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset only when the saver receiver is first registered, so a
                // stale savingFile cannot block a new save of the same name.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From Android 13 (Tiramisu) on, the call passes RECEIVER_NOT_EXPORTED so only broadcasts from
     * this app reach the receivers; older versions use the two-argument overload, which has no
     * flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only when it was registered, since unregistering an
        // unknown receiver throws IllegalArgumentException.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This must run while cache is still non-null, because startSave returns at once without
        // it. savingFile was just reset to "", so the save is not skipped as a duplicate; an empty
        // pendingSave does nothing.
        startSave(pendingSave);
        if (cache != null) cache.addListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Unknown actions fall through to START_NOT_STICKY, so Android does not restart the
        // service after killing it. START and SET_ITEM only ensure the service is running.
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.mivorio.dev28487.app300367.AudioCache.action.START")) {
            // no action needed
        } else if (intentAction.equals("com.mivorio.dev28487.app300367.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below does the same.
            if (file == null || file.length() == 0) file = "com.mivorio.dev28487.app300367_cache.dat";
            startSave(file);
        } else if (intentAction.equals("com.mivorio.dev28487.app300367.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
            if (file == null || file.length() == 0) file = "com.mivorio.dev28487.app300367_cache.dat";
            startLoad(file);
        } else if (intentAction.equals("com.mivorio.dev28487.app300367.AudioCache.action.SET_ITEM")) {
            // no action needed
        } else if (intentAction.equals("com.mivorio.dev28487.app300367.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing URI reaches download as null,
            // which returns false.
            download(intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev28487.app300367.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", false));
        } else if (intentAction.equals("com.mivorio.dev28487.app300367.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Skips an empty name, a released cache, or a name equal to savingFile. The map is sent whole
     * as an intent extra, and the cast holds because the constructor and onCreate only ever assign
     * an AudioCacheMap.
     */
    private void startSave(final String file) {
        if (file == null || file.length() == 0) return;
        if (cache == null) return;
        //don't save the same file again
        if (file.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILENAME", file);
        // The saving state is set before startService, so a second request for the same file made
        // before the saver finishes is dropped.
        saving = true;
        savingFile = file;
        startService(intent);
    }

    /**
     * Uses the same guards as startSave but sends only the file name, not the map. Example: with
     * pendingLoad "a.dat", startLoad("a.dat") starts the loader and clears pendingLoad; a second
     * startLoad("a.dat") then returns early because loadingFile is "a.dat".
     */
    void startLoad(final String file) {
        if (file == null || file.length() == 0) return;
        if (cache == null) return;
        //don't load the same file again
        if (file.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILENAME", file);
        loading = true;
        loadingFile = file;
        startService(intent);
        //clear any pending load
        if (file.equals(pendingLoad)) pendingLoad = "";
    }

    /**
     * With no pendingSave the file loads at once. Otherwise a different file is parked in
     * pendingLoad and pendingSave is saved first. Example: pendingSave "old.dat" and file
     * "new.dat" give pendingLoad "new.dat" and start saving "old.dat". Asking for "old.dat" itself
     * just clears pendingLoad.
     */
    public void setCacheFile(final String file) {
        if (file == null || file.length() == 0) return;
        if (pendingSave == null || pendingSave.length() == 0) {
            //first load, just load the new file
            startLoad(file);
        } else {
            //start loading the file after all saving is complete
            if (!file.equals(pendingSave)) {
                pendingLoad = file;
                startSave(pendingSave);
            } else {
                //the requested file is already the current cache file
                pendingLoad = "";
            }
        }
    }

    /**
     * Acts only on DOWNLOADING; QUEUED and every other state are ignored, so an item that is still
     * queued cannot be cancelled here. The CANCEL intent names FileDownloader by class and
     * identifies the download by its URL.
     */
    public void cancelDownload(final String url) {
        if (cache == null) return;
        if (url == null || url.length() == 0) return;
        CacheState state = cache.getCachedItem(url);
        if (state != CacheState.QUEUED) {
            if (state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev28487.app300367.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", url);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the file was already present or a download was queued. It returns false
     * when the cache is gone, the URL is empty or the network is down.
     */
    public boolean download(final String url, final boolean overwrite, final boolean autoplay) {
        if (cache == null) return false;
        if (url == null || url.length() == 0) return false;
        if (!overwrite) {
            // Without overwrite, when isExpired reports true and a file exists at the cached path,
            // the item is marked READY and ALREADY_IN_CACHE is broadcast without using the
            // network.
            if (cache.isExpired(url)) {
                final String outputFile = cache.getPath(url);
                File file = new File(outputFile);
                if (file.exists()) {
                    cache.putItem(url, CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev28487.app300367.extra.TO_PATH", outputFile);
                    intent.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }
        if (NetworkUtil.isAvailable()) {
            // QUEUED is set before the downloader starts, so cancelDownload ignores the item until
            // the downloader moves it to DOWNLOADING.
            cache.putItem(url, CacheState.QUEUED);
            final String directory = cache.getDirectory();
            File destination = new File(directory);
            // The mkdirs result is ignored; it is false both when the directory already exists and
            // when creating it fails.
            destination.mkdirs();
            final String mimeType = cache.getMimeType(url);
            // The MIME type is stored as the string value under the URL key itself.
            cache.putString(url, mimeType);
            //now we start downloading the file to the cache directory
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev28487.app300367.extra.TO_PATH", cache.getPath(url));
            intent.putExtra("com.mivorio.dev28487.app300367.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", autoplay);
            // The downloader always gets OVERWRITE false, whatever overwrite was passed in.
            intent.putExtra("com.mivorio.dev28487.app300367.extra.OVERWRITE", false);
            // Responses typed text/html are listed as unacceptable, so a web page returned in
            // place of audio is not stored.
            ArrayList<String> unacceptables = new ArrayList<String>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev28487.app300367.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Acts only when the network is available and isExpired reports true. In that case it returns
     * true even if the path is empty and nothing is done.
     */
    public boolean deleteItem(final String url) {
        if (cache == null) return false;
        if (url == null || url.length() == 0) return false;
        if (NetworkUtil.isAvailable()) {
            if (cache.isExpired(url)) {
                final String outputFile = cache.getPath(url);
                if (outputFile != null && outputFile.length() > 0) {
                    File file = new File(outputFile);
                    if (file.exists()) {
                        // An existing file is deleted on a background task, and DeleteFileCallback
                        // receives the URL and path for the follow-up.
                        new DeleteFileTask(new DeleteFileCallback(this, url, outputFile)).execute(outputFile);
                    } else {
                        // With no file on disk the item is updated at once: its boolean is set to
                        // false and its state to READY.
                        cache.putBoolean(url, false);
                        cache.putItem(url, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * None of the broadcasts below set a package or component, so any receiver whose filter
     * matches the action and default category gets them.
     */
    void broadcastDownloading(final String url, final String outputFile) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.TO_PATH", outputFile);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String url, final String outputFile, boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.TO_PATH", outputFile);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * The three ERROR variants differ in extras: this one sends a message and the URL under FILE,
     * broadcastError sends FILE as "" and no message, and broadcastErrorFile sends FILE only.
     * Receivers must allow for a missing ERROR_MESSAGE.
     */
    void broadcastErrorMessage(final String url, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILE", url);
        sendBroadcast(intent);
    }

    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILE", "");
        sendBroadcast(intent);
    }

    void broadcastErrorFile(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILE", file);
        sendBroadcast(intent);
    }

    void broadcastStatusChange(final String url, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as the enum constant's name string, not the enum itself.
        intent.putExtra("com.mivorio.dev28487.app300367.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILE", url);
        sendBroadcast(intent);
    }

    void broadcastDeleted(final String url, final String inputFile) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.TO_PATH", inputFile);
        sendBroadcast(intent);
    }

    /**
     * SAVED, LOADED and CANCELLED carry the cache file name under FILENAME, not a URL.
     */
    void broadcastSaved(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app300367.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app300367.extra.FILENAME", file);
        sendBroadcast(intent);
    }


}
