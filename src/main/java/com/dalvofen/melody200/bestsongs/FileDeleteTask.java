package com.dalvofen.melody200.bestsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths it is given off the main thread and calls the callback back on the main
 * thread, with success only when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFileDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps deleting after a failure, so one bad path doesn't stop the rest. No paths
            // gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFileDeleted(success);
    }
}
