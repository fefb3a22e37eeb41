/*
 * Maps uri strings to CacheItem records and implements CacheSession over that map. Reads through
 * getItem and the getters built on it never add entries, while every setter goes through entry()
 * and so creates the uri's entry on its first write. Status changes are the only writes reported
 * to the listener. For the services the whole map becomes one JSON object, which is both the file
 * format and the parcel payload, so a map read back from a parcel is a new instance.
 */
package com.melnedex.pbdsmguiyw;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items in memory, keyed by uri. The UI and the cache tasks both call it, so every
 * method is synchronized. It travels between the services as a parcelable and is stored as JSON;
 * the status listener does neither.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    /** A shared empty map. Compared by identity and never written into. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * createFromParcel cannot throw a checked exception, so a JSON failure becomes an
     * IllegalStateException.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Guarded by this object's monitor; every public method that touches it is synchronized.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * A single listener: setStatusListener replaces it, and null turns notifications off.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        super();
    }

    /**
     * The map as one JSON object: a member per uri, holding that item's state, downloaded flag,
     * path and progress.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each item is stored under its uri key, with the state written by its enum name so
            // that fromJson can turn it back with valueOf.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
        }
        return json;
    }

    /** Reads a map written by {@link #toJson()}. */
    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // The map is built locally and not yet shared, so this static method needs no lock.
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject value = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            // valueOf needs the stored name to match a CacheState constant exactly, as toJson
            // writes it.
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.downloaded = value.getBoolean("downloaded");
            item.path = value.getString("path");
            item.progress = value.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    /** The entry of the uri, created when missing. */
    private CacheItem entry(String uriString) {
        // Not synchronized itself; it is only called from synchronized setters, which already hold
        // the lock.
        CacheItem item = items.get(uriString);
        if (item == null) {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uriString) {
        CacheItem item = items.get(uriString);
        // A missing uri yields the shared CacheItem.empty() rather than null, and adds nothing, so
        // hasItem stays false after a read.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String uriString) {
        return items.containsKey(uriString);
    }

    @Override
    public synchronized boolean isCached(String uriString) {
        // Calls the synchronized getItem while already holding the same lock; Java monitors are
        // reentrant, so this does not block.
        return getItem(uriString).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(String uriString) {
        return getItem(uriString).state;
    }

    @Override
    public synchronized String getItemPath(String uriString) {
        return getItem(uriString).path;
    }

    @Override
    public synchronized String getItemName(String uriString) {
        // Only the last path segment is returned; for example, a path ending in audio_cache/abc
        // gives abc.
        return new File(getItem(uriString).path).getName();
    }

    /**
     * The audio_cache directory in the app's external files, or in its cache directory when there
     * is no external storage.
     */
    @Override
    public String getCacheDirectory() {
        // Reads no map state, so it is not synchronized.
        Context context = AndromoApplication.getContext();
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getCacheDir(), "audio_cache").getPath();
    }

    /** The new path names no file yet; the download creates it. */
    @Override
    public synchronized String createItemPath(String uriString) {
        // A random UUID file name keeps every call distinct; the entry's earlier path is replaced
        // in the map only.
        String path = new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath();
        entry(uriString).path = path;
        return path;
    }

    @Override
    public synchronized void setStatusListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String uriString, int progress) {
        entry(uriString).progress = progress;
    }

    @Override
    public synchronized void setItemProgressStatus(String uriString, int progress, CacheItem.CacheState status) {
        entry(uriString).progress = progress;
        // Progress is stored before the status call, so a listener notified there already sees the
        // new progress.
        setItemStatus(uriString, status);
    }

    @Override
    public synchronized void setItemStatus(String uriString, CacheItem.CacheState status) {
        entry(uriString).state = status;
        // The listener runs while this map's lock is held, so other threads calling the map wait
        // until it returns.
        if (listener != null) {
            listener.onStatusChanged(uriString, status);
        }
    }

    @Override
    public synchronized void setItemPath(String uriString, String path) {
        entry(uriString).path = path;
    }

    @Override
    public synchronized void setItemDownloaded(String uriString, boolean downloaded) {
        entry(uriString).downloaded = downloaded;
    }

    @Override
    public int describeContents() {
        // The parcel holds only a string, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
