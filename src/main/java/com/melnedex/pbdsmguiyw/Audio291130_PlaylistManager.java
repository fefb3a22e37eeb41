/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the result in
 * the static currentPlaylist that other code reads and replaces through the static accessors. Each
 * request records its progress through setStatus. setStatus writes the status name to private
 * SharedPreferences, so the static getStatus and the isX helpers can read it from any
 * ContextWrapper without a service instance. Outcomes go out as broadcasts in the default
 * category: loaded, not loaded, expanded, saved, or an ERROR broadcast carrying the status. CANCEL
 * is acted on in onStartCommand, which runs on the main thread while a worker request may be
 * running. It flags the service and the live loader and expander, then stops the service.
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

public class Audio291130_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives service instances; EXPAND and SAVE read it, and a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread assigns it; load and save both store their loader here so those callbacks can reach
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker after loading and before
     * and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it
     * for their STATUS extra.
     */
    private volatile PlaylistStatus status;
    public Audio291130_PlaylistManager() {
        super("Audio291130_PlaylistManager");
        // Assigned directly, not through setStatus, so the stored status is left as it was.
        this.status=PlaylistStatus.UNKNOWN;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader reports failure or cancellation without throwing, the status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist retval=null;
        loader=new Playlist.PlaylistLoader();
        if(loader!=null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long sysTime=System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()){
                    long age=sysTime-loader.timestamp;
                    // A maxAge of 0 or less turns the age check off. A negative age, from a
                    // timestamp later than now, counts as stale. With the one-day default of
                    // 86400000 ms, a file stamped two days ago has an age of 172800000, which is
                    // over the limit, so the result is STALE and null.
                    if (maxAgeMillisecs<=0 || (age>=0 && age<=maxAgeMillisecs)) {
                        retval = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }
    /**
     * Reads the same preferences file that setStatus writes, so it reflects the most recent status
     * from any instance. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus retval=PlaylistStatus.UNKNOWN;
        SharedPreferences sp=ctx.getSharedPreferences("com.melnedex.pbdsmguiyw."
                +"Audio291130.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sp!=null && sp.contains("STATUS")) {
            retval=PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }
    static void setCurrentPlaylist(Playlist pls) {
        currentPlaylist=pls;
    }
    /**
     * A null playlist or a null or empty filename is rejected up front with ERROR_SAVING and an
     * ERROR broadcast. Otherwise it sends PLAYLIST_SAVED on success or ERROR_SAVING and an ERROR
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist pls, String filename) {
        if(pls==null || filename==null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            Intent msg;
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field while the status is SAVING, which onDestroy checks
            // so it does not cancel a save in progress.
            loader=new Playlist.PlaylistLoader(pls);
            if(loader==null) return;
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                msg=new Intent();
                msg.setAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_SAVED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(msg);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows.
     * A receiver that calls getStatus on receipt therefore sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;
        SharedPreferences sp=this.getSharedPreferences("com.melnedex.pbdsmguiyw."
                        +"Audio291130.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sp!=null) {
            SharedPreferences.Editor spe=sp.edit();
            if(spe!=null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from this.status, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String pid) {
        Intent msg;
        msg=new Intent();
        msg.setAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", this.status.name());
        if(filename!=null)
            msg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
        if(pid!=null)
            msg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", pid);
        this.sendBroadcast(msg);
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx)== PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status=getStatus(ctx);
        // EXPANDING also counts as loading.
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status=getStatus(ctx);
        // EXPANDING also counts as saving, since an EXPAND request may end by saving the result.
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, unless a save is in progress. The
        // expander is cancelled whenever it is pending or running.
        if(this.status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()))
            loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            final String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fn = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxage = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if(fn==null || "".equals(fn)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fn, null);
                } else {
                    Intent broadcastMsg;
                    Playlist pl = loadPlaylist(fn, maxage);
                    // Any cancellation flag overrides the result, so a playlist loaded just before
                    // CANCEL is not made current and an ERROR broadcast with CANCELLED_LOADING
                    // goes out instead.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fn, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                broadcastMsg = new Intent();
                                broadcastMsg.setAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                broadcastMsg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fn);
                                this.sendBroadcast(broadcastMsg);
                            }
                        } else {
                            broadcastMsg = new Intent();
                            broadcastMsg.setAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra tells receivers why: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING when the loader failed or was
                            // cancelled without throwing.
                            broadcastMsg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
                            broadcastMsg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fn);
                            this.sendBroadcast(broadcastMsg);
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.EXPAND".equals(action)) {
                int resid, titleres, descres, typeres;
                Intent broadcastMsg;
                final Playlist temppl=currentPlaylist;//local copy of the shared playlist for this run
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist pl=null;
                String playlistId;
                if(temppl!=null) {
                    playlistId=temppl.id;
                    // All four resource ids default to 0 when the extra is absent.
                    resid = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    titleres = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    descres = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    typeres = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String fn=intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the flag is true and the filename is not
                    // empty; savePlaylist itself rejects a null filename.
                    boolean save=!("".equals(fn)) && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // Snapshot of the flag, so the check before expanding and the outcome check
                    // after it agree even if CANCEL arrives in between.
                    final boolean cancelledBefore=cancelled;
                    if (cancelledBefore) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, temppl.id);
                    } else if(temppl!=null) {
                        Resources res = this.getResources();
                        if(res!=null) {
                            // Stored in the field so a CANCEL arriving during expand can reach it
                            // through expander.cancel().
                            expander = new Playlist.PlaylistExpander(temppl.id, temppl.name);
                            if(expander!=null) {
                                String[] files = res.getStringArray(resid);
                                String[] titles = res.getStringArray(titleres);
                                String[] descriptions = res.getStringArray(descres);
                                String[] trackTypes = res.getStringArray(typeres);
                                expander.author = temppl.author;
                                expander.description = temppl.description;
                                expander.title = temppl.title;
                                expander.category = temppl.category;
                                // The copied author, description, title and category, plus the
                                // four resource arrays, go into expand. build then produces the
                                // new playlist, which replaces currentPlaylist only on success.
                                pl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if(cancelledBefore) {
                        // Already reported as cancelled before expanding.
                    } else if(expander!=null && expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if(pl!=null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if(pl!=null) {
                            broadcastMsg = new Intent();
                            broadcastMsg.setAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastMsg.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            this.sendBroadcast(broadcastMsg);
                        }
                        // Saving starts only after the EXPANDED broadcast, so the status then
                        // moves on to SAVING and SAVED or ERROR_SAVING.
                        if(save)
                            this.savePlaylist(pl, fn);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the ERROR broadcast has neither
                    // filename nor playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String fn=intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment, which a concurrent
                // setCurrentPlaylist may have replaced.
                this.savePlaylist(currentPlaylist, fn);
            } else if ("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.CANCEL".equals(action)) {
                //must be handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent msg, int flags, int startId) {
        if(msg!=null) {
            final String action=msg.getAction();
            // onStartCommand runs before the intent is queued for onHandleIntent, so CANCEL takes
            // effect right away instead of waiting behind the running request. stopSelf then leads
            // to onDestroy.
            if("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled=true;
                if(loader!=null)
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander!=null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(msg, flags, startId);
    }
}
