package com.melnedex.pbdsmguiyw;

/** Receives the tags read by {@link AssetInfoTask} or {@link UrlInfoTask}, on the main thread. */
public interface TrackInfoListener {

    /** @param info the tags, or null when none could be read */
    void onTrackInfo(TrackInfo info);
}
