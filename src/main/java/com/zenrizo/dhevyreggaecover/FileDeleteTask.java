/*
 * Runs File.delete on each given path on a worker thread and reports one combined result back on
 * the main thread through the callback.
 */
package com.zenrizo.dhevyreggaecover;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            // delete() sits before the && so every path is tried even after an earlier failure; an
            // empty path list yields true.
            deleted = new File(path).delete() && deleted;
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleteResult(deleted);
    }
}
