package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies downloader progress into cache states and rebroadcasts it under AudioCache actions. Urls
 * not already in the cache are ignored. The variable error holds the url and holds the message
 * only in the ERROR branch.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        public void onReceive(Context context, Intent intent) {
            String error;
            String action = intent.getAction();
            // This branch sits outside the else chain. An intent carries one action, so at most
            // one branch runs.
            if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                error = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                if(error != null && error.length() > 0 && this.service.cache.containsKey(error)) {
                    String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.TO_PATH");
                    this.service.cache.putItem(error, CacheState.DOWNLOADING);
                    this.service.broadcastDownloading(error, file);
                }
            }

            if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                error = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                if(error != null && error.length() > 0 && this.service.cache.containsKey(error)) {
                    String file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.TO_PATH");
                    // This pairs with putBoolean(url, false) in deleteItem.
                    this.service.cache.putBoolean(error, true);
                    this.service.cache.putItem(error, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev28487.app300367.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(error, file, autoplay);
                }
            } else if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.CANCELLED".equals(action)) {
                error = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                if(error != null && error.length() > 0 && this.service.cache.containsKey(error)) {
                    // A cancellation only updates the state. Nothing is rebroadcast.
                    this.service.cache.putItem(error, CacheState.CANCELLED);
                }
            } else if("com.mivorio.dev28487.app300367.FileDownloader.broadcast.ERROR".equals(action)) {
                error = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FROM_URI");
                if(error != null && error.length() > 0 && this.service.cache.containsKey(error)) {
                    this.service.cache.putItem(error, CacheState.ERROR);
                    // A non-empty message goes out through broadcastErrorFile. Otherwise a plain
                    // error with an empty FILE is sent.
                    error = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0) {
                        this.service.broadcastErrorFile(error);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }
