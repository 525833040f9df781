package com.briravia.l7or2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells its DeleteCallback on the main thread whether
 * they were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // &= rather than && tries every path even after one fails. The result is true only if all
        // were deleted, and true when no paths are given.
        boolean deleted = true;
        for (final String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // This runs on the main thread.
        callback.onDeleted(deleted);
    }
}
