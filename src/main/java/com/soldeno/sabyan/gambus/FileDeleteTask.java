/*
 * Deletes the given paths in the background and reports on the main thread whether every deletion
 * succeeded.
 */
package com.soldeno.sabyan.gambus;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean deleted);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback makes the task fire-and-forget.
        if (callback != null)
            callback.onResult(deleted);
    }
}
