/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread,
 * handling queued intents one at a time. The result of a successful LOAD or EXPAND is kept in a
 * static field that other classes read through getCurrentPlaylist, and each step's progress is
 * written as a status name into private SharedPreferences, which getStatus and its helpers read
 * back. LOAD reads a file through PlaylistLoader and rejects data older than a maximum age. EXPAND
 * builds a new playlist from four string-array resources plus the current playlist's metadata and
 * can then save it, so it needs a LOAD or setCurrentPlaylist first. Outcomes go out as broadcasts
 * in the default category, and CANCEL is intercepted in onStartCommand so that it reaches work
 * already in progress.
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

public class Audio291122_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; the status is stored in it under the key
     * PREF_PLAYLIST_STATUS as a PlaylistStatus constant name.
     */
    public static final String PREFERENCES_KEY = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager";
    public static final String PREF_PLAYLIST_STATUS = "STATUS";
    public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    /**
     * A missing extra defaults to one day; a value of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a single service instance and is shared with callers in the same
     * process; only a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread; nothing in this
     * class resets it to false, so later LOAD and EXPAND intents in the same instance report
     * cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist theValue) {
        currentPlaylist = theValue;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper aContext) {
        final PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = aContext.getSharedPreferences(
                Audio291122_PlaylistManager.PREFERENCES_KEY,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(Audio291122_PlaylistManager.PREF_PLAYLIST_STATUS)) {
                final String status = preferences.getString(
                        Audio291122_PlaylistManager.PREF_PLAYLIST_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                return PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper aContext) {
        return (getStatus(aContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper aContext) {
        final PlaylistStatus status = getStatus(aContext);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper aContext) {
        final PlaylistStatus status = getStatus(aContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio291122_PlaylistManager() {
        super("Audio291122_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // savePlaylist also stores its writer in this.loader, so while the status is SAVING the
        // loader is left to finish its write instead of being marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if ((this.loader.isPending()) || (this.loader.isRunning())) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if ((this.expander.isPending())
                    || (this.expander.isRunning())) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    private void broadcastError(
            final String theFilename,
            final String thePlaylistId) {
        // Carries the current status name so receivers can tell a missing file, a cancellation or
        // a load, expand or save error apart; filename and playlist id are added only when known.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_STATUS,
                this.status.name());
        if (theFilename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    theFilename);
        }
        if (thePlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    thePlaylistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only if the loader was neither cancelled nor failed and the data passes
     * the age check; otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(
            final String theFilename,
            final long theRequiredMaxAge) {

        Playlist result = null;

        // Kept in the field rather than a local so a CANCEL handled on the main thread can reach
        // this loader.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {

            try {
                // Taken before load, so the time spent loading does not add to the computed age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, theFilename);
                if ((!this.loader.isCancelled())
                        && (!this.loader.hasFailed())) {

                    final long lastModified = this.loader.timestamp;

                    // With the default maximum of 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the maximum and the result is STALE and null; a negative
                    // age, meaning a timestamp after now, is also treated as stale.
                    final long dataAge = now - lastModified;

                    if ((theRequiredMaxAge > 0)
                            && ((dataAge < 0) || (dataAge > theRequiredMaxAge))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException notFound) {
                // This catch must come before the IOException one, because a handler for the
                // superclass first would make it unreachable and the class would not compile.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioError) {
                ioError.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
     * and returns; invalid input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(
            final Playlist thePlaylist,
            final String theFilename) {
        if ((thePlaylist != null)
                && (theFilename != null)
                && (!"".equals(theFilename))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(thePlaylist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, theFilename);
                    this.setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            EXTRA_FILENAME,
                            theFilename);
                    this.sendBroadcast(intent);
                    // Skips the error path below, which runs only when the save did not complete.
                    return;
                } catch (final IOException theErr) {
                    theErr.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(
                theFilename,
                null);
    }

    /**
     * The field is updated first, and commit writes synchronously, so getStatus in other
     * components sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus theStatus) {
        this.status = theStatus;
        final SharedPreferences preferences = this.getSharedPreferences(
                Audio291122_PlaylistManager.PREFERENCES_KEY,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        Audio291122_PlaylistManager.PREF_PLAYLIST_STATUS,
                        theStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            // Stays false for every action but EXPAND. There only an empty filename keeps it
            // false; if the filename extra is absent the flag is still read, and a requested save
            // then ends in ERROR_SAVING.
            boolean saveAfterExpanding = false;
            final String action = intent.getAction();

            // LOAD
            if (Audio291122_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds when the extra is missing.
                final long requiredMaxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MS,
                        86400000L);

                if ((filename == null)
                        || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(
                            filename,
                            null);
                } else {
                    final Playlist newPlaylist = this.loadPlaylist(
                            filename,
                            requiredMaxAge);

                    // Checked after loading, so a cancellation that arrives while the file is read
                    // yields CANCELLED_LOADING even when a playlist was built; the expander test
                    // also covers an expander left over from an earlier EXPAND in this instance.
                    if ((this.cancelled)
                            || ((this.loader != null)
                            && (this.loader.isCancelled()))
                            || ((this.expander != null)
                            && (this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(
                                filename,
                                null);
                    } else {

                        // On failure the NOT_LOADED broadcast carries the status left by
                        // loadPlaylist, and the current playlist keeps its previous value.
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                this.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    EXTRA_STATUS,
                                    this.status.name());
                            broadcast.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                }
            }

            // EXPAND
            else if (Audio291122_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion starts from whatever playlist the last LOAD or EXPAND stored.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist thePlaylist = currentPlaylist;
                if (thePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null);
                    return;
                }
                // Captured before expansion so the cancel and error broadcasts below can name the
                // source playlist.
                final String playlistId = thePlaylist.id;
                // Each of the four ids must name a string-array resource; a missing extra gives 0,
                // and getStringArray throws Resources.NotFoundException for an id that does not
                // exist.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                if ("".equals(saveFilename)) {
                    saveFilename = null;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }
                final Playlist newPlaylist;
                // A CANCEL seen before expansion begins ends the request without building
                // anything.
                if (this.cancelled) {
                    newPlaylist = null;
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            thePlaylist.id);
                    return;
                } else if (thePlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the source's id, name, title, author,
                        // category and description.
                        this.expander = new PlaylistExpander(thePlaylist.id,
                                thePlaylist.name);
                        if (this.expander != null) {
                            this.expander.author = thePlaylist.author;
                            this.expander.title = thePlaylist.title;
                            this.expander.category = thePlaylist.category;
                            this.expander.description = thePlaylist.description;
                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            newPlaylist = this.expander
                                    .expand(
                                            resources.getStringArray(filesResId),
                                            resources.getStringArray(titlesResId),
                                            resources.getStringArray(descriptionsResId),
                                            resources.getStringArray(trackTypesResId))
                                    .build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }

                // A cancellation during expand wins over a successfully built result, which is
                // then discarded.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            playlistId);
                } else {

                    // The expanded playlist becomes current and EXPANDED is broadcast before the
                    // optional save, so receivers get this broadcast even if the save then fails.
                    if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }

                        // Saves the newly expanded playlist, not the one it replaced.
                        if (saveAfterExpanding) {
                            this.savePlaylist(
                                    newPlaylist,
                                    saveFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                           null,
                            playlistId);
                    }
                }
            }

            // SAVE
            else if (Audio291122_PlaylistManager.ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded or expanded, savePlaylist finds null and reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(
                        playlist,
                        filename);
            }

            // CANCEL
            else if (Audio291122_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * at once instead of waiting behind the intent being handled. The intent is still passed to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(
            final Intent theIntent,
            final int theFlags,
            final int theStartId) {

        if (theIntent != null) {
            if (Audio291122_PlaylistManager.ACTION_CANCEL.equals(theIntent.getAction())) {

                // Checked by onHandleIntent after a load and before an expansion.
                this.cancelled = true;

                if (this.loader != null) {
                    // Sets the state directly, since the loader may be in use on the worker thread
                    // at this moment.
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Requests that the service stop; onDestroy then cancels any loader or expander
                // that is still pending or running.
                this.stopSelf();
            }
        }

        return super.onStartCommand(
                theIntent,
                theFlags,
                theStartId);
    }

}
