/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast with the default category. Progress is tracked as a PlaylistStatus kept
 * both in a field and in private SharedPreferences, so other components can read it through the
 * static helpers. A load reads a file with Playlist.PlaylistLoader, treats it as stale when its
 * timestamp is too old, and on success stores it in the static currentPlaylist. An expand builds a
 * new playlist from currentPlaylist and four string-array resources with
 * Playlist.PlaylistExpander, replaces currentPlaylist, and can then save it. Cancel intents are
 * acted on at once in onStartCommand, on the main thread, rather than waiting in the queue.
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

public class Audio291156_PlaylistManager
          extends IntentService {

  /**
   * Broadcast actions sent by this service. The error broadcast carries EXTRA_STATUS, plus
   * EXTRA_FILENAME or EXTRA_PLAYLIST_ID when those are known.
   */
  public final static String BROADCAST_ERROR =
      "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.broadcast.ERROR";

  public final static String BROADCAST_PLAYLIST_EXPANDED =
      "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  public final static String BROADCAST_PLAYLIST_LOADED =
      "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
  public final static String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public final static String BROADCAST_PLAYLIST_SAVED =
      "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Intent actions handled by onHandleIntent. ACTION_CANCEL is handled only in onStartCommand.
   */
  public final static String 
      ACTION_CANCEL =
            "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.action.CANCEL";

  public final static String 
      ACTION_EXPAND =
            "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.action.EXPAND";
  
  public final static String 
      ACTION_LOAD =
            "com.melnedex.pbdsmguiyw."  
        +   "Audio291156.PlaylistManager.action.LOAD";
  
  public final static String 
      ACTION_SAVE =
            "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager.action.SAVE";
  
  /**
   * The four resource-id extras name string-array resources read only by the expand action. Each
   * defaults to 0 when the extra is absent.
   */
  public final static String 
      EXTRA_DESCRIPTIONS_RES_ID =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  public final static String 
      EXTRA_FILENAME =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.FILENAME";
  
  public final static String 
      EXTRA_FILES_RES_ID =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.FILES_RES_ID";

  public final static String 
      EXTRA_PLAYLIST_ID =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.PLAYLIST_ID";
  
  public final static String 
      EXTRA_SAVE_AFTER_EXPANDING =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Read by the load action as a long number of milliseconds, with a default of 86400000, which is
   * 24 hours. A value of zero or less turns off the staleness check.
   */
  public final static String 
      EXTRA_SECONDS_TO_STALE =
            "com.melnedex.pbdsmguiyw."
        +   "PlaylistManager.extra.MAX_AGE_MILLISECS";

  public final static String 
      EXTRA_STATUS =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.STATUS";
  
  public final static String 
      EXTRA_TITLES_RES_ID =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.TITLES_RES_ID";

  public final static String 
      EXTRA_TRACK_TYPES_RES_ID =
            "com.melnedex.pbdsmguiyw."  
        +   "PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * setStatus stores the enum name under this key in the PREFS_NAME preferences, and getStatus
   * reads it back from there.
   */
  public final static String 
      PREF_STATUS_KEY =
            "STATUS";
  
  public final static String 
      PREFS_NAME =
            "com.melnedex.pbdsmguiyw."  
        + "Audio291156.PlaylistManager";

  /**
   * Static, so it is shared across service instances and readable through getCurrentPlaylist. A
   * successful load or expand replaces it. Expand and save both use it as their source.
   */
  private static Playlist 
      currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
   * sets these fields on the worker thread. Each field holds the most recently created worker.
   */
  private volatile Playlist.PlaylistLoader 
      loader;
  
  private volatile Playlist.PlaylistExpander 
      expander;
  
  /**
   * Set only by a cancel intent. Nothing here clears it, so it lasts for the life of this service
   * instance.
   */
  private volatile boolean 
      cancelled;
  
  /**
   * In-memory copy of the last status passed to setStatus. It fills EXTRA_STATUS in broadcasts and
   * is checked by onDestroy.
   */
  private volatile PlaylistStatus 
      status =
          PlaylistStatus.UNKNOWN;
    
  public Audio291156_PlaylistManager() {
    super("Audio291156_PlaylistManager");
  }
   
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
   * unreadable. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING to match. On cancel or failure
   * the status is left as the caller set it.
   */
  private Playlist loadPlaylist(final String PLAYLIST_FILENAME,
                                final long   MAX_AGE_MILLISECS) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
        
    try {
      // The time is taken before reading, so the age compares the file's timestamp with the moment
      // the request started.
      final long NOW = System.currentTimeMillis();
      loader.load(this, PLAYLIST_FILENAME);
      
      if (loader.isCancelled() || loader.hasFailed()) {
        //playlist remains null
      } else {
        final long PLAYLIST_AGE_MILLISECS = NOW
                                              - loader.timestamp;
        
        // Example: with the default 86400000 and a timestamp 90000000 ms before NOW, the age
        // exceeds the limit, so the status becomes STALE and null is returned. A negative age,
        // meaning a timestamp in the future, is stale too.
        if ((MAX_AGE_MILLISECS > 0)
            && (   (PLAYLIST_AGE_MILLISECS < 0)
                || (PLAYLIST_AGE_MILLISECS
                      > MAX_AGE_MILLISECS))) {
          setStatus(PlaylistStatus.STALE);
          
        } else {
          playlist =
              loader.toPlaylist(this);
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
   * Returns UNKNOWN when no status has been stored yet. valueOf needs the exact enum name, which
   * setStatus writes with name().
   */
  static PlaylistStatus getStatus(final ContextWrapper CONTEXT) {
    PlaylistStatus status =
        PlaylistStatus.UNKNOWN;
    
    final SharedPreferences SETTINGS = 
        CONTEXT.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE); 
    
    if ((SETTINGS != null)
        && (SETTINGS.contains(PREF_STATUS_KEY))) {
      status =
          PlaylistStatus.valueOf(SETTINGS.getString(
                                     PREF_STATUS_KEY,
                                     PlaylistStatus.UNKNOWN.name()));
    }    
    
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
    return;
  }
  
  /**
   * Reports success with SAVED and BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty
   * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
   * the filename.
   */
  private void savePlaylist(final Playlist PLAYLIST,
                            final String   FILENAME) {
    if (   (PLAYLIST != null)
        && (FILENAME != null)
        && (!"".equals(FILENAME))) {
      
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader with a saving loader matters for onDestroy. It skips cancelling the
      // loader while the status is SAVING, so a save in progress is not interrupted.
      loader = new Playlist.PlaylistLoader(PLAYLIST);
      if (loader == null) {
        return;
      }
      
      try {
        loader.save(this, FILENAME);
        setStatus(PlaylistStatus.SAVED);
        
        final Intent INTENT = new Intent();
        INTENT.setAction(
            BROADCAST_PLAYLIST_SAVED);
        INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        INTENT.putExtra(
            EXTRA_FILENAME,
            FILENAME);
        Audio291156_PlaylistManager.this.sendBroadcast(INTENT);
        return;
        
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    
    //If we reach this point then something went wrong
    setStatus(PlaylistStatus.ERROR_SAVING);
    
    broadcastError(
        FILENAME,
        null);
    
    return;
  }
  
  /**
   * commit writes synchronously on the worker thread. A getStatus call made after this returns
   * therefore sees the new value.
   */
  private void setStatus(final PlaylistStatus STATUS) {
    status = STATUS;
    
    final SharedPreferences SETTINGS = 
        getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE); 
    
    if (SETTINGS != null) {
      final SharedPreferences.Editor SETTINGS_EDITOR =
           SETTINGS.edit();
      if (SETTINGS_EDITOR != null) {
        SETTINGS_EDITOR.putString(
            PREF_STATUS_KEY,
            STATUS.name());
        SETTINGS_EDITOR.commit();
      }
    }
    
    return;
  }
  
  /**
   * Reads the status field rather than taking a parameter, so every caller calls setStatus first.
   */
  private void broadcastError(final String FILENAME,
                              final String PLAYLIST_ID) {
    final Intent INTENT = new Intent();
    INTENT.setAction(BROADCAST_ERROR);
    INTENT.addCategory(Intent.CATEGORY_DEFAULT);
    INTENT.putExtra(EXTRA_STATUS,
                    status.name());
    if (FILENAME != null) {
      INTENT.putExtra(EXTRA_FILENAME,
                      FILENAME);
    }
    if (PLAYLIST_ID != null) {
      INTENT.putExtra(EXTRA_PLAYLIST_ID,
					  PLAYLIST_ID);
    }
    Audio291156_PlaylistManager.this.sendBroadcast(INTENT);
    
    return;
  }
  
  static boolean isExpanding(final ContextWrapper CONTEXT) {
    return (getStatus(CONTEXT)
              == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(final ContextWrapper CONTEXT) {
    final PlaylistStatus STATUS =
        getStatus(CONTEXT);
    return   ((STATUS == PlaylistStatus.LOADING)
               || (STATUS == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSaving(final ContextWrapper CONTEXT) {
    final PlaylistStatus STATUS =
        getStatus(CONTEXT);
    return   ((STATUS == PlaylistStatus.SAVING)
               || (STATUS == PlaylistStatus.EXPANDING));
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    return;
  }
  
  /**
   * A loader that is still running or pending is marked cancelled unless a save is under way. An
   * active expander is cancelled the same way.
   */
  @Override
  public void onDestroy() {
    
    if ((status != PlaylistStatus.SAVING)
        && (loader != null)
        && (loader.isRunning()
              || loader.isPending())) {
      loader.state =
          Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if (   (expander != null)
        && (   expander.isRunning()
            || expander.isPending())) {
      expander.cancel();
    }
    
    super.onDestroy();
    
    return;
  }
  
  @Override
  protected void onHandleIntent(final Intent INTENT) {
        
    if (INTENT != null) {

      final String ACTION = INTENT.getAction();
      
      if (ACTION_LOAD.equals(ACTION)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String FILENAME = 
            INTENT.getStringExtra(EXTRA_FILENAME);
        
        // The key is EXTRA_SECONDS_TO_STALE, but the value is used as milliseconds by
        // loadPlaylist.
        long maxAgeMillisecs = INTENT.getLongExtra(
                                   EXTRA_SECONDS_TO_STALE,
                                   86400000);

        if ((FILENAME != null)
            && (!"".equals(FILENAME))) {
          
          final Playlist PLAYLIST =
              loadPlaylist(FILENAME,
                           maxAgeMillisecs);
          
          // The expander test can match an expander left over from an earlier expand in this
          // instance, which also makes this load report CANCELLED_LOADING.
          if (cancelled
              || ((loader != null) && loader.isCancelled())
              || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(FILENAME,
                           null);
            
          } else if (PLAYLIST != null) {
            if (PLAYLIST != null) {
              
              final Intent INTENT_BROADCAST = new Intent();
              INTENT_BROADCAST.setAction(
                  BROADCAST_PLAYLIST_LOADED);
              INTENT_BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers calling
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = PLAYLIST;
              INTENT_BROADCAST.putExtra(
                  EXTRA_FILENAME,
                  FILENAME);
              Audio291156_PlaylistManager.this.sendBroadcast(INTENT_BROADCAST);
            }
          
          } else {
            
            //Intent contains status and filename
            final Intent INTENT_BROADCAST = new Intent();
            // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. It
            // stays LOADING when the loader failed without throwing.
            INTENT_BROADCAST.setAction(
                BROADCAST_PLAYLIST_NOT_LOADED);
            INTENT_BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
            INTENT_BROADCAST.putExtra(EXTRA_STATUS,
                                      status.name());
            INTENT_BROADCAST.putExtra(EXTRA_FILENAME,
                                      FILENAME);
            Audio291156_PlaylistManager.this.sendBroadcast(INTENT_BROADCAST);
          }
            
        } else {
          // Reached when the filename extra is missing or empty; nothing is read.
          setStatus(PlaylistStatus.ERROR_LOADING);
          
          broadcastError(
              FILENAME,
              null);
        }
        
      } else if (ACTION_EXPAND.equals(ACTION)) {
        // EXPANDING is stored first, so isLoading, isSaving and isExpanding all return true while
        // this runs.
        setStatus(PlaylistStatus.EXPANDING);
        
        final Playlist PARENT_PLAYLIST =
            currentPlaylist;
        
        if (PARENT_PLAYLIST != null) {
          String expandedPlaylistId =
              PARENT_PLAYLIST.id;
          
          int filesResId =
              INTENT.getIntExtra(
                  EXTRA_FILES_RES_ID,
                  0);
          
          int titlesResId =
              INTENT.getIntExtra(
                  EXTRA_TITLES_RES_ID,
                  0);
          
          int descriptionsResId =
              INTENT.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID,
                  0);
          
          int trackTypesResId =
              INTENT.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID,
                  0);
          
          String filename =
              INTENT.getStringExtra(
                  EXTRA_FILENAME);
          
          // Needs the extra set to true and a filename that is not the empty string. A null
          // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding =
              !"".equals(filename)
              && INTENT.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING,
                  false);
          
          Playlist newPlaylist = null;
          
          // A cancel received before this point stops the expand before any resources are read.
          // The error broadcast carries the parent's id.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
                null,
                PARENT_PLAYLIST.id);
            return;
          
          } else if (PARENT_PLAYLIST == null) {
            newPlaylist =
                null;
            
          } else {
            final Resources RESOURCES =
                Audio291156_PlaylistManager.this.getResources();

            if (RESOURCES == null) {
              newPlaylist =
                  null;
              
            } else {
              expander =
                  new Playlist.PlaylistExpander(
                      PARENT_PLAYLIST.id,
                      PARENT_PLAYLIST.name);
              if (expander == null) {
                newPlaylist =
                    null;
                
              } else {
                // The four arrays are passed to expand in a fixed order: files, titles,
                // descriptions, track types.
                final String[] FILES =
                    RESOURCES.getStringArray(filesResId),
                  TITLES =
                    RESOURCES.getStringArray(titlesResId),
                  DESCRIPTIONS =
                    RESOURCES.getStringArray(descriptionsResId),
                  TRACK_TYPES =
                    RESOURCES.getStringArray(trackTypesResId);

                // The author, title, description and category are copied from the parent, so the
                // expanded playlist keeps the parent's metadata.
                expander.author = PARENT_PLAYLIST.author;
                expander.title = PARENT_PLAYLIST.title;
                expander.description = PARENT_PLAYLIST.description;
                expander.category = PARENT_PLAYLIST.category;

                newPlaylist = expander.expand(
                      FILES,
                      TITLES,
                      DESCRIPTIONS,
                      TRACK_TYPES).build();
              }
            }
          }
          
          // A cancel seen by the expander takes precedence over a built playlist. In that case
          // currentPlaylist is not replaced.
          if (   (expander != null)
              && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(
                null,
                expandedPlaylistId);

          } else if (newPlaylist != null) {          
            setStatus(PlaylistStatus.EXPANDED);
            
            if (newPlaylist != null) {
              
              final Intent INTENT_BROADCAST = new Intent();
              INTENT_BROADCAST.setAction(
                  BROADCAST_PLAYLIST_EXPANDED);
              INTENT_BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers can fetch the
              // expanded playlist by calling getCurrentPlaylist.
              currentPlaylist = newPlaylist;
              INTENT_BROADCAST.putExtra(
                  EXTRA_PLAYLIST_ID,
                  newPlaylist.id);
              Audio291156_PlaylistManager.this.sendBroadcast(INTENT_BROADCAST);
            }
            
            // The save runs after the EXPANDED broadcast. The status then moves to SAVING and ends
            // as SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(
                  newPlaylist,
                  filename);
            }
            
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            broadcastError(
                null,
                expandedPlaylistId);
          }
          
        } else {
          // No playlist has been loaded or expanded yet, so the error broadcast carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          broadcastError(
              null,
              null);
        }
        
      } else if (ACTION_SAVE.equals(ACTION)) {
        // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
                     INTENT.getStringExtra(EXTRA_FILENAME));
        
      } else if (ACTION_CANCEL.equals(ACTION)) {
        
        //Cancellation is handled in onStartCommand
      }
    }
    
    return;
  }
    
  /**
   * Runs on the main thread while the worker may be mid-operation, so cancel takes effect without
   * waiting in the queue. stopSelf then ends the service, which calls onDestroy. The cancel intent
   * is still passed to super, which queues it, and onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(final Intent INTENT,
                            final int    FLAGS,
                            final int    START_ID) {
    if (INTENT != null) {
      
      if (ACTION_CANCEL.equals(INTENT.getAction())) {
        cancelled = true;
        
        if (loader != null) {
            loader.state =
                Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null) {
          expander.cancel();
        }
        
        stopSelf();
      }
    }
    
    return super.onStartCommand(INTENT, FLAGS, START_ID);
  }
}
