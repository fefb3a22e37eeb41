package com.melnedex.pbdsmguiyw;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks ({@link MetadataTask}, {@link AssetInfoTask},
 * {@link UrlInfoTask}). The screens keep whichever task runs in one field of this type, used raw, so
 * that they can execute either a String or an AssetFileDescriptor through it and cancel it when the
 * dialog goes away. The result reaches the task's listener on the main thread, and never after
 * {@code cancel}.
 *
 * @param <P> what the task is executed with
 * @param <R> what the background work hands to the main thread
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
