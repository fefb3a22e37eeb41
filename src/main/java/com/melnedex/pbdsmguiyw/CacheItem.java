/*
 * Holds one cache entry as plain public fields that any holder may change, plus one shared empty
 * entry for lookups of unknown uris.
 */
package com.melnedex.pbdsmguiyw;

/**
 * One track's entry in the cache: its file, whether that file is downloaded, its status and the
 * saved playback position.
 */
public class CacheItem {

    /** Where an item stands in downloading and in playback. */
    public static enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Created once per process. Its fields are public, so a write to them would be seen by every
     * caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    /** The saved playback position, in ms. */
    public int progress;

    /**
     * The shared item given for an unknown uri. It has the state NONE and is never modified.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
