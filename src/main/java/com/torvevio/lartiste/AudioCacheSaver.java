/*
 * Persists the map carried in the intent through AudioCacheMap.write and reports the outcome by
 * broadcast, echoing FILENAME so receivers can tell which save ended.
 */
package com.torvevio.lartiste;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME on its worker thread, then sends
 * com.torvevio.lartiste.AudioCacheSaver.broadcast.SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = intent.getParcelableExtra("com.torvevio.lartiste.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
        // Stays SAVED unless opening, writing or closing throws; closing flushes the buffer, so a
        // failure there also gives ERROR.
        String outcome = "SAVED";
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.torvevio.lartiste.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.lartiste.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
