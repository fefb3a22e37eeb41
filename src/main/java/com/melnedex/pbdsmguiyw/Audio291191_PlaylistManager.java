/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. Each outcome is reported both as a status persisted in shared preferences and as a
 * broadcast. The static currentPlaylist links the steps: a successful LOAD or EXPAND stores its
 * result there, and EXPAND and SAVE read it, so a playlist must be loaded or set before either can
 * do anything. Cancel requests are intercepted in onStartCommand on the main thread, which flags
 * the running loader or expander that the worker thread later checks.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291191_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and read by onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent expander so onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced by both loadPlaylist and savePlaylist, so it refers to whichever of the two ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives this service instance and is shared with any caller of the static
     * accessors in the process.
     */
    private static Playlist currentPlaylist;

    public static final String PREFS_KEY = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager";
    /**
     * Holds a PlaylistStatus constant name, written by setStatus and parsed back by readStatus.
     */
    public static final String PREF_STATUS_KEY = "STATUS";

    public static final String INTENT_ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.action.EXPAND";
    public static final String INTENT_ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.action.SAVE";
    public static final String INTENT_ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.action.CANCEL";

    public static final String INTENT_BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.ERROR";
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";

    /**
     * Each holds the id of a string-array resource used by EXPAND; an absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio291191_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio291191_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs =
                cw.getSharedPreferences(Audio291191_PlaylistManager.PREFS_KEY, MODE_PRIVATE);
        if ((sprefs != null) && sprefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sprefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        // EXPANDING counts here as loading, and isSaving counts it as saving too.
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cleanup
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // running on worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // Persisted before any work so other components polling readStatus see the request
                // as in progress.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist p = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded if a cancel arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null)  {
                            Intent bi = new Intent();
                            bi.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver can fetch it at once with
                            // getCurrentPlaylist; the status was already set to FRESH inside
                            // loadPlaylist.
                            currentPlaylist = p;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bi);
                        }
                    } else {
                        // broadcast not-loaded
                        Intent bi = new Intent();
                        bi.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bi);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist; epid keeps its id for error
                // broadcasts.
                Playlist p = currentPlaylist;
                Playlist ep = null;
                String epid = null;
                if (p != null) {
                    epid = p.id;
                    String filename = null;
                    boolean saveAfterExpanding = false;

                    int filesType = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesType = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsType = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesType = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived before expansion starts is reported here, and the
                    // check below skips reporting it a second time.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is built from the id and name and then given the
                            // remaining metadata before expand and build run.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] expandedFiles = r.getStringArray(filesType);
                                String[] expandedTitles = r.getStringArray(titlesType);
                                String[] expandedDescriptions = r.getStringArray(descriptionsType);
                                String[] expandedTrackTypes = r.getStringArray(trackTypesType);
                                // The constructor takes only the id and name. The remaining
                                // metadata is copied so the expanded playlist keeps it.
                                expander.title = p.title;
                                expander.author = p.author;
                                expander.description = p.description;
                                expander.category = p.category;
                                ep = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }

                    // Picks one outcome: a cancel already reported, a cancel during expansion,
                    // success, or a null result reported as ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        ; // already reported before expanding
                    } else if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, epid);
                    } else if (ep != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (ep != null) {
                            Intent bi = new Intent();
                            bi.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so receivers and a
                            // later SAVE see the expanded version.
                            currentPlaylist = ep;
                            bi.putExtra(EXTRA_PLAYLIST_ID, ep.id);
                            sendBroadcast(bi);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(ep, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, epid);
                    }
                } else {
                    // Reached when no playlist has been loaded, so the error broadcast has neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in currentPlaylist at this moment; a null playlist is reported
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancel intents still reach this queue after onStartCommand passes them to super,
                // but there is nothing left to do.
                ; // handled in onStartCommand
            }
        }
    }

    // runs on the main thread, so a cancel request takes effect while onHandleIntent is busy
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only cancel intents are handled here; every intent, cancel included, is still queued for
        // onHandleIntent by the super call.
        if ((intent != null) && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Marks the loader directly rather than through a method, so its own isCancelled
                // check sees the cancel.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // threaded
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // read out first to check how fresh it is
                long baseMs =System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure the status stays LOADING, as set by the caller, and null is
                // returned.
                if (loader.isCancelled() || loader.hasFailed()) {
                    ; // nothing to return
                } else {
                    long ageMs = baseMs - loader.timestamp;
                    // For example, with timestamp 1,000 and baseMs 86,402,000 the age is
                    // 86,401,000 ms, over the one-day default, so the playlist is STALE. A
                    // timestamp in the future (a negative age) is also stale, and a maxAge of 0 or
                    // less turns the check off.
                    if ((maxAge > 0) && ((ageMs < 0) || (ageMs > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is turned into a Playlist, so a stale result returns
                        // null and the caller broadcasts not-loaded.
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    // threaded
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // storage.
        if ((p != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel from onStartCommand can reach it, although onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is persisted before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent bi = new Intent();
                    bi.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(Audio291191_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(bi);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the preference together; commit writes synchronously, which
     * blocks only the worker thread here, and makes the value visible to readStatus as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sprefs =
                getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (sprefs != null) {
            SharedPreferences.Editor edit = sprefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS_KEY, s.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(INTENT_BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with every error, so receivers can tell a cancel from a load,
        // expand or save failure; the filename and id extras are added only when known.
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bi);
    }

}
