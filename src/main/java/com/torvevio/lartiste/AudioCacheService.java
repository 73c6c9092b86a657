/*
 * Runs as an Android service that owns the audio cache map and exposes it through CacheManager.
 * Most calls are forwarded to the map, and empty defaults are returned once the map is null. Work
 * goes to other services by intent: FileDownloader fetches files, and AudioCacheLoader and
 * AudioCacheSaver load and save the map under a file name. Their result broadcasts return through
 * the three receivers registered in onCreate, which write this class's package-private fields and
 * announce the results again as AudioCache broadcasts. Switching files runs as requestLoad, then a
 * save of the current file, then a load of the pending file started by the saver receiver.
 */
package com.torvevio.lartiste;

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

public class AudioCacheService extends Service implements CacheManager {

    /**
     * Name of the file the current map came from. The loader receiver sets it, and it stays empty
     * until a load completes. requestLoad treats empty as nothing to save, and onDestroy saves
     * back to this name.
     */
    String       cacheFileName  = "";
    /**
     * File waiting to be loaded once the save started by requestLoad finishes; empty when nothing
     * is queued.
     */
    String       pendingFileName = "";
    /**
     * The loader receiver replaces this with the unparcelled map, and onDestroy sets it to null.
     * That is why every delegating method checks it for null.
     */
    CacheManager cache           = new AudioCacheMap();

    private final Handler handler = new Handler();

    boolean loading = false;
    boolean saving = false;
    AudioCacheListener listener;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver  saverReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the load in flight. It is null until onCreate runs and empty when idle. loadCache
     * skips a request for the same name, and the loader receiver ignores broadcasts for any other
     * name.
     */
    String loadingFileName;
    /**
     * Plays the same role as loadingFileName, for the save in flight and the saver receiver.
     */
    String savingFileName;

    @Override
    public final CacheItem getItem(String uri) {
        return null != this.cache
                ? this.cache.getItem(uri)
                : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return null != this.cache ? this.cache.getCacheDirectory() : "";
    }

    /**
     * Only stores the listener on this service. The map keeps whichever listener onCreate or the
     * loader receiver attached to it.
     */
    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other setters, this does nothing when the map is null, so updates arriving after
     * onDestroy are dropped.
     */
    @Override
    public final void setSize(String uri, int size) {
        if (null != this.cache) {
            this.cache.setSize(uri, size);
        }
    }

