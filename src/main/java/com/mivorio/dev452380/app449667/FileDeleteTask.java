/*
 * Runs File.delete on each given path in the background and passes one combined flag to the
 * listener on the main thread.
 */
package com.mivorio.dev452380.app449667;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean succeeded);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already missing counts as deleted, because only a failed delete of a
            // file that still exists clears the flag; an empty path list gives true.
            if (!file.delete() && file.exists()) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (listener != null) {
            listener.onResult(succeeded);
        }
    }
}
