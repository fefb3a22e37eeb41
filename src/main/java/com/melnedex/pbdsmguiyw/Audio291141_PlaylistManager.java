/*
 * An IntentService that loads a stored playlist file, builds an expanded playlist from four
 * string-array resources, and saves a playlist back to a file, answering each request with a
 * broadcast. LOAD, EXPAND and SAVE run through onHandleIntent. CANCEL is caught earlier in
 * onStartCommand on the main thread, where it sets flags that the worker thread checks. A static
 * current playlist links the operations: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
 * Each step records a PlaylistStatus in both a field and SharedPreferences, and broadcastError
 * sends the field's value.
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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Every
 * status change is also written to SharedPreferences, so the static checks below can read it
 * without an instance.
 */
public class Audio291141_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service. It is replaced only after a successful load or expand,
     * and before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    // Set when a CANCEL action arrives.
    private volatile boolean cancelled;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander of the latest EXPAND request, kept so the main thread can cancel it. It stays
     * set after that request ends, and a later LOAD still checks its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * The loader used by the latest load or save; the same type both reads and writes files.
     * onStartCommand and onDestroy cancel it by setting its state directly.
     */
    private volatile Playlist.PlaylistLoader playlistStore;


    /**
     * A service needs a no-argument constructor so the system can create it; the string passed up
     * names the worker thread.
     */
    public Audio291141_PlaylistManager() {
        super("Audio291141_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads, is not cancelled and is young enough; the status written
     * says which case applied. Example: with a max age of one day (86,400,000 ms), a file saved 25
     * hours ago is STALE, and a timestamp in the future (a negative difference) is STALE too.
     */
    @SuppressWarnings("unused")
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long timeDiff = 0;
        // This local only gates the age check below; the field of the same name is not touched
        // here.
        boolean cancelled;

        // Kept in the field so a CANCEL or onDestroy can mark the loader cancelled while it reads.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so a slow read does not count toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                cancelled = playlistStore.isCancelled();
                // If the loader was cancelled or failed without throwing, no status is written
                // here and null is returned, so the stored status stays LOADING.
                if (!cancelled && !playlistStore.hasFailed()) {
                    // Example: now 1,000,000 and a stored timestamp of 400,000 give a difference
                    // of 600,000. A max age of 86,400,000 accepts that, so the file is FRESH.
                    timeDiff = currentTime - playlistStore.timestamp;
                    // A max age of 0 means that it doesn't matter how old the file is, use it anyway
                    if ((maxAge > 0) && (timeDiff < 0 || timeDiff > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch builds a Playlist; every other outcome returns null.
                        playlist = playlistStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of it, and the reverse order would not compile.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works without a service instance.
     * Returns UNKNOWN if nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must match the preferences name used in updateStatus.
        prefs = context.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Whatever is set here is what the next SAVE writes and the next EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
     * and no file is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Written before the writer is created, so isSavingOrExpanding is true for the whole
        // write.
        updateStatus(PlaylistStatus.SAVING);
        // The loader type is built around the playlist, so the class that reads files also writes
        // them.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        // Stored before writing so a CANCEL can reach the writer. onDestroy leaves it alone
        // because the status is already SAVING.
        playlistStore = writer;
        if (writer == null) return;
        try {
            writer.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            // The success broadcast carries only the filename; the SAVED status is read through
            // readStatus.
            Intent intent = new Intent();
            intent.setAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so a following broadcastError reports this status. commit() writes
     * synchronously, so the static readers see the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        this.status = status;

        prefs = this.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // The status is stored by its enum name and turned back with valueOf in
                // readStatus. Renaming a PlaylistStatus constant therefore breaks reading a value
                // stored under the old name.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status last set by updateStatus, so call updateStatus first. The filename and
     * playlist ID extras are added only when non-null.
     */
    @SuppressWarnings("unused")
    private void     broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the stored status every time, so they reflect the last updateStatus call
     * from any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING lasts from the start of a LOAD until loadPlaylist or the cancel check writes a
     * result status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers a SAVE request before savePlaylist checks its arguments. An EXPAND that
     * goes on to save passes through SAVING as well.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Otherwise an active read or write is flagged
        // cancelled, and a started or running expansion is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        // super.onDestroy stops the worker's looper, but a request already running keeps going and
        // meets the cancelled flags set above.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which can come with a service restart, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.LOAD".equals(action)) {
                // First thing: Update the status.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // The default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Pass 0 to
                // accept a file of any age.
                long maxAge = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A missing or empty filename skips loading and reports ERROR_LOADING. A null
                // filename also leaves the filename extra out of the error.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Do we have results because the loading ended successfully or were we cancelled?
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Any one of three flags counts: the field set by CANCEL, the loader's own
                        // state, or an expander left over from an earlier EXPAND that was
                        // cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, or a
                        // loader failure that left LOADING in place.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before sending, so receivers of PLAYLIST_LOADED can read it
                            // through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } else {
                            // The status set while loading (e.g. STALE or NOT_FOUND) goes along with the broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.EXPAND".equals(action)) {
                // First thing: Update the status.
                updateStatus(PlaylistStatus.EXPANDING);
                // This becomes true only when the intent asks for a save and the filename is not
                // empty.
                boolean persistAfterExpand = false;
                String filename = null;
                int filesResId, titlesResId, infosResId, typesResId;

                // Expands whatever was last loaded or expanded; with no current playlist the
                // request ends in ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source != null) {
                    // The ID is kept now, so the error broadcasts below can name the source
                    // playlist even when no new playlist is built.
                    String playlistId = source.id;
                    // Each ID defaults to 0, which names no resource, so the getStringArray calls
                    // below throw unless all four IDs are supplied.
                    filesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
                    infosResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this check; savePlaylist then reports
                    // ERROR_SAVING after the expand succeeds.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        persistAfterExpand = true;
                    }

                    Playlist playlist = null;
                    // Catches a CANCEL that arrived before expanding started.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        // No save happens on this path, even if one was asked for.
                        return;
                    } else {
                        if (source != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new expander starts with the source's id and name. Title,
                                // author, description and category are copied onto it just below.
                                playlistBuilder = new Playlist.PlaylistExpander(source.id,    // playlist Id
                                                                                source.name);     // name
                                if (playlistBuilder != null) {
                                    // The four arrays go to expand in the same order they are read
                                    // here: files, titles, descriptions, types.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] infos = res.getStringArray(infosResId);
                                    String[] types = res.getStringArray(typesResId);
                                    playlistBuilder.title = source.title;
                                    playlistBuilder.author = source.author;
                                    playlistBuilder.description = source.description;
                                    playlistBuilder.category = source.category;
                                    playlist = playlistBuilder.expand(files, titles, infos, types).build();
                                }
                            }
                        }
                    }
                    // A cancel may also have arrived while expanding
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // This check comes before the result is used, so a playlist built despite
                        // a cancel is dropped and the current playlist is kept.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Same order as for LOAD: the playlist is set before PLAYLIST_EXPANDED
                        // goes out.
                        setCurrentPlaylist(playlist);

                        // Unlike the LOAD broadcast, this one carries the playlist ID instead of a
                        // filename.
                        broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                        if (persistAfterExpand) {
                            // Runs after the expanded broadcast, so SAVING and then SAVED or
                            // ERROR_SAVING replace EXPANDED as the stored status.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no ID to report, so both extras are left
                    // out.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here so it shows before the current playlist is read. savePlaylist
                // then writes it again or replaces it with ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");

                // The static playlist is what gets saved, so a SAVE before any load or expand ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because the worker thread is busy with the current request and queued
            // intents wait behind it. Setting the flags here lets a running load or expand see the
            // cancel.
            if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf() ends the service, which leads to onDestroy flagging the same loader
                // and expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
