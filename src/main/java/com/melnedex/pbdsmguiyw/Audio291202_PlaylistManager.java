package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link android.app.IntentService} subclass for
 * saving, loading, expanding or cancelling playlists
 * on a background thread.
 * </p>
 */
public class Audio291202_PlaylistManager extends IntentService {

    /**
     * The currently selected (loaded into memory) playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The {@link com.melnedex.pbdsmguiyw.Playlist.PlaylistLoader} used
     * to load or save the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The {@link com.melnedex.pbdsmguiyw.Playlist.PlaylistExpander} used
     * to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true to cancel processing of the playlist.
     */
    private volatile boolean cancelled;

    /**
     * The status of the playlist (Loading, Saved, Saving, Expanding...).
     */
    private volatile PlaylistStatus status;

    /**
     * Constructs an {@link com.melnedex.pbdsmguiyw.Audio291202_PlaylistManager} instance.
     */
    public Audio291202_PlaylistManager() {
        // IntentService runs each intent on one worker thread in turn, so LOAD, EXPAND and SAVE
        // never overlap within one instance. Only CANCEL, handled in onStartCommand, runs beside
        // them on the main thread.
        super("Audio291202_PlaylistManager");
        // This sets only the in-memory status. The value persisted in shared preferences is left
        // as it was until setStatus is called.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Gets the currently selected playlist (loaded into memory ready
     * for use).
     *
     * @return The currently selected playlist (loaded into memory ready
     * for use).
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives this service instance and stays set after
        // the service stops. It is null until a load or expand succeeds or setCurrentPlaylist is
        // called.
        return currentPlaylist;
    }

    /**
     * Loads the playlist from the file with the specified filename.
     *
     * @param filename      The filename of the playlist.
     * @param maxAgeMillisecs The maximum age in milliseconds (affects
     *                      the state that the playlist is left in)
     *                      0 = no maximum, playlist will loaded
     *                      if found (i.e. will be FRESH).
     * @return              The {@link com.melnedex.pbdsmguiyw.Playlist},
     *                      or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before opening, so the file's age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null without changing the status, which stays
                // at whatever the caller set (LOADING for the LOAD action).
                if (loader.isCancelled() || loader.hasFailed()) {

                    result = null;

                } else {

                    // Worked example: a timestamp 90,000,000 ms before now, with the default
                    // maximum of 86,400,000 ms, gives an age of 90,000,000, so the playlist is
                    // stale.
                    long age = now - loader.timestamp;

                    // A maximum of zero or less disables the check. A timestamp later than now
                    // gives a negative age and is treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // No point loading this - it is too old.
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {

                        // The status becomes FRESH even if read returns null; the caller then
                        // broadcasts PLAYLIST_NOT_LOADED.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {

                // The playlist could not be found.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Get's the status of the playlist saved to shared preferences for
     * the application.
     *
     * @param owner    The context whose shared preferences hold the
     *                 status.
     * @return         The status of the playlist (i.e. LOADING, SAVED,
     *                 SAVING, EXPANDING, EXPANDED ...)
     *
     * @see {@link com.melnedex.pbdsmguiyw.PlaylistStatus}
     */
    static PlaylistStatus getStatus(ContextWrapper owner) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file and "STATUS" key as setStatus; the two must stay in step.
        SharedPreferences settings = owner.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager", MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {

            // valueOf throws if the stored string is not a constant name; setStatus only ever
            // stores status.name().
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {

         currentPlaylist = playlist;
    }

    /**
     * Save the playlists to the file with the specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename is rejected before a loader is created, so no file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {

            // Nothing to save, or nowhere to save it.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so the status must be set first for the
            // broadcast to carry ERROR_SAVING.
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);

                    // Playlist sucessfully saved.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);

                    this.sendBroadcast(intent);

                    // Returning here skips the error status and broadcast below, which only an
                    // IOException reaches.
                    return;

                } catch (IOException e) {

                    e.printStackTrace();
                }
            } else {

                return;
            }

            // There was an error saving the playlist.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status to the specified value.
     */
    private void setStatus(PlaylistStatus status) {

        SharedPreferences.Editor editor = null;

        // This field feeds the STATUS extra of the error and not-loaded broadcasts.
        this.status = status;

        SharedPreferences settings = this.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {

            editor = settings.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());

                // commit writes synchronously, so getStatus sees the new value before any
                // broadcast that follows this call.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the status after an error or cancellation occurs.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());

        // Filename and playlist ID are added only when non-null, so receivers must allow either to
        // be absent; STATUS is always present.
        if (filename != null) {

            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {

            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);
    }

    /**
     * Returns true if the playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper owner) {

        return getStatus(owner) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper owner) {

        // These read the persisted status, not any live loader or expander.
        PlaylistStatus status = getStatus(owner);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper owner) {

        PlaylistStatus status = getStatus(owner);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader used for saving is not cancelled; only opening or reading is interrupted.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");

                // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Pass 0
                // to load regardless of age.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {

                    // There's no file to load!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful read still reports CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                            // Loading was cancelled.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            Intent outIntent = new Intent();

                            outIntent.setAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;

                            outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(outIntent);
                        }

                    } else {

                        // Unable to load the playlist...
                        Intent outIntent = new Intent();

                        outIntent.setAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, LOADING after a failed load, or FRESH if the read
                        // returned null.
                        outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
                        outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);

                        this.sendBroadcast(outIntent);
                    }
                }

            } else if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Taking a snapshot of the static field means the playlist expanded is the one
                // captured here, even if currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;

                String saveFilename = null;
                boolean saveAfterExpanding = false;

                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                Playlist expandedPlaylist = null;

                if (playlist == null) {

                    // We have no playlist to expand!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;

                } else {

                    // OK, we have a playlist!
                    playlistId = playlist.id;

                    // Or have we been cancelled?
                    if (cancelled) {

                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else {

                        // Expanding needs a PlaylistExpander instance.

                        Resources resources = this.getResources();

                        if (resources != null) {

                            // All four array resource IDs must be supplied; each is passed
                            // straight to getStringArray.
                            filesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
                            titlesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
                            descriptionsResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                            trackTypesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                            saveFilename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                            // A null filename passes this test, so saving is still attempted and
                            // savePlaylist reports ERROR_SAVING.
                            saveAfterExpanding = !"".equals(saveFilename) &&
                                    intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                            // playlistId is held outside this block so the cancel and error
                            // broadcasts below can still name the playlist.
                            expander = new Playlist.PlaylistExpander(playlistId, playlist.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Initialise PlaylistExpander properties from the playlist...
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.title = playlist.title;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            } else {

                                // There has been an error expanding the playlist...
                                expandedPlaylist = null;
                            }
                        }
                    }
                }

                // As with LOAD, cancellation takes priority over a result, so a cancelled
                // expansion never becomes the current playlist.
                if (expander != null && expander.isCancelled()) {

                    // Expanding was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {

                    // We've expanded the playlist!
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {

                        Intent outIntent = new Intent();

                        outIntent.setAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist is now the new current playlist.
                        currentPlaylist = expandedPlaylist;

                        // We're returning the playlist ID.
                        outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        this.sendBroadcast(outIntent);
                    }

                    // Save the playlist?
                    if (saveAfterExpanding) {

                        // Saving follows the EXPANDED broadcast, so the status then moves on to
                        // SAVING and either SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }

                } else {

                    // We've got an error!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.SAVE".equals(action)) {

                // With no current playlist or no filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);

            } else if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.CANCEL".equals(action)) {

                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action;

        if (intent != null) {

            action = intent.getAction();

            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // CANCEL takes effect while a job is running instead of waiting behind it.
            if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.CANCEL".equals(action)) {

                // The worker thread reads this flag after loading and before expanding.
                cancelled = true;

                if (loader != null) {

                    // Cancel the loading of the file.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Stopping leads to onDestroy, which again cancels any loader or expander still
                // opening, reading or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
