/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast. A status value is kept in a volatile field and also written to shared
 * preferences, so other components can read it through the static helpers. A load reads a file
 * through Playlist.PlaylistLoader and keeps the result in the static currentPlaylist only if it is
 * fresh and not cancelled. An expand builds a new playlist from four string-array resources,
 * replaces currentPlaylist with it and can save it afterwards. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the loader and expander the worker may be using.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291211_PlaylistManager extends IntentService
{
    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL is also checked in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to receivers; every broadcast this class sends carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_LOADED = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key holding the persisted status name, read back by readStatus from any
     * ContextWrapper.
     */
    private static final String PREFS_FILE = "com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Extras read from incoming intents and written into outgoing broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance of the service and is also reachable through the
     * static getter and setter; a successful load or expand replaces it, and expand and save read
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays set for every later
     * intent that this instance handles.
     */
    private volatile boolean cancelled;

    public Audio291211_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio291211_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            // Reads the field into a local once, so a reassignment on the worker thread between
            // the null check and the use cannot affect this code.
            Playlist.PlaylistLoader loader = this.loader;
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        Playlist.PlaylistExpander expander = this.expander;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs before the intent is queued, so a cancel takes effect while an earlier intent
        // is still being handled; the intent is still passed to super and reaches onHandleIntent,
        // where it does nothing.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            Playlist.PlaylistLoader loader = this.loader;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours; loadPlaylist skips the age
                // check when the value is 0 or negative.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours

                // A null or empty filename never reaches the loader and ends in ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // The result is published only if none of the three cancel signals is set;
                    // otherwise the outcome is CANCELLED_LOADING even when the load succeeded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // A null result leaves the status that loadPlaylist set, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed.
                            // That status is sent as EXTRA_STATUS, so a receiver can tell a stale
                            // file from a missing one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Works on a local snapshot of the static field, which other code can replace.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistID = playlist.id;
                    // A missing extra leaves the ID at 0, which names no resource, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. For example, with no filename and the
                    // save flag true, savePlaylist still runs, rejects the null and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding, so onStartCommand or onDestroy
                            // can cancel it mid-expansion; the playlist's metadata is then copied
                            // onto it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.source = playlist.source;
                                currentExpander.category = playlist.category;
                                currentExpander.title = playlist.title;
                                currentExpander.author = playlist.author;
                                // Expands with the four resource arrays and builds the new
                                // playlist, which is published below only if the expander was not
                                // cancelled.
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancelled expansion is
                    // discarded whatever it produced.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is set before the optional save, which then moves the status to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * saveError starts true, so a null playlist, a null or empty filename, or an IOException all
     * end in ERROR_SAVING with the filename broadcast. The writer is put in the loader field, so
     * onDestroy, which skips the loader while SAVING, does not cancel the write.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saveError = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                saveError = false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (saveError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only if the load finished without cancellation or failure and the file is
     * recent enough; every other path returns null after setting a status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.loader;
        if (loader != null)
        {
            try
            {
                long lastModified, timeSinceLastModified;
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled()) || loader.hasFailed())
                {
                    //cancelled or failed: no playlist
                }
                else
                {
                    lastModified = loader.timestamp;
                    timeSinceLastModified = now - lastModified;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE. A timestamp later
                    // than now gives a negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0 && (timeSinceLastModified < 0 || timeSinceLastModified > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is built only after the freshness check passes, so a stale
                        // file is never turned into a Playlist.
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Updates the field and persists the status name. commit writes synchronously, so readStatus
     * in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name; the filename and playlist ID are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    //Static helper methods

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // The helpers read the persisted status rather than an instance field, so they work
        // without a reference to the running service.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
        {
            // Enum valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            return PlaylistStatus.valueOf(settings.getString(KEY_STATUS, defaultStatus.name()));
        }
        return defaultStatus;
    }

    /**
     * Replaces the static playlist that a later expand or save will use, without sending a
     * broadcast or changing the status.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
