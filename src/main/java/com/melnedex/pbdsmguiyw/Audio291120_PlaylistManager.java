/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through broadcasts whose actions and extras are the
 * constants below. The working playlist lives in a static field that loads and expansions replace
 * and that saves read, so an expand or save needs an earlier load or a call to setCurrentPlaylist.
 * Each stage writes its status both to a field and to private SharedPreferences, which the static
 * query methods read from any ContextWrapper. A cancel intent is acted on in onStartCommand on the
 * main thread, setting flags that the worker checks after loading and before and after expanding.
 */
package com.melnedex.pbdsmguiyw;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291120_PlaylistManager
    extends IntentService
{

  // Constants
  public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.action.CANCEL";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager.broadcast.ERROR";

  // Preferences key and filename
  public static final String PREFS_KEY_STATUS = "STATUS";
  private static final String PREFS_FILENAME = "com.melnedex.pbdsmguiyw.Audio291120.PlaylistManager";

  // Extra data keys
  public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";

  // Default max age
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

  // Playlist is held in the service while running...
  private static Playlist currentPlaylist;

  // Current working state...
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent sets
   * and reads these on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio291120_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio291120_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Reads the status last committed by setStatus; with no stored key the result is UNKNOWN. A
    // stored name that matches no PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFS_KEY_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader found while the status is SAVING is left running; otherwise a pending or running
    // load, and any pending or running expansion, are marked cancelled before the service goes
    // away.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so cancellation takes effect
      // while onHandleIntent is still busy with an earlier intent. The intent is still passed to
      // super and reaches onHandleIntent, where it does nothing.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // End myself.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist p = null;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Load from storage and broadcast the result.
        setStatus(PlaylistStatus.LOADING);
        String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives the one-day default; a value of zero or less turns off the age
        // check in loadPlaylist.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
        if (playlistFile != null && !"".equals(playlistFile)) {
          p = loadPlaylist(playlistFile, maxAgeMilliSecs);
          // Cancellation wins over the load result: even a loaded playlist is dropped, and the
          // error broadcast carries CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFile, null);
          } else
          if (p != null) {
            // Playlist loaded, broadcast its filename.
            if (p != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = p;
              broadcast.putExtra(EXTRA_FILENAME, playlistFile);
              sendBroadcast(broadcast);
            }
          } else {
            // Playlist not loaded: broadcast the status.
            Intent broadcast = new Intent();
            // p is null here when the file was stale, missing or unreadable, and EXTRA_STATUS
            // tells which (STALE, NOT_FOUND, ERROR_LOADING); if the loader failed without
            // throwing, the status sent is still LOADING.
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
            sendBroadcast(broadcast);
          }
        } else {
          // A null or empty filename is reported as ERROR_LOADING without touching storage.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFile, null);
        }
      } else
      if (ACTION_EXPAND.equals(action)) {
        // Expand the current playlist and broadcast its ID.
        setStatus(PlaylistStatus.EXPANDING);
        p = currentPlaylist;
        if (p != null) {
          // Kept so error broadcasts can name the source playlist after p has been replaced or
          // cleared.
          String templateId = p.id;
          // A missing resource-id extra gives 0, which is not a valid resource id, so
          // getStringArray below would throw Resources.NotFoundException; callers must supply all
          // four.
          int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          boolean save = false;
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string turns saving off here; a null filename lets the flag through, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            p = null;
            return;
          } else
          if (p != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander starts from the current playlist's id and name and copies its author,
              // title, description and category, then builds a new playlist from the four parallel
              // string arrays.
              expander = new Playlist.PlaylistExpander(p.id, p.name);
              if (expander != null) {
                String[] filesArray = res.getStringArray(filesArrayResId);
                String[] titlesArray = res.getStringArray(titlesArrayResId);
                String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
                String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
                expander.author = p.author;
                expander.title = p.title;
                expander.description = p.description;
                expander.category = p.category;
                p = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
              } else {
                p = null;
              }
            } else {
              p = null;
            }
          }
          // Playlist expanded if p not null at this point.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templateId);
          } else
          if (p != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (p != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the template as current, so a later ACTION_SAVE
              // writes the expanded one.
              currentPlaylist = p;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
              sendBroadcast(broadcast);
            }
            // Saving runs after the expanded broadcast, so listeners get EXPANDED first and then
            // SAVED or an error.
            if (save) {
              savePlaylist(p, filename);
            }
          } else {
            // Playlist not expanded.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, templateId);
          }
        } else {
          // No playlist was loaded or set, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else
      if (ACTION_SAVE.equals(action)) {
        // Save the current playlist.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; a null playlist or an empty or null filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else
      if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
    Playlist p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the age runs from the start of this call back to the stored
        // timestamp.
        long now = System.currentTimeMillis();
        loader.load(this, playlistFile);
        // If the loader was cancelled or failed, p stays null and the status is left as the caller
        // set it.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example with the one-day limit of 86,400,000 ms: a timestamp 25 hours old gives an age
          // of 90,000,000, above the limit, so the status becomes STALE and null is returned. A
          // timestamp later than now gives a negative age and is also STALE.
          long age = now - loader.timestamp;
          if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
            p = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught before its superclass IOException, so a missing file is
        // reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  private void savePlaylist(Playlist p, String playlistFile) {
    if (p != null && playlistFile != null && !"".equals(playlistFile)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps p for writing; the status was set to SAVING first so onDestroy leaves
      // this loader alone.
      loader = new Playlist.PlaylistLoader(p);
      if (loader != null) {
        try {
          loader.save(this, playlistFile);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, playlistFile);
          sendBroadcast(broadcast);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFile, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFile, null);
    }
  }

  @SuppressLint("ApplySharedPref")
  private void setStatus(PlaylistStatus newStatus) {
    // The field feeds the EXTRA_STATUS of broadcasts; commit writes the preference synchronously,
    // so getStatus callers see the new value as soon as this returns.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PREFS_KEY_STATUS, status.name());
        ed.commit();
      }
    }
  }

  private void broadcastError(String playlistFile, String templateId) {
    // Carries the current status name, so callers set the status before calling; filename and
    // playlist id are attached only when non-null.
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (playlistFile != null) {
      broadcast.putExtra(EXTRA_FILENAME, playlistFile);
    }
    if (templateId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, templateId);
    }
    sendBroadcast(broadcast);
  }
}
