package com.torvevio.lartiste;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and hands the outcome to its listener on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final CacheFileDeleteListener listener;

    public FileDeleteTask(CacheFileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFileDeleted(deleted);
    }
}
