/*
 * Deletes the first given path on the AsyncTask background thread and hands the outcome to the
 * callback on the main thread.
 */
package com.melnedex.pbdsmguiyw;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file is gone. */
    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        // Success is judged by whether the file is gone, not by what delete returned, so a path
        // that never existed also reports true.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
