package com.torvevio.lartiste;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap on its worker thread, then sends
 * com.torvevio.lartiste.AudioCacheLoader.broadcast.LOADED with the map in AUDIO_CACHE. A file
 * that does not exist yet loads as an empty map; one that can't be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
        Intent result = new Intent("com.torvevio.lartiste.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException e) {
            map = null;
            result.setAction("com.torvevio.lartiste.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.lartiste.extra.FILENAME", fileName);
        result.putExtra("com.torvevio.lartiste.extra.AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
