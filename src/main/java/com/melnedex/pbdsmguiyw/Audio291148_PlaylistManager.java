/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a file
 * through PlaylistLoader and accepts it only if it is young enough, EXPAND builds a new playlist
 * from the current one plus four string-array resources through PlaylistExpander, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a volatile field and
 * in a private preferences file, so other components can poll it through the static readStatus
 * helpers. Results go out as broadcasts carrying filename, status or playlist-id extras. The last
 * loaded or expanded playlist sits in a static field shared by every instance. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, which flags the loader and expander so the
 * running handler reports a cancellation.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.melnedex.pbdsmguiyw.Playlist.PlaylistExpander;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

//Loads, expands and saves playlists in the background. The progress is kept in the shared preferences and
//reported through broadcasts.
public class Audio291148_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load or save; kept so CANCEL and onDestroy can mark it CANCELLED while it
     * runs.
     */
    private volatile PlaylistLoader loader;

    /**
     * Source for EXPAND and SAVE, replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so every later intent this instance handles
     * also counts as cancelled.
     */
    private volatile boolean cancelled;

    public Audio291148_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio291148_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only in the FRESH case. A stale file, a missing file, an I/O error, or a
     * loader that reports cancelled or failed all yield null; in the last two cases the status is
     * left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        if((loader = new PlaylistLoader()) != null) {
            try {
                // The time is taken before loading, so time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // A maxAge of zero or less turns the age check off, so any successfully read
                    // file counts as fresh.
                    long delta = now - loader.timestamp;
                    // A negative delta means the timestamp is in the future, which counts as stale.
                    // For example, with maxAge 86400000 and a file modified 25 hours ago, delta is
                    // 90000000, so the file is STALE.
                    if(maxAge > 0 && (delta < 0 || delta > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses the same preferences file and key that setStatus writes, so any process component can
     * read the status without an instance. It returns UNKNOWN when nothing has been stored;
     * valueOf would throw on a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null && (prefs.contains("STATUS"))) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and is reported as ERROR_SAVING
     * with an error broadcast. On success a PLAYLIST_SAVED broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            if((loader = new PlaylistLoader(playlist)) != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(i);
                    // Returning here keeps the error tail below for the invalid-argument and
                    // IOException paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the preference. Because commit writes synchronously, a
     * readStatus call right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failing status before
     * calling this. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers that hold no service instance check for work in progress through the persisted
     * status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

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
        //A save in progress is left to finish.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            // Only a loader that is still running or pending is marked cancelled.
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before the filename is checked, so observers see work has
            // started even if it fails at once.
            if ("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                //One day old is the default.
                long maxAge = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist loaded = this.loadPlaylist(filename, maxAge);
                    // Checked before the null result, because a cancelled load also returns null;
                    // cancellation takes precedence over not-loaded. An expander left over from an
                    // earlier EXPAND that was cancelled also counts here.
                    if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if(loaded == null) {
                        final Intent i = new Intent();
                        i.setAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", this.status.name());
                        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(i);
                    } else {
                        final Intent i = new Intent();
                        i.setAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loaded;
                        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(i);
                    }
                }
            } else if("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static, so a concurrent setCurrentPlaylist cannot change the
                // source partway through.
                final Playlist source = currentPlaylist;
                if(source != null) {
                    final String playlistID = source.id;
                    // A missing extra leaves the id at 0, which names no resource.
                    final int filesID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int tracktypesID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expanded = null;
                    // Cancellation that arrived before expanding starts is reported here, and the
                    // checks below skip it.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                    } else if(source != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            // Stored in the field so CANCEL and onDestroy can reach it. It
                            // replaces any expander from an earlier EXPAND.
                            this.expander = new PlaylistExpander(source.id, source.name);
                            if(this.expander != null) {
                                //Get expander lists
                                final String[] files = res.getStringArray(filesID);
                                final String[] titles = res.getStringArray(titlesID);
                                final String[] descriptions = res.getStringArray(descriptionsID);
                                final String[] tracktypes = res.getStringArray(tracktypesID);

                                // The id and name go through the constructor; the remaining
                                // metadata is copied from the source.
                                this.expander.title = source.title;
                                this.expander.author = source.author;
                                this.expander.category = source.category;
                                this.expander.description = source.description;
                                expanded = this.expander.expand(files, titles, descriptions, tracktypes).build();


                            }
                        }
                    }
                    // An expander that was cancelled partway. This is checked before the null
                    // result.
                    if(this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding was already reported above.
                    } else if((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    } else if(expanded == null) {
                        // Also reached when getResources returned null and no expansion ran.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    } else {
                        // EXPANDED is persisted before the broadcast. If saving follows, it
                        // overwrites the status with SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null) {
                            final Intent i = new Intent();
                            i.setAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.sendBroadcast(i);
                        }
                        if(save) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, and otherwise sets
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // Saves whatever the static holds at this moment; null leads to ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL reaches the work in
     * progress instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null)
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if(this.expander != null)
                this.expander.cancel();
            // Stopping triggers onDestroy, which cancels again whichever of the loader or expander
            // is still running or pending.
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
