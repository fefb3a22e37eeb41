/*
 * Declares the uri-keyed store of cache entries that the download and playback code read and
 * update. Each entry holds a file path, a downloaded flag, a status and a saved position. Status
 * changes reach the one listener set by setStatusListener, so a setter that changes a status also
 * notifies.
 */
package com.melnedex.pbdsmguiyw;

/**
 * The cache of downloaded tracks, keyed by each track's uri. Lookups of an unknown uri give empty
 * values (CacheItem.empty(), false, NONE or ""); the setters create a missing entry.
 */
public interface CacheSession {

    CacheItem getItem(String uriString);

    boolean hasItem(String uriString);

    /** True when the item is recorded as downloaded. */
    boolean isCached(String uriString);

    CacheItem.CacheState getItemStatus(String uriString);

    /** The path of the item's file in the cache directory. */
    String getItemPath(String uriString);

    /** The file name of the item's path. */
    String getItemName(String uriString);

    String getCacheDirectory();

    /** Makes a new file path in the cache directory for the item and stores it. */
    String createItemPath(String uriString);

    /** The listener told of every status change; null detaches it. */
    void setStatusListener(CacheListener listener);

    /** Stores the saved playback position of the item, in ms. */
    void setItemProgress(String uriString, int progress);

    /**
     * Sets the position and the status in one call, for example to record where playback stopped
     * together with PAUSED.
     */
    void setItemProgressStatus(String uriString, int progress, CacheItem.CacheState status);

    void setItemStatus(String uriString, CacheItem.CacheState status);

    void setItemPath(String uriString, String path);

    void setItemDownloaded(String uriString, boolean downloaded);
}
