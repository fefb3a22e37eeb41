/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file and checks its age, EXPAND
 * rebuilds the cached playlist from four string-array resources and can then save it, and SAVE
 * writes the cached playlist to a file. Queued intents are handled one at a time on the worker
 * thread, while CANCEL is acted on at once in onStartCommand by flagging and stopping whichever
 * loader or expander is current. Every step records its outcome through setStatus, which updates
 * the field and the shared preference that the static is-queries read. Loaded or expanded
 * playlists go into the static cache, which EXPAND and SAVE then read, so EXPAND depends on an
 * earlier LOAD.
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
 * Loads, expands and saves playlists in the background.
 * <p>
 * The current status is kept in shared preferences, and results are
 * announced through broadcasts.
 */
public class Audio291132_PlaylistManager extends IntentService {
  public static final String TAG =
      Audio291132_PlaylistManager.class.getSimpleName();

  private static final String PREFIX =
      "com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager";

  private static final String EXTRA_PREFIX =
      "com.melnedex.pbdsmguiyw.PlaylistManager";

  public static final String
      ACTION_CANCEL =
      PREFIX + ".action.CANCEL",
      ACTION_LOAD =
      PREFIX + ".action.LOAD",
      ACTION_EXPAND = PREFIX + ".action.EXPAND",
      ACTION_SAVE =
      PREFIX + ".action.SAVE",
      BROADCAST_EXPANDED =
      PREFIX + ".broadcast.PLAYLIST_EXPANDED",
      BROADCAST_SAVED =
      PREFIX + ".broadcast.PLAYLIST_SAVED",
      BROADCAST_LOADED =
      PREFIX + ".broadcast.PLAYLIST_LOADED",
      BROADCAST_ERROR =
      PREFIX + ".broadcast.ERROR",
      BROADCAST_NOT_LOADED =
      PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
      EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  public static final String
      EXTRA_FILENAME =
      EXTRA_PREFIX + ".extra.FILENAME",
      EXTRA_MAX_AGE_MILLIS =
      EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + ".extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + ".extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX +
      ".extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
      EXTRA_STATUS =
      EXTRA_PREFIX + ".extra.STATUS";

  private static final String PREFERENCES_NAME
      = "com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager";
  private static final String PREFERENCES_KEY_STATUS
      = "STATUS";

  /**
   * Mirrors the last value passed to setStatus; volatile because onDestroy and onStartCommand read
   * it on the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by every load and every save, so cancellation only reaches the loader that was
   * created most recently.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * The most recently loaded or expanded playlist.
   */
  private static Playlist cachedPlaylist;

  /**
   * Static, so the cache is shared across service instances and outlives a single run of the
   * service; access is not synchronized.
   */
  static Playlist getPlaylist() {
    return cachedPlaylist;
  }

  static void setPlaylist(final Playlist playlist) {
    cachedPlaylist = playlist;
  }

