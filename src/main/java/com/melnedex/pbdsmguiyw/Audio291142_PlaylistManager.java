/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. The working playlist lives in the static currentPlaylist,
 * shared with callers through its accessors, and every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query it through
 * getStatus and the is* helpers. Expanding works on whatever an earlier load or setCurrentPlaylist
 * left in currentPlaylist, and may chain into a save. A CANCEL intent is caught in onStartCommand,
 * which runs on the main thread, so it can flag the loader or expander while a job is still
 * running.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291142_PlaylistManager extends IntentService {
    /**
     * The only key this class writes in this preference file is PLAYLIST_STATUS, holding a
     * PlaylistStatus name.
     */
    private static final String SHARED_PREFS_FILENAME = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";
    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR also carries the status name, plus the
     * filename or playlist id when the caller knows them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.ERROR";
    /**
     * EXTRA_FILENAME is read from requests and echoed in broadcasts; EXTRA_STATUS and
     * EXTRA_PLAYLIST_ID appear only in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * String-array resource ids for EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename is not empty; the expanded playlist is then passed to
     * savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are kept in fields so the main-thread CANCEL and onDestroy paths can
     * reach the one in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this instance, so any later LOAD here ends as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    public Audio291142_PlaylistManager() { super("Audio291142_PlaylistManager"); }
    /**
     * Reads the persisted status, so it needs no reference to a running instance; missing prefs or
     * key give UNKNOWN, and a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper component) {
        final SharedPreferences prefs = component.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        return ((prefs != null) && prefs.contains(PLAYLIST_STATUS)) ? PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS,
                PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }
    /**
     * The field is set first, then commit writes synchronously, so getStatus elsewhere sees the
     * new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as both loading and saving; during an expand isExpanding, isLoading and
     * isSaving all return true, while after EXPANDED all three return false.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return  ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() { super.onCreate(); }
    /**
     * A pending or running loader is marked CANCELLED unless status is SAVING, when that loader is
     * the one writing the file and is left alone; the expander is cancelled in any status.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) { expander.cancel(); }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if  (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoading holds for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading; an empty one is still echoed in the
                // error broadcast, a null one is not.
                if ((filename != null) && !"".equals(filename)) {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a
                    // cancelled loader, or one reporting hasFailed without an exception, leaves
                    // the status at LOADING.
                    final Playlist loaded = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a playlist read before a CANCEL arrived is still
                    // dropped.
                    if (!cancelled &&
                        ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                        if  (loaded != null) {
                            if  (loaded != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loaded;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status from loadPlaylist lets receivers tell not found, stale
                            // and error apart.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The static is read once into a local, so a setCurrentPlaylist during expansion
                // does not change the source.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check; with the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so a CANCEL can reach it; the
                            // four resource arrays and the source playlist's description,
                            // category, author and title go to expand together.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if  (expander != null) {
                                final String[] filenames = resources.getStringArray(files);
                                final String[] titlesArray = resources.getStringArray(titles);
                                final String[] descriptionsArray = resources.getStringArray(descriptions);
                                final String[] typesArray = resources.getStringArray(types);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.title = playlist.title;
                                expanded = expander.expand(filenames, titlesArray, descriptionsArray, typesArray).build();
                            }
                        }
                    }
                    // Cancellation is tested before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if  (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The optional save moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if  (saveAfterExpanding) { savePlaylist(expanded, filename); }
                    }
                    else {
                        // Reached when nothing was built without a cancel, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else {
                    // No current playlist means there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports a null playlist or filename as
                // ERROR_SAVING itself.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    /**
     * Returns null for a cancelled, failed, missing, stale or unreadable playlist; the status set
     * here says which of the last three occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default one-day limit, now 1,000,000 and timestamp 900,000 give an
                    // age of 100,000, which is FRESH; an age above 86,400,000, or a timestamp
                    // later than now giving a negative age, is STALE.
                    final long age = now - loader.timestamp;
                    // a max age of zero or less accepts a saved playlist of any age
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        // FRESH is set only after toPlaylist returns; an IOException from it
                        // leads to ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else { setStatus(PlaylistStatus.STALE); }
                }
            }
            catch (final FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Status becomes SAVED and the success broadcast goes out only after save returns; an
     * IOException leaves saved false and ends in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        boolean saved = false;
        if  ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets CANCEL reach a save as well, while onDestroy skips it
            // during SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if  (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (final IOException e) { e.printStackTrace(); }
            }
        }
        if  (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Sends the current status field, so callers must set the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if  (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if  (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(broadcastIntent);
    }
    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect during a running job;
     * super still queues the CANCEL intent, and onHandleIntent matches no action for it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if  (intent != null) {
            final String action = intent.getAction();
            if  (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
