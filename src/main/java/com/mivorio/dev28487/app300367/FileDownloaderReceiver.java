/*
 * Reads FROM_URI from each downloader broadcast and, for a url already in the service cache, sets
 * the matching CacheState and calls the service's broadcast method for it. The url checks run
 * before the cache is read, but any non-empty url makes every branch read the service's cache.
 * DOWNLOADING is tested on its own; the other three outcomes form one chain.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies downloader progress into cache states and rebroadcasts it under AudioCache actions. Urls
 * not already in the cache are ignored.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * The service whose cache is updated and whose broadcast methods are called; its cache is
         * read without a null check.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        public void onReceive(Context context, Intent intent) {
            String url;
            String action = intent.getAction();
            // This branch sits outside the else chain. An intent carries one action, so at most
            // one branch runs.
            if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                // A null, empty or uncached url is ignored, so this receiver only updates entries
                // that already exist.
                if(url != null && url.length() > 0 && this.service.cache.containsKey(url)) {
                    String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.TO_PATH");
                    // Sets DOWNLOADING before rebroadcasting with the TO_PATH given, which may be
                    // null.
                    this.service.cache.putItem(url, CacheState.DOWNLOADING);
                    this.service.broadcastDownloading(url, file);
                }
            }

            if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                if(url != null && url.length() > 0 && this.service.cache.containsKey(url)) {
                    String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.TO_PATH");
                    // This pairs with putBoolean(url, false) in deleteItem.
                    this.service.cache.putBoolean(url, true);
                    this.service.cache.putItem(url, CacheState.DOWNLOADED);
                    // AUTOPLAY is passed through from the original download request, defaulting to
                    // false.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(url, file, autoplay);
                }
            } else if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                if(url != null && url.length() > 0 && this.service.cache.containsKey(url)) {
                    // A cancellation only updates the state. Nothing is rebroadcast.
                    this.service.cache.putItem(url, CacheState.CANCELLED);
                }
            } else if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                if(url != null && url.length() > 0 && this.service.cache.containsKey(url)) {
                    // ERROR is stored whichever broadcast follows; neither of them is given the
                    // url, only the message if there is one.
                    this.service.cache.putItem(url, CacheState.ERROR);
                    // A non-empty message goes out through broadcastErrorFile. Otherwise a plain
                    // error with an empty FILE is sent.
                    String message = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                        // Example: a download that got HTTP 404 arrives here with the message
                        // "HTTP 404".
                        this.service.broadcastErrorFile(message);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }
