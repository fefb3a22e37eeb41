/*
 * An IntentService that loads, saves and expands playlists on its worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. onHandleIntent dispatches on the action: load
 * reads a file through PlaylistLoader and checks its age, save writes the static current playlist,
 * and expand builds a new playlist from four resource string arrays with PlaylistExpander and can
 * save it afterwards. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static read helpers. A
 * cancel intent is handled in onStartCommand on the main thread, and reaches the running loader or
 * expander through the shared volatile fields.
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

//
// Handles asynchronous file I/O for the playlist.
//
public class Audio291212_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel intent in onStartCommand and never reset in this instance; the load
     * branch checks it after loading and the expand branch before expanding, while save does not
     * check it.
     */
    private volatile boolean           cancelled = false;
    /**
     * Holds the most recent loader, created by both loadPlaylist and savePlaylist; volatile so
     * that onStartCommand and onDestroy on the main thread see the worker thread's assignment and
     * can cancel it.
     */
    private volatile PlaylistLoader    loader    = null;
    /**
     * Assigned only in the expand branch and left set afterwards, so a later load in the same
     * instance also consults its cancelled state.
     */
    private volatile PlaylistExpander  expander  = null;
    /**
     * Last value passed to setStatus; its name is sent as EXTRA_STATUS in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus    status    = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance; replaced by broadcastLoaded and
     * broadcastExpanded, and read by the save and expand actions.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist;}

    public Audio291212_PlaylistManager() { super("Audio291212_PlaylistManager"); }

    /**
     * Works from any ContextWrapper because the preferences are opened by file name; returns
     * UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences( AUDIO291212_PLAYLIST_MANAGER_PREFS,
                                                                             Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf( prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING ||
               s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so during expansion both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING ||
               s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check so that pollers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename     = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, 24 hours; a value of zero or less turns the age
                // check in loadPlaylist off.
                final long   maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, covering the service flag, a cancelled loader
                    // and an expander left from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Reached when nothing was cancelled but no playlist came back; the status
                        // extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without an
                        // exception.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself reports ERROR_SAVING when there is no current playlist or no
                // filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from this snapshot, so the playlist being expanded does not
                // change if the static field is replaced meanwhile.
                final Playlist original = currentPlaylist;
                String playlistId = null;
                if (original != null) {
                    playlistId = original.id;
                    final int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra is true and the filename is not empty;
                    // savePlaylist also rejects a null filename.
                    final boolean shouldSave = !"".equals(filename) &&
                                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expensive operation:
                    if (cancelled) {
                        // Checked before the expensive work so a cancel that arrived earlier skips
                        // expansion entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can call cancel partway through.
                            expander = new PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                final String[] files   = r.getStringArray(filesResId);
                                final String[] titles  = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expander is built from id and name only, so the remaining
                                // metadata is copied over from the original.
                                expander.title   = original.title;
                                expander.author = original.author;
                                expander.description    = original.description;
                                expander.category     = original.category;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; build turns the expander's result
                                // into the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a playlist from an interrupted
                    // expansion is reported as cancelled rather than broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastExpanded makes the expanded playlist current; the save below is
                        // passed that same playlist directly.
                        broadcastExpanded(playlist);
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries a null id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as the intent arrives, whereas
                // onHandleIntent would see this intent only after the running work finishes;
                // setting the flag here lets the worker observe it mid-task.
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly. The expander is
                    // cancelled through cancel.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not cancelled on destroy, so a write already started
        // can finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment loading starts. With now at 100,000,000 and a
                // timestamp of 20,000,000, age is 80,000,000 ms, within the 86,400,000 default, so
                // FRESH; a timestamp of 10,000,000 gives 90,000,000, so STALE and null.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader, or one that failed without throwing, leaves the status at
                // LOADING and the result null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMs = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless the age check is off.
                    if (maxAgeMillis <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillis)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it; a missing file is
                // reported as NOT_FOUND rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is stored in the shared field too, so a cancel intent can reach
            // it; onDestroy leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaving(filename);
                    // Skips the error reporting below, which is reached for a null playlist, a
                    // null or empty filename, or an IOException.
                    return; // <--- Return
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast, because the intent carries only
            // the id and receivers fetch the playlist through getCurrentPlaylist.
            setCurrentPlaylist( playlist );
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(expandedIntent);
        }
    }

    private void broadcastSaving(final String filename) {
        final Intent savingIntent = new Intent();
        savingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savingIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(savingIntent);
    }

    private void broadcastLoaded(Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the intent carries only the filename and receivers read the
            // playlist from the static field.
            setCurrentPlaylist( playlist );
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can turn this name back into a PlaylistStatus with valueOf.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * The field and the preference are written together so in-process and cross-component readers
     * agree; commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(AUDIO291212_PLAYLIST_MANAGER_PREFS,
                                                             Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /* Constants ****************************************************************************************/

    public static final long   DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /* Actions */
    public static final String ACTION_LOAD   = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.action.EXPAND";

    /**
     * Never acted on in onHandleIntent; onStartCommand intercepts it.
     */
    public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.action.CANCEL";

    /* Parameters (extras) */
    public static final String EXTRA_FILENAME             = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID         = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID        = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This key and EXTRA_STATUS are used in outgoing broadcasts, not in incoming requests.
     */
    public static final String EXTRA_PLAYLIST_ID   = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS        = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";

    /* Broadcasts */
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR      = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file name shared by setStatus and readStatus; both must use it for polling to
     * work.
     */
    private static final String AUDIO291212_PLAYLIST_MANAGER_PREFS = "com.melnedex.pbdsmguiyw.Audio291212.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";
}