    @Override
    public final void setSizeAndStatus(String uri, int size, CacheStatus status) {
        if (null != this.cache) {
            this.cache.setSizeAndStatus(uri, size, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (null != this.cache) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (null != this.cache) {
            this.cache.setPath(uri, path);
        }
    }

    /**
     * Announces a finished download again under the AudioCache action, carrying the autoplay flag
     * through from the original download request.
     */
    final void broadcastDownloaded(String uri, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.lartiste.extra.TO_PATH", path);
        intent.putExtra("com.torvevio.lartiste.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    @Override
    public final void setComplete(String uri, boolean complete) {
        if (null != this.cache) {
            this.cache.setComplete(uri, complete);
        }
    }

    /**
     * Returns false when there is no map, the URI is empty or the network is down. Returns true
     * once the file is confirmed on disk or a FileDownloader has been started, so true does not
     * mean the download succeeded.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {

        if (null == this.cache || null == uri || 0 >= uri.length()) {
            return false;
        }

        // check if the file exists already
        if (!overwrite && this.cache.isCached(uri)) {
            // An entry marked cached whose file is missing on disk falls through to a fresh
            // download instead of being reported as present.
            String path = this.cache.getFilePath(uri);
            File f = new File(path);
            if (f.exists()) {
                // The entry is reset to READY, and ALREADY_IN_CACHE is sent in place of DOWNLOADED
                // with the same URI, path and autoplay extras.
                this.cache.setStatus(uri, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.torvevio.lartiste.extra.FROM_URI", uri);
                intent.putExtra("com.torvevio.lartiste.extra.TO_PATH", path);
                intent.putExtra("com.torvevio.lartiste.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Connectivity is checked only after the on-disk lookup, so a cached file is still
        // reported while offline.
        if (!NetworkUtil.isConnected()) {
            return false;
        }

        // QUEUED is set before the downloader starts. The downloader receiver later moves the
        // entry to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and cancelDownload acts only on
        // DOWNLOADING.
        this.cache.setStatus(uri, CacheStatus.QUEUED);
        File d = new File(this.cache.getCacheDirectory());
        d.mkdirs();
        // The generated name is stored as the entry's path first. TO_PATH is then read back
        // through getFilePath, so the downloader receives the path as the map resolves it.
        String destPath = this.cache.generateFileName(uri);
        this.cache.setPath(uri, destPath);
        Intent urlIntent = new Intent(this, FileDownloader.class);
        urlIntent.putExtra("com.torvevio.lartiste.extra.FROM_URI", uri);
        urlIntent.putExtra("com.torvevio.lartiste.extra.TO_PATH", this.cache.getFilePath(uri));
        urlIntent.putExtra("com.torvevio.lartiste.extra.ACCEPT_HEADER", "audio/*");
        urlIntent.putExtra("com.torvevio.lartiste.extra.AUTOPLAY", autoplay);
        urlIntent.putExtra("com.torvevio.lartiste.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        urlIntent.putStringArrayListExtra("com.torvevio.lartiste.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(urlIntent);
        return true;
    }

    /**
     * All three error broadcasts share the AudioCache ERROR action. This one carries an empty FILE
     * extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can rebuild it with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.STATUS", status.name());
        intent.putExtra("com.torvevio.lartiste.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.lartiste.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        // Reports false once the map is null, as isCached does.
        return null != this.cache ? this.cache.contains(uri) : false;
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.lartiste.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String uri) {
        return null != this.cache ? this.cache.isCached(uri) : false;
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        // Reports CacheStatus.NONE for every URI once the map is null.
        return null != cache ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    /**
     * Unlike broadcastError and broadcastFileError, this sends both an ERROR_MESSAGE extra and a
     * FILE extra.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torvevio.lartiste.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(String uri) {
        return null != cache ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return null != cache ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generateFileName(String uri) {
        return null != cache ? cache.generateFileName(uri) : "";
    }

    /**
     * Does nothing for an empty name or after onDestroy has cleared the map. It also skips a name
     * that is already loading, so repeated requests start only one loader.
     */
    final void loadCache(String fileName) {

        if (null == fileName || 0 >= fileName.length() || null == this.cache) {
            return;
        }
        if (!fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torvevio.lartiste.extra.FILENAME", fileName);
            // loadingFileName must be set before startService, because the loader receiver accepts
            // a reply only for this name.
            this.loading = true;
            this.loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * The current map goes into the intent as a parcelable, so the cast requires the map to be an
     * AudioCacheMap. A save already running under the same name is not started a second time.
     */
    private void saveCache(String fileName) {
        if (null == fileName || 0 >= fileName.length() || null == this.cache) {
            return;
        }
        if (!fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.torvevio.lartiste.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.torvevio.lartiste.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Example: with cacheFileName a.dat, requestLoad(b.dat) queues b.dat and saves a.dat. The
     * saver receiver then loads b.dat when that save ends in any way. requestLoad(a.dat) only
     * clears any queued file and reloads nothing.
     */
    public final void requestLoad(String fileName) {
        if (null == fileName || 0 >= fileName.length()) {
            return;
        }
        // empty cacheFileName means that we haven't loaded anything yet
        // don't bother saving an empty cache to the default filename
        if (null == cacheFileName || 0 == cacheFileName.length()) {
            loadCache(fileName);
            return;
        }
        if (!fileName.equals(this.cacheFileName)) {
            // pendingFileName is set before the save starts. It is still picked up when saveCache
            // skips because a save of the same file is already running.
            this.pendingFileName = fileName;
            saveCache(this.cacheFileName);
            // the saver receiver loads the pending file once the save has finished
        } else {
            this.pendingFileName = "";
        }
    }

    /**
     * Only an entry in DOWNLOADING gets a CANCEL action sent to FileDownloader. For QUEUED or any
     * other status, nothing is changed or sent.
     */
    public final void cancelDownload(String uri) {

        if (null == this.cache || null == uri || 0 >= uri.length())
            return;

        CacheStatus status = this.cache.getStatus(uri);
        if (status != CacheStatus.QUEUED) {
            if (status == CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.torvevio.lartiste.FileDownloader.action.CANCEL");
                cancelIntent.setClass(this, FileDownloader.class);
                cancelIntent.putExtra("com.torvevio.lartiste.extra.FROM_URI", uri);
                startService(cancelIntent);
            }
            return;
        }
    }

    /**
     * Returns false when there is no map, the URI is empty or the entry is not cached. Otherwise
     * it returns true, including when the stored path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(String uri) {

        if (null == this.cache || null == uri || 0 >= uri.length()) {
            return false;
        }

        if (!this.cache.isCached(uri)) {
            return false;
        }

        // check if the file exists in the cache directory
        final String path = this.cache.getFilePath(uri);
        if (null != path && 0 < path.length()) {
            File f = new File(path);
            // An existing file is removed on a FileDeleteTask, whose CacheFileDeleteListener
            // receives this service, the URI and the path. A file that is already gone is handled
            // at once by marking the entry incomplete and READY.
            if (f.exists()) {
                // delete file in background
                FileDeleteTask deleteTask = new FileDeleteTask(
                        new CacheFileDeleteListener(this, uri, path));
                deleteTask.execute(path);
            } else {
                this.cache.setComplete(uri, false);
                this.cache.setStatus(uri, CacheStatus.READY);
            }
        }
        return true;
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.lartiste.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * From Android 13 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps cannot reach it. Older versions have no such flag and use the
     * plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        // NetworkUtil gets the application context here, before any start command can reach
        // download's connectivity check.
        NetworkUtil.setContext(getApplicationContext());
        // A null map or the AudioCacheMap.EMPTY instance is replaced with a fresh map, so the
        // listener below is never attached to EMPTY.
        if (null == this.cache || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new ServiceCacheListener(this));

        // set up a broadcast receiver to capture when the file is downloaded
        if (null == downloaderReceiver) {
            // Each receiver is created and registered only while its field is null, so it is never
            // registered twice.
            IntentFilter filter = new IntentFilter("com.torvevio.lartiste.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.lartiste.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.lartiste.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.lartiste.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (null != this.downloaderReceiver)
                registerAppReceiver(this.downloaderReceiver, filter);
        }

        if (null == this.saverReceiver) {
            IntentFilter filter = new IntentFilter("com.torvevio.lartiste.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.lartiste.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.lartiste.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (null != this.saverReceiver) {
                registerAppReceiver(this.saverReceiver, filter);
                // The saving state is reset on registration, so the service starts with no save in
                // flight and saveCache's same-name check begins from an empty name.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if (null == this.loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.torvevio.lartiste.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.lartiste.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.lartiste.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (null != this.loaderReceiver) {
                registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first and their in-flight names cleared, so no late result
     * changes the map while it is saved and released.
     */
    @Override
    public void onDestroy() {
        if (null != this.downloaderReceiver) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (null != this.saverReceiver) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (null != this.loaderReceiver) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // savingFileName was just cleared, so the same-name check cannot skip this save. The save
        // is skipped only when cacheFileName is empty because nothing was ever loaded. The map is
        // put into the intent before it is nulled below.
        this.saveCache(this.cacheFileName);
        if (null != this.cache) {
            this.cache.setListener(null);
        }
        // From here on, the CacheManager methods return their empty defaults, and loadCache,
        // saveCache and download return early.
        this.cache = null;

    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, which creates it and
        // registers the receivers on the first start.
        if (action.equals("com.torvevio.lartiste.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.torvevio.lartiste.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE both fall back to the same default file name when FILENAME
            // is missing or empty.
            if (null == filename || 0 == filename.length())
                filename = "com.torvevio.lartiste_cache.dat";
            saveCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.torvevio.lartiste.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.lartiste.extra.FILENAME");
            if (null == filename || 0 == filename.length())
                filename = "com.torvevio.lartiste_cache.dat";
            // Unlike requestLoad, this goes straight to loadCache without saving the current map
            // first.
            loadCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.torvevio.lartiste.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.torvevio.lartiste.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.lartiste.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvevio.lartiste.extra.AUTOPLAY", false);
            // The boolean result of download is dropped, so callers learn outcomes only through
            // broadcasts.
            download(uri, overwrite, autoplay);
            return START_NOT_STICKY;
        } else if (action.equals("com.torvevio.lartiste.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI");
            deleteCachedFile(uri);
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
