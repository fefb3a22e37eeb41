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
 * IntentService runs one Intent at a time on a single worker thread. Status is also written to
 * SharedPreferences so other components can read it through readStatus() without holding this
 * service.
 */
public class Audio291165_PlaylistManager extends IntentService {
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the last loaded or expanded playlist outlives this service instance, which stops
   * itself once its queue is empty.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // Blocks while the playlist file is read, so it has to run on a background thread,
  // e.g. by calling startService() with an Intent.
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is taken before load(), so time spent loading is not counted in the playlist's
        // age.
        final long now = System.currentTimeMillis();
        playlistStore.load(this, filename);

        // If the loader has finished or failed we don't go ahead with toPlaylist() or setStatus(),
        //  so skip to the end and return null instead.
        if (playlistStore.isCancelled() || playlistStore.hasFailed()) {;}
        else {
          // Only use the stored playlist if it is not older than maxAge
          final long playlist_age = now - playlistStore.timestamp;
          // A maxAge of zero or less turns the age check off. A negative age means the timestamp is
          // later than now, and it also counts as stale. With the default maxAge of 86400000, a
          // file modified 90000000 ms ago is STALE and never read.
          if ( (maxAge > 0) && ((playlist_age < 0) || (playlist_age > maxAge)) ){
            setStatus(PlaylistStatus.STALE);
            // Fall through with playlist==null and don't bother trying to call toPlaylist()
          } else {
            playlist = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // NOT_FOUND is kept apart from ERROR_LOADING so receivers can tell a missing file from a
        // failed read. Both paths return null.
        setStatus(PlaylistStatus.NOT_FOUND);
        // fall through but don't attempt playlist = toPlaylist()
      } catch (IOException ie) {
        ie.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        // fall through and don't attempt playlist = toPlaylist()
      }
    }
    return playlist;
  }

  // Check the PlaylistStatus which tells us if the playlist is being loaded/expanded in the background,
  // if there is data available or failure to load something.
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Stays UNKNOWN when no status has ever been written.
    PlaylistStatus st = PlaylistStatus.UNKNOWN;
    // The file name and the "STATUS" key must match those in setStatus().
    SharedPreferences pl_prefs = context.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager", Context.MODE_PRIVATE);
    if ( (pl_prefs != null) && (pl_prefs.contains("STATUS"))) {
      // valueOf() throws IllegalArgumentException for a name with no matching constant, so
      // renaming a PlaylistStatus constant affects status already stored under the old name.
      st = PlaylistStatus.valueOf(pl_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return st;
  }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filenameToSave) {
    // A null playlist or a null or empty filename skips the file entirely and ends in ERROR_SAVING
    // plus an error broadcast.
    if ( (playlist != null) && (filenameToSave != null) && (!"".equals(filenameToSave)) ) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filenameToSave);
        // SAVED is stored before the broadcast, so a receiver calling readStatus() already sees
        // it.
        setStatus(PlaylistStatus.SAVED);
        // The save succeeded so let anyone who is interested know about it
        Intent resyncIntent = new Intent();
        resyncIntent.setAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resyncIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filenameToSave);
        sendBroadcast(resyncIntent);
        return;
      } catch (IOException ie) {
        ie.printStackTrace();
        // Fall through to ERROR_SAVING
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filenameToSave, null);
  }

  /**
   * commit() writes synchronously, so the stored status is up to date before the caller's next
   * step, including any broadcast.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences pl_prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager", Context.MODE_PRIVATE);
    if (pl_prefs != null) {
      SharedPreferences.Editor editor = pl_prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  public Audio291165_PlaylistManager() {
    super("Audio291165_PlaylistManager");
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus st = readStatus(context);
    // EXPANDING also counts as loading.
    return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus st = readStatus(context);
    // EXPANDING also counts as saving.
    return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Cancel any possible ongoing playlist operation within this service
    if (status != PlaylistStatus.SAVING) { // Don't interrupt a save
      if (playlistStore != null) {
        // The loader is stopped only through its state flag, while the expander has its own
        // cancel().
        if (playlistStore.isPending() || playlistStore.isRunning()) {
          // Request cancellation through the loader's state flag
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    // Unlike the loader, the expander is cancelled even while a save is in progress.
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    // Now let the default destruction occur
    super.onDestroy();
  }

  /**
   * Each ID extra is left out when null. STATUS carries the current status, so setStatus() must
   * run before this is called.
   */
  private void broadcastError(String fileToBroadcast, String playlistIdToBroadcast) {
    Intent resyncIntent = new Intent();
    resyncIntent.setAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.ERROR");
    resyncIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
    if (fileToBroadcast != null) {
      resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fileToBroadcast);
    }
    if (playlistIdToBroadcast != null) {
      resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistIdToBroadcast);
    }
    sendBroadcast(resyncIntent);
  }

  // Runs on the IntentService worker thread, not on the UI thread.
  @Override
  protected void onHandleIntent(Intent intent) {
    // Parse the intent and see what work is being requested
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.LOAD".equals(action)) {
        // Try to load this new playlist
        setStatus(PlaylistStatus.LOADING);
        final String filenameToLoad = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
        // If an age is passed in use it, otherwise default to 1 Day = 24 hours * 60 minutes * 60 seconds * 1000 ms = 86400000 ms
        final long max_age_to_use = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist loadedPlaylist = null;
        // A missing or empty filename fails without creating a loader.
        if ( (filenameToLoad == null) || ("".equals(filenameToLoad)) ) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filenameToLoad, null);
        } else {
          loadedPlaylist = loadPlaylist(filenameToLoad, max_age_to_use);
          // A loader that reports finished is treated the same as an explicit cancel and ends in
          // CANCELLED_LOADING.
          if (cancelled
              || (playlistStore != null && playlistStore.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filenameToLoad, null);
          } else {
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                // Publish the loaded playlist and tell listeners about it
                final Intent resyncIntent = new Intent();
                resyncIntent.setAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_LOADED");
                resyncIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so a receiver calling getCurrentPlaylist() gets the new
                // playlist.
                currentPlaylist = loadedPlaylist;
                resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filenameToLoad);
                sendBroadcast(resyncIntent);
              }
            } else {
              // The load could have failed or the stored playlist was not acceptable to use. Let the caller know the status.
              final Intent resyncIntent = new Intent();
              resyncIntent.setAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              resyncIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS holds whatever loadPlaylist() left, e.g. STALE or NOT_FOUND.
              resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
              resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filenameToLoad);
              sendBroadcast(resyncIntent);
            }
          }
        }
      } else if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Use the previous current playlist and expand it in place
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          Playlist expandedPlaylist = null;
          // Retrieve the string-array resource ids
          final String newPlaylistId = playlistToExpand.id;
          // Each ID defaults to 0 when absent, and getStringArray(0) throws
          // Resources.NotFoundException, so all four IDs must be supplied.
          final int inputStringsResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titleIds = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descIds = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypeIds = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          // Also look for the save parameters
          final String filenameToSaveAs = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename passes this test, and savePlaylist() then ends in ERROR_SAVING.
          if ( (!"".equals(filenameToSaveAs))
              && (intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ){
            saveAfterExpanding = true;
          }

          // Checked only once before starting. A cancel that arrives during expand() is picked up
          // by isCancelled() below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else {
            final Resources res = getResources();
            if (res != null) {
              // A new expander is created per request, so a CANCEL reaches the one currently
              // working.
              playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
              if (playlistExpander != null) {
                // Read the localised string-arrays we'll need
                final String[] files = res.getStringArray(inputStringsResId);
                final String[] titles = res.getStringArray(titleIds);
                final String[] descriptions = res.getStringArray(descIds);
                final String[] trackTypes = res.getStringArray(trackTypeIds);
                // Copy over the range details from the playlist to the object actually doing the work
                playlistExpander.title = playlistToExpand.title;
                playlistExpander.author = playlistToExpand.author;
                playlistExpander.description = playlistToExpand.description;
                playlistExpander.category = playlistToExpand.category;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation takes precedence over any result expand() returned.
          if ( (playlistExpander != null && playlistExpander.isCancelled())) {
            // The expander was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, newPlaylistId);
          } else  if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              // Publish the expanded playlist and tell listeners about it
              final Intent resyncIntent = new Intent();
              resyncIntent.setAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              resyncIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers read the expanded playlist.
              currentPlaylist = expandedPlaylist;
              resyncIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(resyncIntent);
            }
            // The save comes after the EXPANDED broadcast, so listeners see PLAYLIST_EXPANDED and
            // then a save broadcast or an error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filenameToSaveAs);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, newPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
      } else if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.CANCEL".equals(action)) {
        // Already handled in onStartCommand for immediate effect.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Try to cancel any pending task as soon as we can
    if ( (intent != null) && ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.CANCEL".equals(intent.getAction())) ) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf(); // We've cancelled everything so don't wait for the service to finish the current command
    }
    // The CANCEL Intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
