/*
 * Handles intents one at a time on a worker thread, in arrival order: an existing target is
 * reported at once unless OVERWRITE is set, otherwise the response code and content type are
 * checked before the body streams into the file. Cancelling spans threads: onStartCommand adds the
 * uri on the main thread as soon as the cancel arrives, copy checks the set between reads, and the
 * queued cancel intent later clears it. Each outcome is a broadcast carrying uri, path, autoplay
 * flag and a message that is null unless the outcome is ERROR.
 */
package com.torvevio.lartiste;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, one intent after another, and reports
 * through com.torvevio.lartiste.FileDownloader.broadcast.DOWNLOADING / DOWNLOADED / CANCELLED /
 * ERROR. A failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * Action that stops the download of its FROM_URI; an intent with any other action counts as a
     * download request.
     */
    static final String ACTION_CANCEL = "com.torvevio.lartiste.FileDownloader.action.CANCEL";

    /** Uris whose download is to stop; filled at once, not behind the download it cancels. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI"));
        }
        // Cancel intents are queued too, so each reaches onHandleIntent after every intent queued
        // before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.torvevio.lartiste.extra.FROM_URI");
        // Example: DOWNLOAD x then CANCEL x: x is in the set while it copies, copy stops, and this
        // branch clears it; a DOWNLOAD x queued after the cancel then runs normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the download it was meant for has ended by now
            cancelled.remove(uri);
            return;
        }
        String path = intent.getStringExtra("com.torvevio.lartiste.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.torvevio.lartiste.extra.AUTOPLAY", false);
        File file = new File(path);
        // With OVERWRITE false an existing file is reported as DOWNLOADED with no network request.
        if (!intent.getBooleanExtra("com.torvevio.lartiste.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", uri, path, autoplay, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.torvevio.lartiste.extra.ACCEPT_HEADER");
            // The Accept header is sent only when the caller supplied one.
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a code outside 200 to 299, such as 404, becomes
            // an ERROR of "HTTP 404" plus the server's reason phrase, before any file is opened.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcast("ERROR", uri, path, autoplay, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped: "Text/HTML; charset=utf-8" becomes text/html; a
            // missing header gives an empty type.
            String mimeType = null == type ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.torvevio.lartiste.extra.UNACCEPTABLE_MIME_TYPES");
            if (null != unacceptable && unacceptable.contains(mimeType)) {
                broadcast("ERROR", uri, path, autoplay, "Unacceptable content type " + mimeType);
                return;
            }
            // Sent only after the response passed both checks.
            broadcast("DOWNLOADING", uri, path, autoplay, null);
            if (copy(connection.getInputStream(), file, uri)) {
                broadcast("DOWNLOADED", uri, path, autoplay, null);
            } else {
                // Removes the partial file left by a cancelled copy.
                file.delete();
                broadcast("CANCELLED", uri, path, autoplay, null);
            }
        } catch (IOException e) {
            // Removes a partial body after a failure mid-copy; deleting a path with no file just
            // returns false.
            file.delete();
            broadcast("ERROR", uri, path, autoplay, e.toString());
        } finally {
            // Also runs on the early returns, releasing the connection on every path.
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /** Returns false when the download of uri was cancelled before the body ended. */
    private boolean copy(InputStream in, File file, String uri) throws IOException {
        // Both streams close on every exit, the cancelled return included, before the caller
        // deletes the file.
        try (InputStream body = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; 0 <= (n = body.read(buffer)); ) {
                // Checked after each read and before writing, so a cancel takes hold within one
                // read of up to 8192 bytes and the chunk just read is dropped.
                if (cancelled.contains(uri)) {
                    return false;
                }
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    private void broadcast(String what, String uri, String path, boolean autoplay, String message) {
        Intent intent = new Intent("com.torvevio.lartiste.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.lartiste.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.lartiste.extra.TO_PATH", path);
        intent.putExtra("com.torvevio.lartiste.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.torvevio.lartiste.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
