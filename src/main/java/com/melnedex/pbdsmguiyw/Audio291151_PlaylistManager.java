/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome by broadcast. Progress is written as a PlaylistStatus name to a private
 * SharedPreferences file, which the static getStatus family reads back, so other components can
 * query it without binding. The static currentPlaylist holds the last loaded or expanded result,
 * and EXPAND and SAVE take it as their input, so it must be set by a LOAD or setCurrentPlaylist
 * first. ACTION_CANCEL is acted on in onStartCommand on the main thread, which flags the worker's
 * loader and expander through volatile fields and then stops the service.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291151_PlaylistManager extends IntentService {

    // loads, expands and saves playlists on the worker thread
    // results are reported by broadcast

    public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.action.LOAD";
    public static final String PARAM_IN_SOURCE_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long that defaults to 86400000 when absent; a value of zero or less turns off the
     * staleness check in loadPlaylist.
     */
    public static final String PARAM_IN_SOURCE_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Read only by EXPAND, and only when the save-as name is not the empty string.
     */
    public static final String PARAM_IN_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Same key string as PARAM_IN_SOURCE_FILENAME, so a SAVE request, the SAVED broadcast and LOAD
     * all use one extra for the file name.
     */
    public static final String PARAM_IN_SAVE_AS_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.action.SAVE";

    public static final String PARAM_IN_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.action.EXPAND";

    /**
     * Each of these four extras holds a string-array resource id read with getIntExtra, defaulting
     * to 0; EXPAND hands the four arrays to PlaylistExpander.expand.
     */
    public static final String PARAM_IN_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_IN_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_IN_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_IN_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * request is still running on the worker.
     */
    public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.action.CANCEL";
    public static final String ACTION_ERROR = "com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance and is shared by every caller in the
     * process; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; setStatus also persists it, and the static readers
     * use only the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; volatile so the worker sees it in the check
     * after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker assigns it while onStartCommand and onDestroy read it on the
     * main thread; savePlaylist reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist () {

        return currentPlaylist;
    }
    /**
     * Reads the persisted status, so it answers from any context even when no service instance is
     * running.
     */
    static boolean isExpanding (ContextWrapper context) {

        return ((getStatus(context) == PlaylistStatus.EXPANDING) ? true : false);
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {

        PlaylistStatus plStatus = getStatus( context );
        return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {

        PlaylistStatus plStatus = getStatus(context);
        return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING ? true : false);
    }

    /**
     * Returns UNKNOWN when no STATUS is stored; otherwise valueOf converts the stored name back,
     * and setStatus, the only writer here, stores enum names.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {

        PlaylistStatus whatStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager", Service.MODE_PRIVATE );
        if (sp != null && sp.contains("STATUS")) {
            whatStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return whatStatus;
    }

    static void setCurrentPlaylist (Playlist playlist) {

        currentPlaylist = playlist;
    }

    public Audio291151_PlaylistManager() {
        // The name is passed to IntentService, which gives it to the worker thread.
        super("Audio291151_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // a save in progress is left to finish
        if ( status != PlaylistStatus.SAVING ) {

            // Skipped during SAVING because savePlaylist keeps its saving loader in this same
            // field; only a loader still running or pending is marked CANCELLED.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static final String ACTION_SAVED = "com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Needs a non-null playlist and a non-empty name; anything else, or an IOException from save,
     * leaves saved false and ends in ERROR_SAVING plus an error broadcast carrying the name, which
     * may be null.
     */
    private void savePlaylist (Playlist aPlaylist, String saveAsFileName) {

        boolean saved = false;
        if (aPlaylist != null && saveAsFileName != null && ! "".equals(saveAsFileName)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {

                try {

                    loader.save(this, saveAsFileName);

                    // Committed before the broadcast so a receiver calling getStatus already sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent brdcstIntent = new Intent();
                    brdcstIntent.setAction(ACTION_SAVED);
                    brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brdcstIntent.putExtra(PARAM_IN_SAVE_AS_FILENAME, saveAsFileName);
                    sendBroadcast(brdcstIntent);

                } catch (IOException ioe) {

                    ioe.printStackTrace();
                }
            }
        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAsFileName, null );
        }
    }

    /**
     * The field is updated first, then commit writes synchronously, so the stored value is in
     * place before callers go on to broadcast.
     */
    private void setStatus (PlaylistStatus toStatus) {

        status = toStatus;
        SharedPreferences sp = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager", Service.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", toStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load ends uncancelled, without error, and the file is
     * fresh; otherwise it returns null, having recorded STALE, NOT_FOUND or ERROR_LOADING, or
     * nothing when load fails without throwing.
     */
    private Playlist loadPlaylist (String aSourceFileName, long maxAgeMilliSecs ) {

        Playlist myPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long sinceMS = System.currentTimeMillis();
                loader.load(this, aSourceFileName);
                // If load leaves the loader cancelled or in error without throwing, nothing is read,
                // null is returned and the status is left unchanged.
                if (! loader.isCancelled() && ! loader.hasFailed()) {

                    // a file older than maxAgeMilliSecs, or dated in the future, is stale
                    long difMS = sinceMS - loader.timestamp;
                    // With maxAgeMilliSecs 5000, a start time of 20000 and a file timestamp of
                    // 12000, difMS is 8000, so the file is stale; a timestamp of 21000 gives
                    // -1000, also stale.
                    if (maxAgeMilliSecs > 0 && (difMS < 0 || difMS > maxAgeMilliSecs)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        myPlaylist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {

                // FileNotFoundException is caught before the broader IOException so a missing file
                // gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return myPlaylist;
    }

    private void broadcastError (String failedFilename, String playlistId) {

        // FILENAME is sent for LOAD and SAVE
        // and PLAYLIST_ID for EXPAND
        Intent brdcstIntent = new Intent();
        brdcstIntent.setAction(ACTION_ERROR);
        brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field value, so each caller sets the failing status before calling here.
        brdcstIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
        if (failedFilename != null) {
            brdcstIntent.putExtra(PARAM_IN_SOURCE_FILENAME, failedFilename);
        }
        if (playlistId != null) {
            brdcstIntent.putExtra(PARAM_IN_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(brdcstIntent);
    }

    public static final String ACTION_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * IntentService calls this on its single worker thread, one intent at a time in arrival order,
     * so a LOAD queued before an EXPAND finishes before the expand reads currentPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // cancelling is handled in onStartCommand
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String sourceFileName = intent.getStringExtra(PARAM_IN_SOURCE_FILENAME);
                // 86400000 ms is 24 hours, the age allowed when the caller sends none.
                long maxAgeMilliSecs = intent.getLongExtra(PARAM_IN_SOURCE_MAX_AGE_MILLISECS, 86400000L);

                if (sourceFileName != null && ! "".equals(sourceFileName)) {

                    Playlist aPlaylist = null;

                    aPlaylist = loadPlaylist(sourceFileName, maxAgeMilliSecs);

                    // Checked after loading so a cancel that arrived during the load discards the
                    // result; an expander left cancelled by an earlier EXPAND on this instance
                    // also counts.
                    if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {

                        if (aPlaylist != null) {

                            if (aPlaylist != null) {

                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers can fetch the playlist
                                // through getCurrentPlaylist.
                                currentPlaylist = aPlaylist;

                                loadedIntent.putExtra(PARAM_IN_SOURCE_FILENAME, sourceFileName);

                                sendBroadcast(loadedIntent);
                            }
                        } else {

                            // The status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                            // load reported an error without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra(PARAM_IN_SOURCE_FILENAME, sourceFileName);

                            sendBroadcast(notLoadedIntent);
                        }

                    } else {
                        // A cancelled load is reported as an error even if a playlist was read,
                        // and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFileName, null);
                    }

                } else {
                    // A null or empty source name is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist fromPlaylist = getCurrentPlaylist();

                if (fromPlaylist != null) {

                    String playlistId = fromPlaylist.id;

                    // A missing extra yields 0, which is not a valid resource id, so callers send
                    // all four.
                    final int filesResId = intent.getIntExtra(PARAM_IN_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_IN_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_IN_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(PARAM_IN_TYPES_RES_ID, 0);

                    String saveAsFileName = intent.getStringExtra(PARAM_IN_SAVE_AS_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null name passes this test, so saveAfterExpanding can be true with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(saveAsFileName)) {

                        saveAfterExpanding = intent.getBooleanExtra(PARAM_IN_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;

                    // Checked before any work, so a cancel that reached onStartCommand while this
                    // intent waited in the queue ends it with CANCELLED_EXPANDING.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;

                    } else if (fromPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Stored in the field before expanding so a cancel from onStartCommand
                            // can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                expander.title = fromPlaylist.title;
                                expander.author = fromPlaylist.author;

                                expander.description = fromPlaylist.description;
                                expander.category = fromPlaylist.category;

                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancel during expand wins even when build
                    // returned a playlist, and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the source playlist so a later SAVE writes the expanded
                            // version.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(PARAM_IN_PLAYLIST_ID, expandedPlaylist.id);

                            sendBroadcast(expandedIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, saveAsFileName);
                        }
                    } else {
                        // Reached when getResources returned null or build produced null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // playlistId is unknown
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Set here and again inside savePlaylist; a null currentPlaylist makes the save
                // end in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PARAM_IN_SAVE_AS_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId ) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // cancel before the intent is queued, so a running load or expand is stopped
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id stops the service regardless of other started
                // requests; onDestroy then cancels anything still running or pending.
                stopSelf();

            }
        }

        // Every intent, CANCEL included, is still passed on so IntentService queues it;
        // onHandleIntent takes no action for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
