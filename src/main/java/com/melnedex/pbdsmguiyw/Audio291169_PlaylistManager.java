/*
 * An IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on its worker
 * thread, and keeps the resulting playlist in a static field that other components read through
 * getPlaylist. LOAD reads a file through a PlaylistLoader and keeps the result only if it is
 * younger than a maximum age. EXPAND builds a full track list from four string-array resources on
 * top of the shared playlist, and can save it afterwards. SAVE writes the shared playlist to a
 * file. Each step records its status both in a volatile field and in private shared preferences,
 * so the static helpers can query it from any ContextWrapper. CANCEL is acted on in
 * onStartCommand, which sets a flag and cancels the active loader or expander so the worker sees
 * it when its current step ends.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the shared playlist in the background and reports
 * the outcome through broadcasts. The current status is also kept in the
 * shared preferences.
 */
public class Audio291169_PlaylistManager extends IntentService {
    /**
     * The loader or saver for the current operation, replaced on every load and save; volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker thread
     * writes it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays set for the lifetime of this service instance, so any later LOAD or
     * EXPAND intent that the same instance handles ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across service instances and with callers of getPlaylist and
     * setPlaylist; the worker thread replaces it only after a successful load or expansion.
     */
    private static Playlist sharedPlaylist;
    /**
     * The last value passed to setStatus; broadcastError and the not-loaded broadcast put its name
     * in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts here and also in isSaving, so while an expansion runs, both isLoading and
     * isSaving return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Audio291169_PlaylistManager() {
        super(Audio291169_PlaylistManager.class.getSimpleName());

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE always writes the shared playlist; savePlaylist itself reports ERROR_SAVING
            // when that playlist is null or the filename is missing or empty.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
            savePlaylist(sharedPlaylist, filename);
        } else if ("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        } else if ("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after loading and takes precedence, so a playlist loaded in
            // the meantime is discarded; the expander check also covers an expander left from an
            // earlier EXPAND in this instance.
            if (cancelled || (fileStore != null && fileStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {

                // playlist loaded completely
                if (playlist != null) {
                    final Intent bcintent = new Intent();
                    bcintent.setAction("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bcintent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is replaced before the broadcast is sent, so a receiver
                    // that calls getPlaylist already sees the new one.
                    sharedPlaylist = playlist;

                    bcintent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(bcintent);
                }
            } else {
                // Reached without cancellation when loadPlaylist returned null; the status extra
                // says why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                // reported failure without throwing.
                final Intent bcintent = new Intent();
                bcintent.setAction("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                bcintent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
                bcintent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcintent);
            }
        } else if ("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Working on a local snapshot keeps a concurrent setPlaylist from changing the base
            // playlist midway through the expansion.
            final Playlist basePlaylist = sharedPlaylist;

            if (basePlaylist != null) {
                final String playlistId = basePlaylist.id;
                // All four ids must be supplied; with the default 0, getStringArray throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set, savePlaylist
                // is still called and then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    // build the full track list from the resource arrays
                    Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander is made for each EXPAND and stored in the field, so
                        // onStartCommand and onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Only id and name go through the constructor, so the rest of the
                            // metadata is copied here.
                            expander.description = basePlaylist.description;
                            expander.title = basePlaylist.title;
                            expander.author = basePlaylist.author;
                            expander.category = basePlaylist.category;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                }

                // Cancellation of the expander during expand() wins over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // playlist expanded successfully
                        if (playlist != null) {
                            final Intent bcintent = new Intent();
                            bcintent.setAction("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcintent.addCategory(Intent.CATEGORY_DEFAULT);

                            sharedPlaylist = playlist;

                            bcintent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(bcintent);
                        }

                        // Saving after expanding moves the status from EXPANDED through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }

                }
            } else {
                // EXPAND needs an existing shared playlist, which a prior LOAD or a call to
                // setPlaylist provides.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked CANCELLED, except while the status
        // is SAVING, so a save in progress is not marked cancelled by destruction.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent runs only after the queued work ahead of it, so CANCEL must act here to
        // reach the running operation.
        if (intent != null && "com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued by super, and later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    final long age = currentTimeMillis - fileStore.timestamp;
                    // For example, with maxAgeMillis of 86,400,000 and a timestamp one hour old,
                    // age is 3,600,000 and the playlist is FRESH; a negative age (a timestamp in
                    // the future) is STALE; a maxAgeMillis of zero or less turns the age check
                    // off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // In every failure path the playlist stays null, and onHandleIntent reports it
                // through the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed guard, and any IOException from save, falls through to the ERROR_SAVING
        // report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);
                    // Returning here is what keeps the error report below from running after a
                    // successful save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory status is set first, and commit writes synchronously, so getStatus in other
     * components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before calling this;
     * the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.melnedex.pbdsmguiyw.Audio291169.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
