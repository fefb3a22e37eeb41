/*
 * doInBackground opens the source on the task's worker thread, reads the tags through
 * TrackInfo.read and releases the retriever on every path. onPostExecute then passes the result,
 * possibly null, to the listener on the main thread.
 */
package com.melnedex.pbdsmguiyw;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a remote audio file (an http URL) or a local file (a path) and hands them to its
 * listener. The listener gets null when the file has no tags or cannot be read as media.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path or URL that cannot be opened makes this throw a RuntimeException, which is
            // caught below.
            retriever.setDataSource(params[0]);
            // A non-numeric bitrate makes read throw NumberFormatException, which is also caught,
            // so the listener gets null.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // No such file, or not media that the retriever can read.
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is released after a result, after a caught
                // failure and after the null return.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
