/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a broadcast with CATEGORY_DEFAULT. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which ACTION_EXPAND and
 * ACTION_SAVE then read, so they need an earlier successful load or a setCurrentPlaylist call.
 * Each phase change goes through updateStatus, which writes the status name to private shared
 * preferences so other components can poll it through readStatus and the is… helpers.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, setting flags that the worker
 * checks once its current step returns.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for loading and expanding playlists.
 */
public class Audio291126_PlaylistManager extends IntentService {
    /**
     * Actions read by onHandleIntent; ACTION_CANCEL is handled earlier, in onStartCommand, so it
     * can reach a task the worker is already running.
     */
    public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.action.SAVE";
    /**
     * LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, and NOT_LOADED
     * and ERROR carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    /**
     * A missing max age falls back to one day; missing resource ids fall back to 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key where updateStatus stores the status name, read back by readStatus
     * from any context.
     */
    private static final String PREFS_NAME = "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default maximum cache age.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Static, so it outlives each service instance and is shared by the load, expand and save
     * paths and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by ACTION_CANCEL and never reset here, so once set it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    public Audio291126_PlaylistManager() {
        super("Audio291126_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion the worker is still busy with.
        if (intent != null) {
            final String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction)) {
                // Cancel any current tasks
                cancelled = true;

                if (this.loader != null) {
                    // The loader is cancelled by writing its state field directly, while the
                    // expander is cancelled through its own cancel().
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding tasks
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null)
                    && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((this.expander != null)
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent == null) {
            return;
        }

        final String intentAction = intent.getAction();

        if (ACTION_LOAD.equals(intentAction)) {
            updateStatus(PlaylistStatus.LOADING);

            // Load a single playlist
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A max age of 0 or less turns off the staleness check in loadPlaylist.
            final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            // A null or empty filename fails at once; broadcastError then adds no filename extra
            // when it is null.
            if ((filename == null) || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = null;
            p = loadPlaylist(filename, maxAge);

            // The result is discarded if a cancel arrived from any source, including an expander
            // cancelled by an earlier request.
            if (!this.cancelled && ((this.loader == null)
                    || !this.loader.isCancelled()) && ((this.expander == null)
                    || !this.expander.isCancelled())) {
                if (p != null) {
                    if (p != null) {
                        android.content.Intent loadBroadcast =
                                new android.content.Intent();
                        loadBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // can fetch it through getCurrentPlaylist.
                        Audio291126_PlaylistManager.currentPlaylist = p;

                        loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadBroadcast);
                    }
                } else {
                    android.content.Intent loadBroadcast =
                            new android.content.Intent();
                    // NOT_LOADED covers stale, missing and unreadable files; EXTRA_STATUS tells
                    // them apart, and a failure reported by hasFailed leaves the status as
                    // LOADING.
                    loadBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    loadBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                    loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadBroadcast);
                }
            } else {
                // The loaded playlist, if any, is dropped and currentPlaylist keeps its previous
                // value.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(intentAction)) {

            updateStatus(PlaylistStatus.EXPANDING);

            // Expand the playlist
            final Playlist expandee = Audio291126_PlaylistManager.currentPlaylist;

            String expandeePlaylistId = null;

            if (expandee != null) {
                expandeePlaylistId = expandee.id;

                // Each id names a string array resource; the four arrays are handed together to
                // the expander.
                final int clientFilesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int clientTitlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int clientDescriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int clientTrackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;

                // Saving is requested only for a non-empty name; a null name passes this test,
                // after which savePlaylist reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                Playlist p = null;

                // A cancel received before this request started stops it before any expansion
                // work.
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandee.id);
                    return;
                } else if (expandee != null) {

                    final android.content.res.Resources res = getResources();

                    if (res != null) {
                        // The new expander is stored in the field so that onStartCommand and
                        // onDestroy can cancel it while expand() runs.
                        this.expander = new Playlist.PlaylistExpander(
                                expandee.id, expandee.name);

                        if (this.expander != null) {
                            // Load the string arrays named by the intent's resource ids
                            String[] files = res.getStringArray(clientFilesId);
                            String[] titles = res.getStringArray(clientTitlesId);
                            String[] descs = res.getStringArray(clientDescriptionsId);
                            String[] trackTypes = res.getStringArray(clientTrackTypesId);

                            // Include additional metadata from old playlist
                            // to be preserved
                            this.expander.description = expandee.description;
                            // These fields are copied onto the expander so that the expanded
                            // playlist keeps the old playlist's metadata.
                            this.expander.title = expandee.title;
                            this.expander.author = expandee.author;
                            this.expander.category = expandee.category;
                            // Create an expanded version of the same playlist
                            p = this.expander.expand(files, titles, descs,
                                    trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after build(), so a cancelled expansion is discarded
                // and currentPlaylist keeps the old playlist.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandee.id);
                } else if (p != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Set the current playlist and broadcast that it has been expanded
                    if (p != null) {
                        android.content.Intent expandedBroadcast =
                                new android.content.Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the one it was built from, and its id
                        // goes out in the broadcast.
                        Audio291126_PlaylistManager.currentPlaylist = p;

                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        sendBroadcast(expandedBroadcast);
                    }

                    if (saveAfterExpanding) {
                        // Status then moves from EXPANDED to SAVING and to SAVED or ERROR_SAVING,
                        // and a second broadcast follows the EXPANDED one.
                        savePlaylist(p, filename);
                    }
                } else {
                    // Reached when expansion produced no playlist without being cancelled.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandeePlaylistId);
                }
            } else {
                // With no current playlist there is no id or filename to report.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(intentAction)) {
            updateStatus(PlaylistStatus.SAVING);

            // Save the current playlist
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
            savePlaylist(Audio291126_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(intentAction)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Writes p to filename through a loader and broadcasts SAVED on success; invalid arguments or
     * an IOException fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, final String filename) {
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // Storing the loader in the field exposes it to cancellation; onDestroy skips it
            // because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(p);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                android.content.Intent saveBroadcast =
                        new android.content.Intent();
                saveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                saveBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                saveBroadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(saveBroadcast);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                // Log the exception
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the cached playlist only when it loads without cancellation or failure and is fresh;
     * every other outcome returns null with the status set to say why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is read before load() so the cache age does not include the time spent
                // opening.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    p = null;
                } else {
                    // Example: with the default maxAge of 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds maxAge and the file is STALE; a timestamp later than
                    // now gives a negative age and is also STALE.
                    long age = now - this.loader.timestamp;

                    if ((maxAge > 0)
                            && ((age < 0) || (age > maxAge))) {
                        // The cached playlist is out of date
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the cached playlist (it appears valid)
                        p = this.loader.toPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                p = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                p = null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Keeps the status in memory for broadcasts and in preferences for readStatus; commit() writes
     * synchronously on the worker thread, so a reader sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus s) {
        this.status = s;

        android.content.SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEdit =
                    prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_STATUS, s.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status with updateStatus before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        android.content.Intent errorBroadcast = new android.content.Intent();

        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return Audio291126_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio291126_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise the last status any instance
     * stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        android.content.SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks a single stored value, so it reflects whichever phase was written most recently.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
}
