/*
 * Keeps an ordered track list with a movable cursor, plus the metadata and modes that a screen and
 * AudioService read from one shared instance. Playlists come from one of two builders.
 * PlaylistExpander turns resource arrays into tracks, either at once or on a worker thread that
 * fetches podcast RSS feeds and can be cancelled between entries. PlaylistLoader reads a playlist
 * from a JSON file or writes one to it. Its volatile state lets another thread cancel a job before
 * it begins or while it runs. Cursor moves wrap around at both ends, and shuffling keeps the
 * current track current.
 */
package com.melnedex.pbdsmguiyw;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with a cursor (the current index, -1 for none) and the screen's
 * shuffle and repeat modes. The screen and AudioService share one instance. A playlist is made
 * only by {@link PlaylistExpander#build()} or {@link PlaylistLoader#toPlaylist(Context)}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist was made. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: a user's request, or the end of a track in the service. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * The modes are only stored here for the screens and the service. previous, advance and
     * shuffle never read them.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's last known state, copied in by the screens. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The asset sub-folder of the asset tracks; empty for the assets' root. */
    public String folder = "";
    /**
     * The identity used by isSamePlaylist. A null id makes the playlist the same as no other.
     */
    public String id;
    public String name;
    public String title = "", author = "", description = "", category = "";
    public PlaylistSource source;
    /** The class name of the screen that owns the playlist. */
    public String className;

    /**
     * The list passed to the constructor is kept, not copied, so shuffle reorders that very list.
     */
    private final List<AudioItem> items;
    /**
     * -1 when no track is current. Otherwise a valid index, because every change of the cursor
     * goes through the size checks below.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Whether the list goes through the screen's playlist manager: true when a track type names a
     * podcast feed, which only the manager can expand.
     */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        // Stops at the first PODCAST type. An empty array gives false, and so does a list of only
        // plain files and URLs.
        for (String type : ctx.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before comparing their playlist with the service's; nothing to do. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The item at i, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** The uri of the item at i (its cache key), or null when i is out of range. */
    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes -1 (no current item) or a valid index; other values are ignored. */
    public void setCurrentIndex(int i) {
        // With 3 tracks, setCurrentIndex(3) and setCurrentIndex(-2) both leave the cursor
        // unchanged, while -1 clears it.
        if (i == -1 || isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * With no current track, isCurrentIndex(-1) is true.
     */
    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** The first index of the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Sameness is decided by AudioItem.areSame. The first match wins when a track appears
            // twice.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares uris exactly. A null argument never matches, because String.equals(null) is
            // false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor back by one, from the first track (or none) to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // With 4 tracks, index 2 goes to 1, index 0 wraps to 3, and -1 also goes to 3. An
            // empty list keeps -1.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /** Moves the cursor on by one, from the last track (or none) to the first. */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // With 4 tracks, index 3 wraps to 0 and -1 goes to 0. The reason does not change the
            // step.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The current item is captured before the reorder and found again after it with
        // List.indexOf. With no current track, the cursor stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Whether the other is this playlist, possibly a reloaded copy: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // With a null id this is false even for the playlist itself. isEqualTo covers that case
        // with its identity check.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object, or the same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object o) {
        // A reloaded copy with the same id and the same uris in the same order counts as equal.
        // The same copy after a shuffle does not.
        return o == this || (o instanceof Playlist && isSamePlaylist((Playlist) o) && hasSameOrder((Playlist) o));
    }

    /** Whether the other holds the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares uris only. Titles, modes and the cursor are ignored.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a playlist. A screen fills it from its four resource arrays at once; a playlist
     * manager expands the arrays on its worker thread, fetching each podcast feed over HTTP.
     */
    public static class PlaylistExpander {
        /**
         * These public settings are copied into the playlist by build. Setting them after build
         * has no effect on a playlist already made.
         */
        public String id;
        public String className;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title = "", author = "", description = "", category = "";

        /**
         * May be null. build then uses the id as the name.
         */
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because expand runs on a worker thread while other threads call cancel,
         * isRunning and isPending.
         */
        private volatile boolean started, running, cancelled, failed;

        /** The screen's side: the list is filled at once by withResources. */
        public PlaylistExpander(Context ctx) {
            // Leaves id and name null. The caller sets the public id before build, and the name
            // then follows it.
            this(null, null);
        }

        /** The manager's side: the new list keeps the id and name of the one it replaces. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the four string arrays, as they stand. */
        public PlaylistExpander withResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = ctx.getResources();
            // Each array is indexed by the files index. The titles, descriptions and types arrays
            // must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException.
            String[] titles = res.getStringArray(titlesResId), descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId), files = res.getStringArray(filesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry, but a podcast feed entry becomes the episodes of its feed (each
         * RSS item's enclosure URL, title and description). A failed fetch makes build() return
         * null. Runs on a worker thread and stops early after cancel().
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started is set first, so isPending turns false as soon as expand begins, before any
            // network work.
            started = true;
            running = true;
            try {
                // cancel is checked only between entries. A feed fetch already under way runs to
                // its end first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A feed's episodes are appended in the order the feed lists them, in
                        // place of the feed entry itself.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // The entries already added stay in the list, but failed makes build return null.
                failed = true;
            } finally {
                // Cleared on success, failure and cancel alike, so isRunning cannot stay true
                // after expand returns.
                running = false;
            }
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Fifteen seconds each for connecting and for each read. A timeout fails the whole
            // expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the byte order mark.
                parser.setInput(in, null);
                String url = null, itemTitle = "", itemDescription = "";
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events. The equals calls on constant strings then
                    // give false instead of throwing.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // Reset for each item, so an item without an enclosure never reuses the
                        // previous item's URL.
                        url = null;
                        itemTitle = "";
                        itemDescription = "";
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // An enclosure without a url attribute gives null. If an item has several
                        // enclosures, the last one wins.
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items with no enclosure URL are skipped, so a feed of text-only items
                        // adds no tracks.
                        if (url != null) {
                            items.add(new AudioItem(url, itemTitle, itemDescription, AudioItem.TrackType.URL));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A cancel after expand has finished still makes build return null.
            if (failed || cancelled) {
                return null;
            }
            // The items are copied, so a later expand or withResources call on this builder does
            // not change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            // The name falls back to the id, as load also does for a file without a name.
            playlist.name = name != null ? name : id;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            return playlist;
        }

        /** Stops a running expansion; safe to call from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether expand is running. */
        public boolean isRunning() {
            return running;
        }

        /** Whether expand has not yet started. */
        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Reads or writes a playlist as JSON in a private app file. The first constructor reads
     * (load, then toPlaylist); the second writes its playlist (save). Another thread may cancel it
     * by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * PENDING until a job begins, RUNNING during load or save, then FINISHED or FAILED.
         * CANCELLED is set only from outside and is never overwritten by begin or end.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a cancel set on another thread is seen by begin and end on the working
         * thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in ms since the epoch; set by load and save. */
        public long timestamp;

        /**
         * Set by the second constructor for saving, or by a successful load. It stays null after a
         * failed or skipped load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a malformed one IOException. */
        public void load(Context ctx, String filename) throws IOException {
            // A loader cancelled before it starts returns without throwing, so toPlaylist then
            // gives null.
            if (!begin()) {
                return;
            }
            // A missing file throws FileNotFoundException, an IOException, which the last catch
            // marks FAILED and rethrows.
            try (InputStream in = ctx.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // uri and type are required, and a missing one throws JSONException. The other
                    // fields default to "" through optString.
                    items.add(new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"),
                            item.optString("artist"), item.optString("album"), item.optString("year"),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                Playlist p = new Playlist(items);
                p.id = json.getString("id");
                p.name = json.optString("name", p.id);
                p.title = json.optString("title");
                p.author = json.optString("author");
                p.description = json.optString("description");
                p.category = json.optString("category");
                p.folder = json.optString("folder");
                // source is optional in the file, because save writes it only when it is non-null.
                // Absent means null here.
                p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a malformed file never leaves a
                // half-built playlist.
                playlist = p;
                // If a cancel arrived during the read, the state stays CANCELLED. The playlist is
                // still set, though.
                end(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                // JSON and enum errors are wrapped, so callers catch IOException alone for every
                // failure.
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load read, or null. */
        public Playlist toPlaylist(Context ctx) {
            return playlist;
        }

        /** Writes the playlist to the file, replacing it, and records the time in it. */
        public void save(Context ctx, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // One timestamp is stored in both the file and the field, so the saver and a later
                // load agree on it.
                timestamp = System.currentTimeMillis();
                // org.json drops a key whose value is null. A null name is then not written, and a
                // later load falls back to the id; a null artist loads back as "".
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("folder", playlist.folder).put("timestamp", timestamp).put("items", items);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                // Written as UTF-8, matching the decoding in load.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                // JSONException here comes from put, which rejects values such as NaN numbers. It
                // is wrapped like the errors in load.
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** Starts a job unless it was cancelled before it began. */
        private boolean begin() {
            // A cancel that came before the job starts skips the job entirely and keeps CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** Ends a job, keeping a cancel that came in meanwhile. */
        private void end(LoaderState last) {
            // A cancel during a load or save keeps CANCELLED instead of being replaced by FINISHED
            // or FAILED.
            if (state != LoaderState.CANCELLED) {
                state = last;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
