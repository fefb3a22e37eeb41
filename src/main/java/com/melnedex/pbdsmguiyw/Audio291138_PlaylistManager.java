/*
 * Runs playlist loading, expansion and saving as queued background work and reports each result by
 * broadcast. One static current playlist is shared by every action: a successful load or expand
 * replaces it, expand reads it as its source, and save writes it to a file. Each step's status is
 * kept in a field and also committed to SharedPreferences, so the static query helpers can read it
 * without reaching the service. A cancel intent is acted on in onStartCommand, on the calling
 * thread, by setting a flag and cancelling the stored loader or expander, which the worker checks
 * after each step.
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
 * IntentService passes each intent to onHandleIntent one at a time on a single worker thread, so
 * load, expand and save never overlap within one instance.
 */
public class Audio291138_PlaylistManager extends IntentService {
    public static final String PREFS_KEY = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager";

    public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291138.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives the service instance, and callers read or replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields and volatile so that onStartCommand and onDestroy, which run on the main
     * thread, can cancel work running in onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only set to true, by a cancel intent; nothing here resets it for the rest of the instance's
     * life.
     */
    private volatile boolean cancelled;

    public Audio291138_PlaylistManager() {
        super("Audio291138_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh
     * enough, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way; a cancelled or failed
     * load without an exception leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        Playlist playlist = null;
        // The loader goes into the field before load starts, so a cancel arriving during load can
        // reach it.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // The clock is read before loading, so time spent loading is not counted in the
                // age.
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = current - loader.timestamp;
                    // A limit of zero or less turns the check off; a negative age counts as stale.
                    // Example: limit 1000 and a timestamp 1500 ms before the start gives age 1500,
                    // which is over 1000, so the result is STALE and null.
                    if (!(maxFileAgeMillisecs > 0 && (age < 0 || age > maxFileAgeMillisecs))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last committed status, so it can be queried when no service is running; it returns
     * UNKNOWN when the key is absent, and the stored string must be an enum name, as setStatus
     * writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written first and commit() writes synchronously, so a getStatus call made after
     * this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so every caller sets the status just before
     * calling this.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted value, which stays until the next setStatus in any
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running or pending loader is cancelled unless a save is in progress, so a save is not cut
     * short when the service stops.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename, playlist_id;
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even an invalid request leaves
                // a status behind.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms; a value of zero or less turns the
                // age check off.
                long maxfileage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxfileage);
                    // A cancel takes precedence over any result, and a playlist that was loaded is
                    // then dropped.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so receivers can
                        // fetch it with getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a later setCurrentPlaylist does not change the source partway
                // through.
                Playlist source = currentPlaylist;
                if (source != null) {
                    playlist_id = source.id;
                    // Each id defaults to 0 when missing, and each id must name a string-array
                    // resource for getStringArray below.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int desriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra to be true and a filename that is not empty; a
                    // missing filename still gives true here, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // An earlier cancel ends the request before any expansion and leaves the
                    // current playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            if ((expander = new Playlist.PlaylistExpander(source.id, source.name)) != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(desriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.title = source.title;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.category = source.category;
                                // The new playlist keeps the source's id and name and copies its
                                // title, author, description and category.
                                playlist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancelled expander comes before a null result, so a cancel is reported as
                    // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        // The EXPANDED broadcast is sent before the optional save, which then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);

                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even when intents are still queued.
            stopSelf();
        }
        // The cancel intent is still passed on, so it is queued too, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
