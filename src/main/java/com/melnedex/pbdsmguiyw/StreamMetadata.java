/*
 * Holds the numbers and song title of a stream status page as immutable fields, with one shared
 * zeroed instance that stands for nothing having been read.
 */
package com.melnedex.pbdsmguiyw;

/**
 * The status of a live stream's server, as read from its SHOUTCAST-style status page by
 * {@link MetadataTask}. The track-info dialog shows it for live tracks.
 */
public class StreamMetadata {

    /**
     * Built once at class load; because empty() always returns this same object, a check with ==
     * tells an unread status apart from a read one.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("", "", 0, 0, 0, 0, 0, 0);

    /** Non-zero when the server reports the stream as online. */
    public final int status;
    /**
     * These are the listener counts as the server reports them; nothing checks them against each
     * other, so current may exceed max.
     */
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** The stream's bitrate in kbps. */
    public final int bitrate;

    private final String songTitle;

    /**
     * @param songTitle the title of the song now playing; never null
     * @param html the status page the values were read from; only the values are kept
     */
    public StreamMetadata(String songTitle, String html, int currentListeners, int status, int peakListeners,
            int maxListeners, int bitrate, int uniqueListeners) {
        // The arguments come in an order unlike the fields': current listeners, status, peak, max,
        // bitrate, unique. html is not stored.
        this.songTitle = songTitle;
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.uniqueListeners = uniqueListeners;
    }

    /** The title of the song now playing, or an empty string; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared instance that stands for "no status known": every value 0 and an empty title.
     * Callers compare it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
