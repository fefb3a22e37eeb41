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
 * IntentService for loading, saving and expanding Playlists.
 */

public class Audio291209_PlaylistManager extends IntentService {

    // Static so that the Activity can hand over a Playlist via setCurrentPlaylist()
    // and retrieve the current one via getCurrentPlaylist() at any time.
    // The service sets this Playlist to the Playlist most recently
    // loaded or expanded and sends a broadcast to notify the Activity.
    private static Playlist currentPlaylist;

    // Kept so that onDestroy() and a cancel request can stop a running load or save
    private volatile Playlist.PlaylistLoader playlistReader;
    /**
     * Held for the same reason as playlistReader, but for EXPAND requests.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Flag set when cancel action intent is received
    private volatile boolean cancelled;

    // Service status stored in SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Returns the Playlist most recently set, loaded or expanded
    static Playlist getCurrentPlaylist() {
        // This is null until something loads, expands or sets a playlist.
        return currentPlaylist;
    }

    // Returns a Playlist which is loaded from a given filename, unless the file is
    // older than the given maximum age in milliseconds (in which case returns null).
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistReader = new Playlist.PlaylistLoader();

        if (playlistReader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistReader.load(this, filename);
                // A cancelled or failed read returns null and leaves the status unchanged.
                if (!playlistReader.isCancelled() && !playlistReader.hasFailed()) {
                    // load was successful, check if newer than max age...
                    long oldness = now - playlistReader.timestamp;
                    // A zero or negative age turns off the age check. A timestamp in the future
                    // (negative oldness) counts as stale. Example: with maxAge 86400000 and a file
                    // written 25 hours ago, oldness is 90000000, so the status becomes STALE and
                    // null is returned.
                    if (maxAge > 0L && (oldness < 0L || oldness > maxAge)) {
                        // File is older than the maximum age
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistReader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {

                // File does not yet exist
                setStatus(PlaylistStatus.NOT_FOUND);

                // return null
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    // Returns the status of the service saved in shared preferences, or else UNKNOWN
    static PlaylistStatus readStatus(ContextWrapper context) {
        String savedStatus;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        // The file name and the "STATUS" key must match setStatus(), or other components read
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                newStatus = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return newStatus;
    }


    // Sets the Playlist the service works on
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    // Creates a PlaylistLoader and saves the provided Playlist using that PlaylistLoader
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING by broadcast and never
        // reaches the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            playlistReader = new Playlist.PlaylistLoader(playlist);

            if (playlistReader != null) {
                try {
                    playlistReader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Save new service status to shared preferences
    private void setStatus(PlaylistStatus newStatus) {

        // The field also feeds onDestroy() and the STATUS extra of error broadcasts, so it must be
        // set before broadcastError().
        status = newStatus;

        // Save status to shared preferences
        SharedPreferences prefs = this.getSharedPreferences(
                "com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // this returns.
                editor.commit();
            }
        }

    }

    // Sends an error broadcast with the current status and the optional filename and playlist id
    private void broadcastError(String filename, String playlistId) {
        // Send broadcast for error loading/expanding/saving
        Intent broadcast = new Intent();
        broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries whatever status was set last, so callers set the error status first.
        broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcast);
    }


    // Returns true if service is in EXPANDING state
    // Returns false if state is any other state, even SAVING
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if service is in LOADING or EXPANDING state
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and isSaving() treats it as saving too.
        return (
                status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING
        );
    }

    // Returns true if service is in SAVING or EXPANDING state
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING
        );
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio291209_PlaylistManager() {
        super("Audio291209_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running write is allowed to finish, so the file is not left partly written. Expansion
        // is always cancelled.
        if (status != PlaylistStatus.SAVING) {  // Do not cancel SAVING
            if (playlistReader != null &&
                    (playlistReader.isPending() || playlistReader.isRunning())) {
                playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

        @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(
                        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    if (cancelled || // cancel action has been received
                            (playlistReader != null && playlistReader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) { // Playlist was freshly loaded

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This reference to Playlist is static so the Activity may retrieve it
                            currentPlaylist = playlist;
                            // currentPlaylist is assigned before sendBroadcast(), so a receiver
                            // calling getCurrentPlaylist() gets this playlist.
                            broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                                    filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else { // Playlist was not freshly loaded

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                                filename);

                        sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot is taken once, so a later setCurrentPlaylist() does not change the
                // playlist being expanded.
                Playlist incomplete = currentPlaylist;
                Playlist playlist = null;

                if (incomplete != null) {

                    String incompleteId = incomplete.id;

                    // All four extras must name string-array resources. An absent extra gives 0,
                    // which is not a valid resource id, so getStringArray() below throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra(
                            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descsResId = intent.getIntExtra(
                            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int typesResId = intent.getIntExtra(
                            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    String filename = intent.getStringExtra(
                            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");

                    boolean save = false;
                    // Only an empty filename turns saving off. A null filename with
                    // SAVE_AFTER_EXPANDING set reaches savePlaylist(), which reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        save = false;
                    }
                    else {
                        save = intent.getBooleanExtra(
                                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompleteId);
                        return;
                    }
                    else if (incomplete != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    incomplete.id,
                                    incomplete.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);

                                // The expander constructor takes only the id and name, so the
                                // remaining metadata is copied over here.
                                playlistExpander.description = incomplete.description;
                                playlistExpander.source = incomplete.source;
                                playlistExpander.category = incomplete.category;
                                playlistExpander.title = incomplete.title;

                                playlist = playlistExpander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion never
                    // reports EXPANDED.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompleteId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This reference to Playlist is static so the Activity may retrieve it
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            sendBroadcast(broadcast);

                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Broadcast ERROR_EXPANDING
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incompleteId);
                    }
                }
                else { // incomplete == null
                    // Broadcast ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist() overwrites this status with ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
            if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.CANCEL".equals(action)) {
                // Action is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.CANCEL".equals(action)) {

                // onStartCommand() runs on the main thread while onHandleIntent() works through
                // earlier intents, so CANCEL takes effect without waiting in the queue.
                cancelled = true;

                if (playlistReader != null) {
                    // The loader is cancelled by setting its state directly, even while it is
                    // saving. Only onDestroy() spares SAVING.
                    playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent(), including CANCEL, which does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

}
