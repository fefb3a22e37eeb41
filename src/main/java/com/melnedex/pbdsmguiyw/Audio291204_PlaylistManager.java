/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and reports each outcome with a broadcast. A load reads a file through a PlaylistLoader
 * and rejects it when it is older than a maximum age. An expand builds a new playlist from the
 * current one plus four string-array resources through a PlaylistExpander, and a save writes the
 * current playlist through a loader. Results go into a static currentPlaylist shared by all
 * instances, and every status change is written to private SharedPreferences so other components
 * can poll it with readStatus. A cancel request takes effect at once in onStartCommand, which
 * flags the running workers and stops the service.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291204_PlaylistManager extends IntentService {

    /**
     * Request actions; load, save and expand are queued and run in order on the worker thread,
     * while cancel is also handled at once in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.action.EXPAND";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT; the error broadcast carries the status
     * name so receivers can tell a cancel from a failure.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys; the four resource-id extras name string arrays read during expansion and
     * default to 0 when absent.
     */
    public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key under which setStatus stores the status name and readStatus reads it
     * back.
     */
    public static final String PREF_NAME = "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives this service instance and is reachable
     * through getCurrentPlaylist; expansion also reads it as its template.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and checked by the worker thread between steps.
     */
    private volatile boolean cancelled;
    /**
     * Hold the worker in use so onStartCommand and onDestroy can cancel it from the main thread;
     * savePlaylist replaces the loader with one wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request; the cancel intent is still passed on
     * to the queue, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                // The loader is cancelled by setting its state field directly, while the expander
                // is cancelled through its own cancel method.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // With no start id, stopSelf stops the service even with requests still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // The loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled; otherwise a running or pending loader or expander is cancelled as the service
        // goes away.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public Audio291204_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio291204_PlaylistManager");
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so the load, expand
     * and save branches never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Status is stored before any work, so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L*60L*60L*1000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A playlist is published only if nothing was cancelled and neither worker
                    // reports a cancel. Otherwise it is reported as CANCELLED_LOADING, even when a
                    // file was read.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        // A null playlist carries whatever status loadPlaylist left, such as STALE
                        // or NOT_FOUND, so receivers can tell why nothing was loaded.
                        if (playlist != null) {

                            // Published before the broadcast so receivers already see the new
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;

                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                        else {

                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS,status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion uses one template even if
                // setCurrentPlaylist replaces the shared one meanwhile.
                Playlist template = currentPlaylist;

                Playlist p = null;

                String playlistId = null;

                int filesResId = 0;

                int titlesResId = 0;

                int descriptionsResId = 0;

                int trackTypesResId = 0;

                boolean savePlaylist = false;

                String filename = null;

                if (template != null) {

                    playlistId = template.id;

                    filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the extra set to true; an empty filename disables it, while a
                    // null one passes here and is then rejected by savePlaylist with ERROR_SAVING.
                    savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts is reported as
                    // CANCELLED_EXPANDING and skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }

                    else if (template != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // Stored in the field before expanding so a cancel from the main
                            // thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    template.id, template.name);

                            if (expander != null) {

                                // Each extra must hold a string-array resource id, since the
                                // default of 0 names no resource.
                                String files[] = res.getStringArray(filesResId);

                                String titles[] = res.getStringArray(titlesResId);

                                String descriptions[] = res.getStringArray(
                                        descriptionsResId);

                                String trackTypes[] = res.getStringArray(
                                        trackTypesResId);

                                // Carries the template's metadata over, so the expanded playlist
                                // keeps its description, author, category and title.
                                expander.description = template.description;

                                expander.author = template.author;

                                expander.category = template.category;

                                expander.title = template.title;

                                p = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expander was cancelled, the result is discarded and reported as
                    // cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p != null) {

                        // EXPANDED is set before publishing; savePlaylist may then move the status
                        // on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (p != null) {

                            currentPlaylist = p;

                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            sendBroadcast(i);
                        }

                        // Runs on the same worker thread right after publishing, so the file
                        // written is the playlist just expanded.
                        if (savePlaylist)
                            savePlaylist(p, filename);
                    }
                    else {
                        // Reached when no playlist was built, including when resources were
                        // unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is no template, so expansion fails and no
                    // playlist id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
     * unchanged if the loader cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist p = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long currentDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    boolean isTooOld = false;

                    long age = currentDate - loader.timestamp;

                    // A maxAge of 0 or less turns the check off, and a negative age, meaning a
                    // timestamp in the future, counts as stale; with maxAge 86,400,000 and a
                    // timestamp 90,000,000 ms ago, age 90,000,000 gives STALE.
                    if (maxAge > 0)
                        isTooOld = age < 0 || age > maxAge;

                    if (isTooOld)
                        setStatus(PlaylistStatus.STALE);
                    else {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename, ending in SAVED and a saved
     * broadcast; every other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see the saving loader, which it skips while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
                // Returns early so the error reporting below runs only on bad input or an
                // IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the name with commit, which writes synchronously, so the value
     * is stored before the worker moves on.
     */
    private void setStatus(PlaylistStatus theStatus) {

        status = theStatus;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(i);
    }

    /**
     * Let other components read and replace the shared playlist without sending an intent.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
     * with valueOf, which throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Each of these helpers reads the stored status once and compares it with one or two states.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
