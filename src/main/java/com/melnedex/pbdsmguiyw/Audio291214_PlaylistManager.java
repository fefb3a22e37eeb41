/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to the rest of the app through broadcasts. Each request updates a status value that
 * is kept both in a field and in private SharedPreferences, so the static helpers can read
 * progress from any context without touching the service. The loaded or expanded playlist is held
 * in a static field that other code reads through getCurrentPlaylist. A cancel request is caught
 * in onStartCommand on the main thread. It sets flags that the running request checks once its
 * loader or expander returns.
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

public class Audio291214_PlaylistManager extends IntentService {
    /**
     * Both action and broadcast names use this prefix; the status storage file name is taken from
     * it without the trailing dot.
     */
    private static final String PREFIX = "com.melnedex.pbdsmguiyw.Audio291214.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.melnedex.pbdsmguiyw.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Drops the final character of PREFIX, which is the trailing dot, so the preferences file is
     * named after the prefix itself.
     */
    private static final String STATUS_STORAGE_FILE_NAME = PREFIX.substring(0,
            PREFIX.length() - 1);
    private static final String KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Shared by every instance and every caller, so the playlist a load or expand produces
     * outlives the service, which is destroyed once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and the
     * stored timestamp is recent enough. On cancel or failure the status stays as the caller set
     * it and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Create a Playlist.PlaylistLoader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less disables the age check. For example, with the
                    // one-day default of 86400000, a timestamp two hours old gives an age of
                    // 7200000, which is fresh. A timestamp later than now gives a negative age,
                    // which counts as stale.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, returning UNKNOWN when nothing has been
     * stored yet. The stored string must be a PlaylistStatus name, because valueOf throws for
     * anything else. setStatus writes only enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Open the status sharedPreferences object
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_STORAGE_FILE_NAME,
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(KEY)) {
            // Read the status from sharedPreferences
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, null file name or empty file name is rejected with ERROR_SAVING and an
     * error broadcast before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Create a Playlist.PlaylistLoader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Save the current playlist with the given filename.
                    loader.save(this, fileName);
                    // The status is set before the broadcast, so receivers that call readStatus
                    // see SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a message that the playlist has been saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }

    }

    /**
     * commit writes synchronously. The status is therefore on disk before any broadcast that
     * follows, and code in another component that calls readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Open the status sharedPreferences object
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_STORAGE_FILE_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Write the status to sharedPreferences

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Save the status.
                editor.putString(KEY, status.name());

                // Commit the edits.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers must call setStatus before this
     * to report the right outcome. The file name and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio291214_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Audio291214_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio291214_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Like the two helpers below, this reads only the persisted status and so can be called
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;

        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    public Audio291214_PlaylistManager() {
        super("Audio291214_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running or pending load is marked cancelled unless the status is SAVING, in which case the
     * loader is left alone so the save can finish. The expander is cancelled whatever the status
     * is.
     */
    @Override
    public void onDestroy() {
        // Stop loading if necessary, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the loader object.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel the expander object.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread once per queued intent, in arrival order,
        // so only one request runs at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true while this request is in progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Was the operation cancelled?
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(Audio291214_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio291214_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        broadcast.putExtra(Audio291214_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expand step works on the playlist a previous load or expand left in
                // currentPlaylist; with none there, it ends with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = existingPlaylist.id;
                    // Each of the four array resource ids defaults to 0 when its extra is absent,
                    // so senders must supply all of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the file name is not empty. A null file name
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // Expand the playlist
                    Playlist playlist = null;
                    // Only the flag set by a cancel request is checked before the resources are
                    // read and the expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the existing playlist's id and name and
                            // copies its title, author, description and category, so the expanded
                            // playlist keeps the same identity.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                    existingPlaylist.name);
                            if (expander != null) {
                                // Load the resources referred to in the parameters.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Set the data members
                                expander.title = existingPlaylist.title;
                                expander.author = existingPlaylist.author;
                                expander.description = existingPlaylist.description;
                                expander.category = existingPlaylist.category;

                                // Expand the playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, because the expander can be
                    // cancelled from the main thread while it runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Publish the expanded playlist.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    Audio291214_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Should we save the playlist?
                        if (saveAfterExpanding) {
                            // Save the expanded playlist.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, to SAVING or to ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. If it is null, the save
                // fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach a load or
     * expand that is already running on the worker thread. The cancel intent is still passed to
     * the superclass and queued, and it does nothing when it reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent passed in is to request that the current operation be cancelled,
        // set the "cancelled" member to true.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader's state is set directly, and the expander is stopped through its
                // cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id asks the service to stop. onDestroy then cancels any
            // loader or expander that is still running or pending, except a loader during a save.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
