/*
 * Reacts to the AudioCacheSaver's SAVED, CANCELLED and ERROR broadcasts for the owning
 * AudioCacheService. Only a broadcast whose FILENAME extra matches the service's savingFileName is
 * acted on. That broadcast is re-broadcast, the saving state is cleared, and any file that
 * requestLoad queued in pendingFileName is then loaded. All three outcomes start that pending
 * load, so switching cache files goes ahead even when saving the old file fails or is cancelled.
 */
package com.torvevio.lartiste;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.torvevio.lartiste.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            if (null != fileName && fileName.equals(service.savingFileName)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                // savingFileName is cleared before the pending load starts, so a later save of the
                // same file passes saveCache's same-name check.
                service.savingFileName = "";
                if (null != service.pendingFileName &&
                        0 < service.pendingFileName.length()) {
                    service.loadCache(service.pendingFileName);
                    // loadCache clears pendingFileName only when it starts a new load. Clearing it
                    // again here also covers the case where that file was already loading.
                    service.pendingFileName = "";
                }
            }
        } else if ("com.torvevio.lartiste.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            if (null != fileName && fileName.equals(service.savingFileName)) {
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFileName = "";
                if (null != service.pendingFileName &&
                        0 < service.pendingFileName.length()) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.torvevio.lartiste.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            if (null != fileName && fileName.equals(service.savingFileName)) {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (null != service.pendingFileName &&
                        0 < service.pendingFileName.length()) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }

    }

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
}
