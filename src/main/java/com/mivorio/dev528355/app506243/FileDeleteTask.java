/*
 * Deletes the path in the background with File.delete and hands that boolean to the callback on
 * the main thread.
 */
package com.mivorio.dev528355.app506243;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path given to execute is used, and any others are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
