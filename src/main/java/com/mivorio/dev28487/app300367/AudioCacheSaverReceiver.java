/*
 * Receives the saver's broadcasts for AudioCacheService and changes its fields directly. A result
 * counts only when FILENAME equals savingFile. A counted result is announced, saving and
 * savingFile are cleared, and then a non-empty pendingLoad is started and emptied. A result for
 * another file or with no FILENAME leaves all state alone, so a stale save cannot start a queued
 * load.
 */
package com.mivorio.dev28487.app300367;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SAVED, CANCELLED and ERROR all end a save the same way: the in-progress state is cleared, then
 * any queued load starts. A file switch therefore goes ahead even after a cancelled or failed
 * save.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        public void onReceive(Context context, Intent intent) {
            String file;
            String action = intent.getAction();
            if("com.mivorio.dev28487.app300367.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
                // Example: with savingFile a.bin and pendingLoad b.bin, SAVED for a.bin clears the
                // save and calls startLoad with b.bin, while SAVED for c.bin does nothing.
                if(file != null && file.equals(this.service.savingFile)) {
                    this.service.broadcastSaved(file);
                    // Clearing first means the save is over before the queued load starts.
                    this.service.saving = false;
                    this.service.savingFile = "";
                    // pendingLoad is read straight from the service field, hence the null check;
                    // an empty string means nothing is queued.
                    if(this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                        this.service.startLoad(this.service.pendingLoad);
                        // startLoad clears pendingLoad only when it actually starts. This line
                        // also drops a request that startLoad skipped, for example with no cache
                        // or with that file already loading.
                        this.service.pendingLoad = "";
                    }
                }

                return;
            }

            if("com.mivorio.dev28487.app300367.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
                if(file != null && file.equals(this.service.savingFile)) {
                    // Nothing was written, yet the queued load still starts exactly as in the
                    // SAVED branch.
                    this.service.broadcastCancelled(file);
                    this.service.saving = false;
                    this.service.savingFile = "";
                    if(this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                        this.service.startLoad(this.service.pendingLoad);
                        this.service.pendingLoad = "";
                    }
                }

                return;
            }

            if("com.mivorio.dev28487.app300367.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.mivorio.dev28487.app300367.extra.FILENAME");
                if(file != null && file.equals(this.service.savingFile)) {
                    // broadcastError takes no file name, so its listeners cannot tell which save
                    // failed.
                    this.service.broadcastError();
                    this.service.saving = false;
                    this.service.savingFile = "";
                    if(this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                        this.service.startLoad(this.service.pendingLoad);
                        this.service.pendingLoad = "";
                    }
                }
            }
        }
    }
