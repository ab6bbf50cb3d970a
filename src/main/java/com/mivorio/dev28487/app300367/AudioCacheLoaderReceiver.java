/*
 * Receives the loader's broadcasts for AudioCacheService and changes that service's fields
 * directly. loadingFile decides whether a result counts, and each accepted result clears loading
 * and loadingFile so another load can begin. LOADED installs the map as the service's cache and
 * announces it; CANCELLED and ERROR only announce. A result for any other file, or with no
 * FILENAME, changes nothing.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles loader results. Only broadcasts naming the file being loaded are acted on, so results of
 * a superseded load are dropped.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        public void onReceive(Context context, Intent intent) {
            String file;
            String action = intent.getAction();
            if("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
                // Example: after a switch from a.bin to b.bin, loadingFile is b.bin, so a late
                // LOADED for a.bin leaves the cache and every flag untouched.
                if(file != null && file.equals(this.service.loadingFile)) {
                    // The loaded file becomes the save target for destroy and for the next file
                    // switch.
                    this.service.pendingSave = file;
                    // The whole cache is replaced by the map from the broadcast. The previous map
                    // and its listener are dropped.
                    this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev28487.app300367.extra.AUDIO_CACHE");
                    // A queued load of this same file is met by this result, so it is cleared and
                    // will not start again once the current save ends.
                    if(file.equals(this.service.pendingLoad)) {
                        this.service.pendingLoad = "";
                    }

                    // The listener is attached before LOADED goes out, so listeners reacting to it
                    // see a wired cache.
                    this.service.cache.addListener(new LoadCacheListener(this));
                    // The announcement goes out before the loading flags are reset.
                    this.service.broadcastLoaded(file);
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }

                return;
            }

            // A CANCELLED result keeps the current cache and pendingSave; only the in-progress
            // state is cleared.
            if("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
                if(file != null && file.equals(this.service.loadingFile)) {
                    this.service.broadcastCancelled(file);
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }

                return;
            }

            if("com.mivorio.dev28487.app300367.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
                if(file != null && file.equals(this.service.loadingFile)) {
                    // This error carries no file name; broadcastError sends "".
                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            }
        }
    }
