/*
 * Turns a MediaMetadataRetriever's string tags into a value object. read extracts six keys and
 * returns null when all are absent. Otherwise the private constructor replaces each missing text
 * tag with "" and converts the bitrate to kbps.
 */
package com.melnedex.pbdsmguiyw;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, read by {@link AssetInfoTask} or {@link UrlInfoTask}. A tag the file
 * does not have is an empty string.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    /** The file's bitrate in kbps, 0 when unknown. */
    public final int bitrate;

    /**
     * Private, so every instance comes through read and its all-absent check.
     */
    private TrackInfo(String title, String artist, String album, String year, String genre, String bitrate) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
        // The retriever reports bits per second, and integer division truncates: "128000" becomes
        // 128, and "999" becomes 0.
        this.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
    }

    /**
     * Reads the tags of the source the retriever has been given.
     *
     * @return the tags, or null when the source has none of them
     * @throws NumberFormatException when the source reports a bitrate that is not a number
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Null only when every key is missing; a single present tag, even just the bitrate, gives
        // an object whose other fields are empty.
        if (title == null && artist == null && album == null && year == null && genre == null && bitrate == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year, genre, bitrate);
    }
}
