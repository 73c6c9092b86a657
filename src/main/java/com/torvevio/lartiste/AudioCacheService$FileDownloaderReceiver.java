/*
 * Copies FileDownloader progress into the service's cache and re-broadcasts it for the rest of the
 * app. For every action, the FROM_URI extra must be non-empty and already known to the cache, or
 * the broadcast is dropped, so a download the cache never registered cannot create an entry.
 * DOWNLOADING and DOWNLOADED update the status and are re-broadcast with the destination path.
 * CANCELLED only updates the status, and ERROR updates the status and forwards an error.
 */
package com.torvevio.lartiste;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.torvevio.lartiste.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI");
            if (null == fromUri || 0 >= fromUri.length() || !service.cache.contains(fromUri)) {
                return;
            }
            String destPath = intent.getStringExtra("com.torvevio.lartiste.extra.TO_PATH");
            service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
            service.broadcastDownloading(fromUri, destPath);
        }

        if ("com.torvevio.lartiste.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

            String fromUri = intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI");
            if (null == fromUri || 0 >= fromUri.length() || !service.cache.contains(fromUri)) {
                return;
            }
            String destPath = intent.getStringExtra("com.torvevio.lartiste.extra.TO_PATH");
            // The entry is marked complete as well as DOWNLOADED. The autoplay flag from the
            // original download request is passed through, and it defaults to false when the extra
            // is absent.
            service.cache.setComplete(fromUri, true);
            service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.torvevio.lartiste.extra.AUTOPLAY", false);
            service.broadcastDownloaded(fromUri, destPath, autoplay);
        } else if ("com.torvevio.lartiste.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI");
            if (null == fromUri || 0 >= fromUri.length() || !service.cache.contains(fromUri)) {
                return;
            }
            service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
        } else if ("com.torvevio.lartiste.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI");
            if (null == fromUri || 0 >= fromUri.length() || !service.cache.contains(fromUri)) {
                return;
            }
            service.cache.setStatus(fromUri, CacheStatus.ERROR);

            String errorString = intent.getStringExtra("com.torvevio.lartiste.extra.ERROR_MESSAGE");
            // A non-empty ERROR_MESSAGE goes to broadcastFileError, which sends it in the FILE
            // extra of the service's ERROR broadcast. Without a message, a generic ERROR with an
            // empty FILE extra is sent instead.
            if (null != errorString && 0 < errorString.length()) {
                service.broadcastFileError(errorString);
            } else {
                service.broadcastError();
            }
        }
    }

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
}
