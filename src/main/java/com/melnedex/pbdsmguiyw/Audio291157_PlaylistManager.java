/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread, and
 * reports each step through broadcasts and a status name kept in private SharedPreferences.
 * Requests arrive as LOAD, EXPAND, SAVE or CANCEL intents, which onHandleIntent runs one at a
 * time. CANCEL is acted on at once in onStartCommand, which sets a flag and cancels the active
 * loader or expander. The loaded or expanded playlist is held in a static field, and EXPAND works
 * on whatever LOAD or setCurrentPlaylist last stored there. Static helpers read the stored status,
 * so callers can check progress without binding to the service.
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

public class Audio291157_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread. The worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so the playlist outlives this service instance and other code can reach it through
     * the accessors below.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the loader or expander in use, so a cancel arriving on the main thread can reach work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio291157_PlaylistManager() {
        super("Audio291157_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is checked here because onStartCommand runs right away, while onHandleIntent
        // would only see the intent after earlier queued work has finished.
        if(intent!=null && "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader!=null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander!=null)
                playlistExpander.cancel();
            stopSelf();
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent then does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    /**
     * Uses the same preferences file and key that setStatus writes. It returns UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager", Context.MODE_PRIVATE);
        if(p!=null) {
            if(p.contains("STATUS"))
                s = PlaylistStatus.valueOf(p.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a running expansion
     * makes both checks true.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s==PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent!=null) {
            final String action = intent.getAction();
            if("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String f = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, so a file older than one day
                // counts as stale unless the caller passes another age.
                long maxAgeMilliSecs = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if(f!=null && !"".equals(f)) {
                    Playlist p = null;
                    p = loadPlaylist(f, maxAgeMilliSecs);
                    // Cancellation is checked after the blocking load returns, because any of the
                    // three signals may have been set from the main thread while it ran.
                    if(cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(f,null);
                    } else {
                        // A null result means loadPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING, or left LOADING if the loader failed. The not-loaded
                        // broadcast carries that status.
                        if(p!=null) {
                            if(p!=null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = p;
                                loadedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",f);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",status.name());
                            notLoadedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",f);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(f,null);
                }
            } else if("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist ep = null;
                String id = null;
                setStatus(PlaylistStatus.EXPANDING);
                ep = currentPlaylist;
                if(ep!=null) {
                    id = ep.id;
                    // The four resource ids name string arrays that are passed to expand in this
                    // order: files, titles, descriptions, track types.
                    int filesRID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String f = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;
                    // A null filename passes this test, because "".equals(null) is false.
                    // SAVE_AFTER_EXPANDING is then honoured, and savePlaylist rejects the null
                    // name with ERROR_SAVING.
                    if(!"".equals(f))
                        saveAfter = intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,ep.id);
                        ep = null;
                        return;
                    } else {
                        if(ep!=null) {
                            Resources res = getResources();
                            if(res!=null) {
                                // The expander is seeded with the current playlist's id, name and
                                // metadata, and expand(...).build() returns a new Playlist that
                                // replaces ep.
                                playlistExpander = new Playlist.PlaylistExpander(ep.id, ep.name);
                                if(playlistExpander!=null) {
                                    playlistExpander.description = ep.description;
                                    playlistExpander.title = ep.title;
                                    playlistExpander.author = ep.author;
                                    playlistExpander.category = ep.category;
                                    ep = playlistExpander.expand(res.getStringArray(filesRID), res.getStringArray(titlesRID), res.getStringArray(descRID), res.getStringArray(typesRID)).build();
                                } else {
                                    ep = null;
                                }
                            } else {
                                ep = null;
                            }
                        }
                    }
                    // The expander may have been cancelled from onStartCommand while expand ran,
                    // so this check overrides a non-null result.
                    if(playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,id);
                    } else {
                        if(ep!=null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if(ep!=null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = ep;
                                expandedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",ep.id);
                                sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if(saveAfter)
                                savePlaylist(ep, f);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a missing filename gives
                // ERROR_SAVING in savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
            } else if("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING, so a save still in progress
        // is left to run. A pending or running expander is always cancelled.
        if(status!=PlaylistStatus.SAVING && playlistLoader!=null) {
            if(playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander!=null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A maxDiff of zero or less turns off the age check. For example, with maxDiff 86400000 and a
     * file stamped 25 hours ago, difference is 90000000, which exceeds maxDiff, so the status
     * becomes STALE and null is returned. A timestamp in the future gives a negative difference
     * and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxDiff) {

        long nowMilliSecs = 0L;
        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader!=null) {

            try {

                // The time is taken before the load, so the time spent loading does not add to the
                // measured age.
                nowMilliSecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // If the loader was cancelled or failed, p stays null and the status is left as
                // the caller set it.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    long difference = nowMilliSecs - playlistLoader.timestamp;

                    if(maxDiff>0L  && (difference<0L || difference>maxDiff)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                }

            } catch(FileNotFoundException fnfe) {
                // This is caught before IOException because FileNotFoundException is a subclass of
                // it, which keeps a missing file apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        if(p==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            // SAVING is set again here because the EXPAND path calls this method directly, without
            // going through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one that wraps the playlist for writing, so a cancel
            // during the save acts on this instance.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if(playlistLoader==null) {
                return;
            } else {

                try {

                    playlistLoader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",filename);
                    sendBroadcast(savedIntent);

                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        }

        return;
    }

    /**
     * Updates both the in-memory field and the stored value. commit writes synchronously, so a
     * readStatus call made after this returns sees the new status.
     */
    private void setStatus(PlaylistStatus s) {

        status = s;
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null) {
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }

        return;
    }

    /**
     * The STATUS extra is taken from the current status, so every caller sets the status before
     * calling this. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",status.name());
        if(filename!=null)
            errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",filename);
        if(playlistid!=null)
            errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",playlistid);
        sendBroadcast(errorIntent);
        return;
    }
}
