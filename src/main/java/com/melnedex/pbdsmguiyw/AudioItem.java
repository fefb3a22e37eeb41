/*
 * Immutable track record that crosses process boundaries as a Parcelable. The constructors turn
 * every null string into an empty one, so callers read uri, title and the rest without null
 * checks. writeToParcel and CREATOR must keep the same seven-field order, with the type sent by
 * name. Identity goes by uri through isSameAs and areSame, and the shared EMPTY item matches
 * nothing but itself.
 */
package com.melnedex.pbdsmguiyw;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Items are made only by the playlist expander and loader, and never
 * change. The uri is the asset name (relative to the playlist's folder) or a URL; it is also the
 * key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The screens' track-type arrays hold these names. */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A remote file, which may be downloaded into the cache. */
        URL,
        /** A live stream: never cached, downloaded or set as a sound. */
        LIVE_STREAM,
        /** A podcast feed, which the playlist manager expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by a track-type array entry, in any case. An unknown name is a URL when
         * it starts with "http", else an asset.
         */
        static TrackType parse(String value) {
            try {
                // Trimmed and upper-cased in the root locale, so "live_stream" and " Url " give
                // LIVE_STREAM and URL whatever the device language.
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return value.startsWith("http") ? URL : ASSET;
            }
        }
    }

    /**
     * Its uri is empty, so isSameAs can match it only by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * None of these strings is ever null, because every constructor path goes through the
     * normalising constructor.
     */
    public final String uri, title, description, artist, album, year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
        this.type = type;
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        // The short form leaves artist, album and year empty.
        this(uri, title, description, "", "", "", type);
    }

    /** The one shared item that stands for "no track"; it matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        // Only URL qualifies; LIVE_STREAM and PODCAST count as remote but are never cacheable.
        return type == TrackType.URL;
    }

    /** Not an asset, so the uri is worth showing after the title. */
    public boolean isRemote() {
        return !isAsset();
    }

    /** The same track: this very item, or one with the same non-empty uri. */
    public boolean isSameAs(AudioItem o) {
        // Two different items that both have an empty uri are not the same; two items with the uri
        // "a.mp3" are, whatever their titles.
        return o == this || (o != null && !uri.isEmpty() && uri.equals(o.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b makes two nulls the same, while a single null against an item is not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Sent by name and read back with valueOf, so renaming a constant breaks items parcelled
        // under the old name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The arguments are evaluated left to right in Java, so each readString takes the
            // field written at the same position.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