  /**
   * Falls back to UNKNOWN when the key has never been written; stored values are enum names
   * written by setStatus, which valueOf maps back.
   */
  static PlaylistStatus readStatus(final ContextWrapper caller) {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = caller.getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
    if (null != sp && sp.contains(PREFERENCES_KEY_STATUS)) {
      value = PlaylistStatus.valueOf(sp.getString(PREFERENCES_KEY_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return value;
  }

  static boolean isExpanding(final ContextWrapper caller) {
    PlaylistStatus status = readStatus(caller);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper caller) {
    PlaylistStatus status = readStatus(caller);
    // EXPANDING is treated as loading here, and in isSaving too, because an expand may be followed
    // by a save when EXTRA_SAVE_AFTER_EXPANDING is set.
    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper caller) {
    PlaylistStatus status = readStatus(caller);
    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }

  /**
   * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND between their steps.
   */
  private volatile boolean cancelled;

  public Audio291132_PlaylistManager() {
    super(TAG);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so a write that is under way is not marked cancelled.
    if (status != PlaylistStatus.SAVING && null != playlistLoader &&
        (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (null != playlistExpander &&
        (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns null unless the file loads and is young enough. Status becomes STALE, NOT_FOUND or
   * ERROR_LOADING on those outcomes, but stays LOADING if the loader ends cancelled or failed
   * without throwing. A maxAgeMillis of zero or less turns the age check off.
   */
  private Playlist loadPlaylist(final String filename,
                                long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (null != playlistLoader) {
      try {
        // The time is read before loading, so time spent in load does not count toward the file's
        // age.
        long nowMillis = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long delta = nowMillis - playlistLoader.timestamp;
          // Example with the one-day default of 86,400,000: a timestamp 25 hours old gives a delta
          // of 90,000,000, which is over the limit, so the result is STALE. A timestamp in the
          // future gives a negative delta and is also STALE.
          if (maxAgeMillis > 0L && (delta < 0L || delta > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (null != intent) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        Playlist playlist = null;

        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 24*60*60*1000 is 86,400,000 ms, one day; the product still fits in an int before it is
        // widened to long.
        final long
            maxAgeMillis =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000);
        if (null != filename && !"".equals(filename)) {

          playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked only after load returns; an expander left cancelled by an
          // earlier EXPAND also counts.
          if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) ||
              (null != playlistExpander && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null != playlist) {
            if (null != playlist) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // The status extra lets receivers tell STALE from NOT_FOUND or ERROR_LOADING, any of
            // which leaves the playlist null.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        Playlist originalPlaylist = null;
        Playlist expandedPlaylist = null;

        setStatus(PlaylistStatus.EXPANDING);

        // Needs a playlist cached by an earlier LOAD or EXPAND; without one, the step reports
        // ERROR_EXPANDING with no playlist id.
        originalPlaylist = getPlaylist();
        if (null != originalPlaylist) {
          final String originalPlaylistId = originalPlaylist.id;
          // Ids default to 0, so callers must supply all four array ids or getStringArray throws
          // Resources.NotFoundException.
          final int
              filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
              titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
              descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                  0),
              trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; the later savePlaylist call then rejects it and
          // reports ERROR_SAVING.
          final boolean
              saveAfterExpanding =
              !"".equals(filename) && intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
            return;
          } else if (null != originalPlaylist) {
            Resources res = getResources();
            if (null != res) {
              playlistExpander =
                  new Playlist.PlaylistExpander(originalPlaylist.id,
                      originalPlaylist.name);
              if (null != playlistExpander) {
                String[]
                    files = res.getStringArray(filesResId),
                    titles = res.getStringArray(titlesResId),
                    descriptions = res.getStringArray(descriptionsResId),
                    trackTypes = res.getStringArray(trackTypesResId);
                // The expander is built from only the id and name, so the remaining metadata is
                // copied over by hand before expanding.
                playlistExpander.description = originalPlaylist.description;
                playlistExpander.title = originalPlaylist.title;
                playlistExpander.author = originalPlaylist.author;
                playlistExpander.category = originalPlaylist.category;
                expandedPlaylist =
                    playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation during expansion takes precedence, and the half-built result is not
          // cached.
          if (null != playlistExpander && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          } else if (null != expandedPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);

            if (null != expandedPlaylist) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the cache means a later SAVE writes the expanded playlist, not the
              // loaded one.
              setPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the cache holds; a null cache or an empty or missing filename ends in
        // ERROR_SAVING and an error broadcast.
        final Playlist playlist = getPlaylist();
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
   * loader or expander that is still running. The CANCEL intent is still passed on to super and
   * later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent &&
        ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (null != playlistLoader) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (null != playlistExpander) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * error starts true, so a null playlist or a null or empty filename skips the save and falls
   * through to the error report. A new loader wrapping the playlist replaces playlistLoader, which
   * is why onDestroy checks for SAVING.
   */
  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    boolean error = true;

    if (null != playlist && null != filename && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Save the playlist.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (null == playlistLoader) {
        error = false;
      } else {
        try {
          // An IOException leaves the status at SAVING until the error block below sets
          // ERROR_SAVING.
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          error = false;
        } catch (IOException ioe) {
          ioe.printStackTrace();
          error = true;
        }

        if (!error) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
        }
      }
    }

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Writes the field first, then commits the preference synchronously, so readStatus in other
   * components sees the new value once this method returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
    if (null != sp) {
      SharedPreferences.Editor spe = sp.edit();
      if (null != spe) {
        spe.putString(PREFERENCES_KEY_STATUS, status.name());
        spe.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers know which step failed and why; the filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(final String filename,
                              final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
}
