/*
 * Deletes a list of paths on a background thread and reports one overall result to a listener on
 * the main thread. doInBackground does the deleting and onPostExecute passes its result on.
 */
package com.ralvitro.ardila;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether every
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onComplete(boolean aSuccess);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener aListener) {
        listener = aListener;
    }

    @Override
    protected Boolean doInBackground(String... aPaths) {
        boolean success = true;
        for (String path : aPaths) {
            // &= does not short-circuit, so every path is still tried after a failure; a path that
            // does not exist counts as a failure, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean aSuccess) {
        // The listener may be null, and the result is then dropped.
        if (listener != null)
            listener.onComplete(aSuccess);
    }
}
