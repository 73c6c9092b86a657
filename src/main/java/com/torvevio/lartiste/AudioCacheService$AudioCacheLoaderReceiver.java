/*
 * Handles the AudioCacheLoader's LOADED, CANCELLED and ERROR broadcasts for the owning
 * AudioCacheService, and writes that service's package-private state directly. A broadcast is
 * acted on only when its FILENAME extra equals the service's loadingFileName, so replies for a
 * load that has been superseded or has already finished are ignored. The service re-broadcasts
 * each accepted outcome, and the in-flight loading state is then cleared.
 */
package com.torvevio.lartiste;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.torvevio.lartiste.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            if (null != fileName && fileName.equals(service.loadingFileName)) {
                // Once cacheFileName is recorded, a cache counts as loaded, so the next
                // requestLoad for a different file saves this one first.
                service.cacheFileName = fileName;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.lartiste.extra.AUDIO_CACHE");
                if (fileName.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                // The unparcelled map is a new object, so its listener has to be attached here. It
                // gets a LoaderCacheListener rather than the ServiceCacheListener that onCreate
                // sets.
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.torvevio.lartiste.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            if (null != fileName && fileName.equals(service.loadingFileName)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.torvevio.lartiste.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            if (null != fileName && fileName.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
}
