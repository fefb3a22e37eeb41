/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time; the intent's action
 * picks load, expand or save, and each outcome is sent out as a broadcast. Each step records a
 * PlaylistStatus in a field and in a private preferences file, so other components can poll
 * progress through readStatus and the isLoading, isExpanding and isSaving helpers. A playlist that
 * is loaded or expanded replaces the static current playlist shared with the rest of the process,
 * and a save writes whatever that field holds. A cancel is handled in onStartCommand: it sets a
 * flag and cancels the active loader or expander, and the worker checks these after its load or
 * expand step.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio291124_PlaylistManager extends IntentService
{
    /**
     * Actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on in onStartCommand, and
     * onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.action.EXPAND";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT and, depending on the outcome, filename,
     * playlist id or status extras.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key where storeStatus persists the status name and readStatus reads it
     * back.
     */
    private static final String
        PREFERENCES_FILE="com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager";
    private static final String KEY_STATUS="STATUS";



    /**
     * Age limit for a load request that has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS=24*60*60*1000; // 24 hours

    // state
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; it is volatile so onDestroy, on the main thread, sees what the
     * worker thread last stored.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker; nothing
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelRequested;

    // loader or expander service objects
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced with each request, so that onStartCommand and onDestroy can reach whichever loader
     * or expander is currently in use.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio291124_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Audio291124_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; otherwise returns null, having stored STALE, NOT_FOUND or ERROR_LOADING, or stored
     * nothing (status stays LOADING) when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist=null;

        playlistLoader=new Playlist.PlaylistLoader();

        if (playlistLoader!=null)
        {
            try
            {
                // get the time now
                long timeNowMillis=System.currentTimeMillis();

                // The clock is read before load, so time spent opening does not count toward the
                // file's age.
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed())
                {
                    // calculate how old the file is
                    long ageMillis=timeNowMillis-playlistLoader.timestamp;

                    // A non-positive maxAgeMillis turns the age check off. With the default
                    // 86,400,000 ms, a file stamped 3,600,000 ms before the clock reading is
                    // FRESH, one stamped 90,000,000 ms before is STALE, and a timestamp later than
                    // the reading gives a negative age and is also STALE.
                    if ((maxAgeMillis<=0)
                            || ((ageMillis>=00)
                            && (ageMillis<=maxAgeMillis)))
                    {
                        // Only a file that passed the age check is turned into a Playlist.
                        playlist=playlistLoader.toPlaylist(this);
                        storeStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // the file exists, but is too old
                        storeStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // the file does not exist
                storeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Any other I/O failure becomes ERROR_LOADING; FileNotFoundException is caught
                // first because it is a subclass of IOException.
                e.printStackTrace();
                storeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets callers outside the service read progress; returns UNKNOWN when the key was never
     * written. Enum valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // start with the assumption that it is not known
        PlaylistStatus answer=PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences=contextWrapper.getSharedPreferences(
                PREFERENCES_FILE, MODE_PRIVATE);

        // try extracting string from preferences
        if ((sharedPreferences!=null)
                && (sharedPreferences.contains(KEY_STATUS)))
        {
            answer=PlaylistStatus.valueOf(sharedPreferences.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        // return the result
        return answer;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist=playlist;
    }


    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist!=null)
                && (filename!=null)
                && (!"".equals(filename)))
        {
            storeStatus(PlaylistStatus.SAVING);

            playlistLoader=new Playlist.PlaylistLoader(playlist);
            if (playlistLoader==null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);
                storeStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent=new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);
                // Returning here is what keeps a successful save out of the error path below.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // if we haven't already returned then this is an error
        storeStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }


    /**
     * Updates the field and persists the name; commit writes synchronously, so a readStatus call
     * made right after sees the new value.
     */
    private void storeStatus(PlaylistStatus status)
    {
        this.status=status;

        SharedPreferences sharedPreferences=getSharedPreferences(
                PREFERENCES_FILE, MODE_PRIVATE);

        if (sharedPreferences!=null)
        {
            SharedPreferences.Editor editor=sharedPreferences.edit();

            if (editor!=null)
            {
                editor.putString(KEY_STATUS, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so a receiver can tell which failure or
     * cancellation happened; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(
            String filename, String playlistId)
    {
        Intent broadcastIntent=new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename!=null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId!=null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expand.
        PlaylistStatus status=readStatus(contextWrapper);
        // true if loading or expanding
        return ((status==PlaylistStatus.LOADING)
                || (status==PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status=readStatus(contextWrapper);
        // true if saving or expanding
        return ((status==PlaylistStatus.SAVING)
                || (status==PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is not marked cancelled; in any other status a
        // pending or running loader has its state set to CANCELLED.
        if (status!=PlaylistStatus.SAVING)
        {
            if ((playlistLoader!=null)
                    && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running expander is cancelled whatever the status.
        if ((playlistExpander!=null)
                && ((playlistExpander.isPending())
                || (playlistExpander.isRunning())))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so pollers see the request
                // even when it fails straight away.
                storeStatus(PlaylistStatus.LOADING);

                final String filename=intent.getStringExtra(
                        EXTRA_FILENAME);

                // Without the extra the limit is 24 hours; a caller passes 0 or less to accept a
                // file of any age.
                final long maxAgeMillis=intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                if ((filename==null) || ("".equals(filename)))
                {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist=loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel that arrives mid-load turns the outcome into
                // CANCELLED_LOADING even if a playlist came back; the flag also catches a cancel
                // made before this request created its loader.
                if ((cancelRequested)
                        || ((playlistLoader!=null)
                        && playlistLoader.isCancelled())
                        || ((playlistExpander!=null)
                        && playlistExpander.isCancelled()))
                {
                    storeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist!=null)
                {
                    if (playlist!=null)
                    {
                        Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced before sending, so a receiver that calls
                        // getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null result without a cancel is reported as NOT_LOADED together with
                    // whatever status loadPlaylist left, e.g. STALE or NOT_FOUND.
                    Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion builds on the current shared playlist; with none set it stops with
                // ERROR_EXPANDING and an error broadcast that has no filename or id.
                storeStatus(PlaylistStatus.EXPANDING);

                final Playlist basePlaylist=getCurrentPlaylist();
                String currentPlaylistId;

                if (basePlaylist!=null)
                {
                    currentPlaylistId=basePlaylist.id;
                }
                else
                {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id names a string array resource of extra track data; a missing extra gives
                // 0.
                final int filesResId=
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId=
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId=
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResId=
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename=intent.getStringExtra(EXTRA_FILENAME);

                final boolean doSaving;

                // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than ""; with
                // the flag set and no filename extra, doSaving is true and savePlaylist then
                // reports ERROR_SAVING.
                if (("".equals(filename)) || (!intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false)))
                {
                    doSaving=false;
                }
                else
                {
                    doSaving=true;
                }

                Playlist playlist;
                final Resources resources;

                // A cancel that arrived before expansion starts ends the request at once with
                // CANCELLED_EXPANDING and the base playlist's id.
                if (cancelRequested)
                {
                    playlist=null;

                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if ((basePlaylist!=null)
                        && ((resources=getResources())!=null))
                {
                    // The expander starts from the base playlist's id and name, and its
                    // descriptive fields are copied over before the resource arrays are appended.
                    playlistExpander=
                        new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                    if (playlistExpander==null)
                    {
                        playlist=null;
                    }
                    else
                    {
                        String[] extraFileNames=resources.getStringArray(filesResId);
                        String[] extraTitles = resources.getStringArray(titlesResId);
                        String[] extraDescriptions=resources.getStringArray(descriptionsResId);
                        String[] extraTrackTypes =resources.getStringArray(trackTypesResId);

                        playlistExpander.description=basePlaylist.description;
                        playlistExpander.author=basePlaylist.author;
                        playlistExpander.category=basePlaylist.category;
                        playlistExpander.title=basePlaylist.title;

                        // The four arrays are handed to expand together and the result is built
                        // into a new Playlist.
                        playlist=playlistExpander.expand(extraFileNames, extraTitles,
                                extraDescriptions, extraTrackTypes).build();
                    }
                }
                else
                {
                    playlist=null;
                }

                // A cancel during expand takes precedence over any playlist that was built.
                if ((playlistExpander!=null)
                        && playlistExpander.isCancelled())
                {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (playlist!=null)
                {
                    storeStatus(PlaylistStatus.EXPANDED);

                    if (playlist!=null)
                    {
                        Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs only after PLAYLIST_EXPANDED is sent, so listeners get that
                    // broadcast first and PLAYLIST_SAVED or an error later; the status then moves
                    // on to SAVING and to SAVED or ERROR_SAVING.
                    if (doSaving)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is currently shared; with none set, savePlaylist reports
                // ERROR_SAVING.
                storeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // this is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread because onHandleIntent runs intents one at a
        // time and would reach the cancel only after the running job ended; the intent still goes
        // to super, where it is queued and ignored by onHandleIntent.
        if ((intent!=null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelRequested=true;

            if (playlistLoader!=null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander!=null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
