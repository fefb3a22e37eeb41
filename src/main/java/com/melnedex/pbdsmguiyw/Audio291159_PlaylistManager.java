/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread.
 * It writes each step's PlaylistStatus to private SharedPreferences, so other components can poll
 * it through the static readStatus helpers. Loading reads a file through a PlaylistLoader and
 * keeps it only if it is younger than a maximum age; expanding builds a new playlist from the
 * current playlist plus string-array resources; saving writes a playlist to a file. The static
 * currentPlaylist carries data between requests, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Results go out as broadcasts, and CANCEL is caught in onStartCommand on the
 * main thread, where it sets flags the worker checks.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading playlists from storage, expanding them, and saving
 * them. Broadcasts to report success and failure of operations. To run this
 * service, just use startService() with an Intent that has a relevant action
 * set with setAction().
 */
public class Audio291159_PlaylistManager extends IntentService {

    /**
     * Last status given to setStatus; the same value is stored in preferences, which is what
     * readStatus sees from outside this instance.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so the playlist outlives this service instance; successful LOAD and EXPAND requests
     * replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so every later request handled by this instance also
     * sees it.
     */
    private volatile boolean cancelled;

    public Audio291159_PlaylistManager() {
        super("Audio291159_PlaylistManager");
        // The initial status is held only in memory until the first setStatus call stores one.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null, with the status set to explain why.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist p = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before the read, so a slow load does not add to the file's measured age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // A cancelled or failed load leaves the status as it was (LOADING from
                // onHandleIntent) and returns null.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                } else {
                    // Example: with maxAge 86400000 (one day) and a file written 90000000 ms
                    // before now, the age is over the limit, so the result is STALE and null. A
                    // negative age (timestamp after now) is also stale, unless maxAge is zero or
                    // below, which turns the check off.
                    final long lastModifiedAge = now - fileLoader.timestamp;
                    if (maxAge <= 0
                            || (lastModifiedAge >= 0 && lastModifiedAge <= maxAge)) {
                        p = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when no STATUS key is stored; stored values are enum names written by
     * setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            s = PlaylistStatus.valueOf(preferences.getString(
                                           "STATUS",
                                           PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast, without creating a loader.
     */
    private void savePlaylist(final Playlist p, final String fn) {

        if (p == null || fn == null || "".equals(fn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared fileLoader; onDestroy leaves it alone while the status is SAVING.
        fileLoader = new Playlist.PlaylistLoader(p);

        if (fileLoader != null) {
            try {
                fileLoader.save(this, fn);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fn);
                sendBroadcast(intent);
                // Returning here skips the shared failure path below, which is reached only when
                // save throws an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fn, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component right after this
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        final SharedPreferences preferences = getSharedPreferences(
            "com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager",
            MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                    "STATUS",
                    s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status set just before it, so callers must call setStatus first for the extra to
     * be accurate.
     */
    private void broadcastError(final String fn, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
        if (fn != null) {
            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fn);
        }
        if (playlistId != null) {
            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels an unfinished load but not one that is saving, so a file write is not stopped
     * midway; any pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
            && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fn = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
            // When the caller gives no max age, the default is 86400000 ms, one day.
            final long max_age = intent.getLongExtra(
                                     "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                     86400000L);

            // The check runs after LOADING is stored, so the status moves from LOADING to
            // ERROR_LOADING.
            if (fn == null || "".equals(fn)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fn, null);
                return;
            }

            Playlist p = loadPlaylist(fn, max_age);

            // Cancellation wins over any result: a loaded playlist is thrown away and
            // CANCELLED_LOADING is reported. An expander left over from an earlier request also
            // counts.
            if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fn, null);
            } else {
                if (p != null) {
                    if (p != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load.
                        currentPlaylist = p;
                        broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fn);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed
                    // read) lets receivers tell why nothing was loaded.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fn);
                    sendBroadcast(broadcast);
                }
            }
            return;
        }
        if ("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so a concurrent setCurrentPlaylist cannot change the source
            // during expansion.
            final Playlist source = currentPlaylist;
            Playlist target = null;
            String playlistId = null;

            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = source.id;
            }

            // Each of the four ids is passed to getStringArray below, so the caller has to supply
            // all of them.
            final int filesId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsId =
                intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesId =
                intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fn = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING flag and a file name that is not empty; a null
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(fn) &&
                           intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                  false);

            // Checked before any resources are read, so a CANCEL that arrived earlier stops the
            // expansion before it starts.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(source.id,
                                                             source.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descriptions = res.getStringArray(descriptionsId);
                        final String[] trackTypes = res.getStringArray(trackTypesId);
                        // Copies the source's metadata so the built playlist keeps it; only id and
                        // name go through the constructor.
                        expander.author = source.author;
                        expander.description = source.description;
                        expander.title = source.title;
                        expander.category = source.category;

                        target = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, since onStartCommand or onDestroy may have cancelled
            // the expander while it ran.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (target != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (target != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the current playlist lets a later SAVE write the expanded version.
                    currentPlaylist = target;
                    broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", target.id);
                    sendBroadcast(broadcast);
                }
                // Runs after the expanded broadcast; savePlaylist then moves the status from
                // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(target, fn);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current at this point; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist p = currentPlaylist;
            final String fn = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
            savePlaylist(p, fn);
        } else if ("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with earlier work. The CANCEL intent itself is still queued
     * through super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    // Sets the loader's state directly, just as onDestroy does, and then asks the
                    // service to stop.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
