/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports progress in two ways: it writes a status name to private SharedPreferences, and it sends
 * broadcasts. Load intents read a file through Playlist.PlaylistLoader and publish the result in a
 * static field. Expand intents build a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, replace that field and can then save it. Cancel intents are
 * intercepted in onStartCommand before they reach the queue, so they can reach work already
 * running on the worker thread.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291139_PlaylistManager extends IntentService {

    /**
     * ACTION_CANCEL is acted on in onStartCommand. ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are
     * queued and handled one at a time by onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.action.SAVE";

    /**
     * Name of the preferences file that holds the status under STATUS_PREF. The static helpers
     * read it from any context, so the status outlives this service instance.
     */
    private static final String PLAYLIST_PREF = "com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static so callers of getLoadedPlaylist see it without binding. The service replaces it only
     * after a successful load or expand, and setLoadedPlaylist replaces it from outside.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent and onDestroy
     * touch these fields too.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent. Load and expand check it to report a cancelled result instead of a
     * normal one.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    public Audio291139_PlaylistManager() {
        super("Audio291139_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN. The persisted status is unchanged until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the loader finished without cancelling or failing and its
     * timestamp is within maxAge. A maxAge of 0 or less turns off the age check. Example: maxAge
     * 86400000 with a file saved 25 hours ago gives age 90000000 > maxAge, so status becomes STALE
     * and null is returned. A cancelled or failed load without an exception returns null and
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // Taken before load() so the time spent reading is not counted in the age. A timestamp
            // in the future makes age negative and is also treated as stale.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = currentTime-loader.timestamp;
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);    
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_PREF, MODE_PRIVATE);
        if ((sp != null) && (sp.contains(STATUS_PREF))) status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. It replaces the shared loader with a save-mode loader, which onDestroy leaves
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // broadcast playlist saved
            Intent intent = new Intent();
            // Success broadcast carries the filename so receivers can tell which save finished.
            intent.setAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            // broadcast playlist not saved
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a receiver that calls readStatus on the broadcast that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_PREF, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS_PREF, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Always includes the current status name, so callers set the failure status first. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
        if (id != null) intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand replaces
     * the loaded playlist and may save it afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled on destroy, but not while the status is SAVING,
        // so an in-progress save is not cut off. The expander is cancelled whenever it is running
        // or pending.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
            String filename;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, one day.
                long maxAge = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // broadcast playlist not loaded
                        Intent i = new Intent();
                        i.setAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader failed without throwing.
                        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    } else {
                        // broadcast playlist loaded
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers can read it through
                            // getLoadedPlaylist. The status stays FRESH, as set by loadPlaylist.
                            loadedPlaylist = playlist;
                            i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setLoadedPlaylist cannot swap the playlist
                // during expansion.
                Playlist currentPlaylist = loadedPlaylist;
                String id;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    id = currentPlaylist.id;
                }
                // Ids default to 0 when absent. Resources.getStringArray then throws
                // NotFoundException, which nothing here catches.
                filesResourceId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResourceId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResourceId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResourceId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                // Saves only when the flag is true and the filename is not empty. A null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = (!("".equals(filename)) && (intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the current id and name, then copies title, author,
                        // description and category, so the new playlist differs only in its
                        // tracks.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] tracktypes = resources.getStringArray(trackTypesResourceId);
                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            playlist = expander.expand(filenames, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                // Checked after expand() returns, so a cancel that arrives during expansion
                // reports CANCELLED_EXPANDING even if a playlist was built.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // broadcast playlist expanded
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting its id.
                        loadedPlaylist = playlist;
                        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(i);
                    }
                    if (save) {
                        // Runs after the EXPANDED broadcast, so the status moves EXPANDED → SAVING
                        // → SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds at this moment. If no playlist is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one at a time, and a queued
            // cancel would only start after the work it should stop. It sets the flag, cancels the
            // loader and expander, then stops the service. Every intent, cancel included, still
            // goes to super and into the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
