/*
 * Runs a screen that lists one audio playlist and drives a player service through a control bar:
 * play, pause, previous, next, shuffle, repeat, a seek bar, elapsed and total times, and a title.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio291129_PlaylistManager, which runs as a service and replies with broadcasts; each reply
 * swaps in the new list, hands it to the player through syncServicePlaylist and re-points the
 * adapter. The activity binds to AudioService in onStart and unbinds in onStop, and registers its
 * three receivers for that same span. Player broadcasts change the controls only while the service
 * holds the same playlist as this screen. Per-track menu actions set ringtones after a
 * write-settings step and a storage permission step, share text, manage cache entries, or open a
 * track-info dialog that background tasks fill in. Shuffle and repeat modes are stored in one
 * shared preferences file and read again whenever they are needed.
 */
package com.melnedex.pbdsmguiyw;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and the adapter's listener for row
 * taps and context menus, so both row taps and menu building come back into methods of this class.
 */
public class Audio291129 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
   /**
    * Used as the id of every PlaylistExpander built here, both the resource-built list in onCreate
    * and the placeholder in expandPlaylist, so either path produces lists with the same id.
    */
   private static final String PLAYLIST_KEY = "Audio291129/playlist_773949_703316_291129";
   /**
    * Sent to the playlist manager with load, expand and save requests, so all three act on the
    * same stored playlist file.
    */
   private static final String PLAYLIST_FILENAME = "Audio291129_playlist.json";
   /**
    * Passed to the cache service's requestPlay as soon as the cache binder connects.
    */
   private static final String CACHE_FILENAME = "Audio291129_cache.dat";

   /**
    * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog; 3 is the
    * spinner shown while info is fetched and 2 is the finished info view.
    */
   private static final int DIALOG_TRACK_INFO_COMPLETE = 2;
   private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

   /**
    * Request code for the system write-settings screen, checked in onActivityResult; 50 cannot
    * collide with the ringtone codes 1 to 3, which serve as runtime-permission request codes.
    */
   private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

   // Permission request codes; they match the context menu group ids below
   private static final int RINGTONE_PICKER_TYPE_RINGTONE = 1;
   private static final int RINGTONE_PICKER_TYPE_NOTIFICATION = 2;
   private static final int RINGTONE_PICKER_TYPE_ALARM = 3;

   /**
    * Group ids for track context-menu entries. Each entry's item id is the playlist position of
    * its row, so onContextItemSelected chooses the action by group and the row by item id.
    */
   private static final class ContextMenuGroup
   {
      static final int RINGTONE = 1;
      static final int NOTIFICATION = 2;
      static final int ALARM = 3;
      static final int SHARE = 4;
      static final int TRACK_INFO = 6;
      static final int TRACK_CACHE_DOWNLOAD_PLAY = 11;
      static final int TRACK_CACHE_DOWNLOAD_ONLY = 12;
      static final int TRACK_CACHE_CANCEL = 13;
      static final int TRACK_PLAY = 14;
      static final int TRACK_RESUME = 15;
      static final int TRACK_PAUSE = 16;
      static final int TRACK_STOP = 17;
      static final int TRACK_CACHE_RESET = 18;
      static final int TRACK_CACHE_DELETE = 19;
   }

   /**
    * Lower-cases a fixed word, so it returns "audio"; getEventName appends "_event" to that and
    * gives "audio_event".
    */
   private static String getEventCategory()
   {
      return "Audio".toLowerCase();
   }

   private static String getEventName()
   {
      return getEventCategory() + "_event";
   }

   private static boolean sFirstLaunch = true;
   /**
    * Static, so one checker serves every instance of this screen; isParentReachable asks it about
    * the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio291129_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Supplies the resource array of class names that the base activity treats as possible parent
    * screens.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * The list shown in the RecyclerView. It can be replaced by a list from the playlist manager or
    * by the service's own object in onServiceConnected, and after each replacement the adapter and
    * the service must be pointed at the new object.
    */
   private Playlist playlist;

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * -1 marks "not set"; onCreate fills it from ResourceHelper.getAppNameResId, and the share
    * paths pass it to ResourceHelper.getAppName to get the fallback name.
    */
   int accentColor = -1;
   private int toolbarColor;
   /**
    * Remember which ringtone kind (1 to 3) and which row a permission flow was started for, so the
    * dialog, settings and permission callbacks can finish it; -1 in both means nothing is pending.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private boolean retainingConfig;
   private Toast toast = null;
   /**
    * Colour filters for the control icons and texts; applyToolbarTint recomputes both, and the
    * shuffle and repeat icons use the active one for "on" and the inactive one for "off".
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;
   /**
    * serviceBound is true from onServiceConnected until onStop unbinds or the service disconnects;
    * bindRequested keeps onStart from calling bindService again while a bind is still waiting for
    * its callback. onStop clears both.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Switches for the track context-menu entries; each is checked both when the menu is built and
    * when an entry is chosen.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
    */
   private boolean shareActionEnabled = true;
   /**
    * When true, the next adapter setup or service connection starts track 0 and then clears the
    * flag; onCreate sets it to false.
    */
   private boolean pendingScrollReset;
   /**
    * Phase of the elapsed-time blink: the next blink run shows the time when true and hides it
    * when false.
    */
   private boolean blinkVisible = false;
   /**
    * Built by the activity's constructor on the main thread, so runnables posted from background
    * listeners run their UI work there.
    */
   private final Handler handler = new Handler();
   /**
    * Filled in onCreate from the default display when one is available.
    */
   private int displayRotation = -1;

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Set true by the cache binder's connect callback and false by its disconnect callback.
    */
   private boolean cacheConnected;
   /**
    * True when the track types allow expansion; then the playlist goes through the manager service
    * rather than being built in place. Saved across recreation.
    */
   private boolean playlistExpandable;
   private CacheSession cacheItemLoader;

   private SeekBar seekBar;
   /**
    * True when a refresh spin was asked for before the refresh menu item existed;
    * onCreateOptionsMenu replays it. Saved across recreation.
    */
   private boolean progressAnimating;
   /**
    * Decides whether the refresh entry is kept in the options menu; it follows playlistExpandable.
    */
   private boolean refreshActionNeeded;
   /**
    * The refresh entry kept by onCreateOptionsMenu, or null when it was removed or the menu is not
    * built yet.
    */
   private MenuItem refreshMenuItem;
   
   /**
    * Receives the playlist manager's replies. A loaded or expanded list replaces this screen's
    * list and, when the service was following the old list, replaces the service's list too; a
    * "not loaded" reply triggers a fresh expand.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      public PlaylistManagerReceiver()
      {
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before this.playlist is replaced: true when the service has no list or holds
            // the same list as the old one here, so the service follows this screen and should
            // take the new list. With no service it stays false, so the audioService calls guarded
            // by it never run without a service.
            boolean effectiveChange = false;

            if (audioService != null)
            {
               Playlist current = audioService.getPlaylist();
               
               if ((current == null) || (current.isSamePlaylist(Audio291129.this.playlist)))
               {
                  effectiveChange = true;
               }
            }

            // Read before the swap so the persisted user choice wins over whatever modes the
            // loaded list carried.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            Playlist playlist = Audio291129_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
            {
               Audio291129.this.playlist = playlist;
               Audio291129.this.playlist.repeatMode = repeatMode;
               Audio291129.this.playlist.shuffleMode = shuffleMode;

               // Runs before the adapter is rebuilt so the service can keep its playing track and
               // copy its playback state onto the new list.
               syncServicePlaylist(Audio291129.this.playlist);

               setupRecyclerAdapter();
               
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());

               // Writes the freshly loaded list back through the manager, which keeps the stored
               // copy up to date with the modes applied above.
               savePlaylist();
               
               // Hands the list over again with startIndex 0 after syncServicePlaylist already did
               // so; audioService is non-null here because effectiveChange can only be true with a
               // service.
               if (effectiveChange)
               {
                  audioService.setPlaylist(Audio291129.this.playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();
               
               // If the service is already paused on this list, restart the elapsed-time blink,
               // since no new Paused broadcast will arrive for a state that already holds.
               if ((audioService != null) && isPlaylistActive())
               {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
               }
            }
         }
         else if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable stored copy, so rebuild from resources; expandPlaylist also starts the
            // refresh spin.
            expandPlaylist();
         }
         else if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same swap as PLAYLIST_LOADED but without saving here, because the expand request
            // already asked the manager to save after expanding.
            boolean effectiveChange = false;

            if (audioService == null)
            {
               effectiveChange = false;
            }
            else
            {
               Playlist current = audioService.getPlaylist();
               
               if ((current == null) || (current.isSamePlaylist(Audio291129.this.playlist)))
               {
                  effectiveChange = true;
               }
            }

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            Playlist playlist = Audio291129_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
            {
               Audio291129.this.playlist = playlist;
               Audio291129.this.playlist.repeatMode = repeatMode;
               Audio291129.this.playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(Audio291129.this.playlist);

               setupRecyclerAdapter();

               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());
               
               if (effectiveChange)
               {
                  audioService.setPlaylist(Audio291129.this.playlist);
                  audioService.startIndex = 0;
               }
            }
            
            // Stops the spin even when the manager had no list to give, so the refresh indicator
            // cannot keep spinning after an expand.
            stopRefreshSpin();
         }
         else if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra must be the name of a PlaylistStatus constant, because valueOf
            // throws for any other string; a missing extra is ignored.
            String statusStr = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
            if (statusStr != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status)
               {
                  // Only a failed expand needs handling here: it ends the refresh spin that
                  // expandPlaylist started. Other statuses leave the screen as it is.
                  case ERROR_EXPANDING:
                  {
                     stopRefreshSpin();
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      public SetRingtoneReceiver()
      {
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Updates the controls from player broadcasts, but only while the service plays this screen's
    * list, so playback started from another screen does not move this seek bar or title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      public AudioServiceReceiver()
      {
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlaylistActive())
         {
            if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action))
            {
               String stateStr = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");

               int ptype = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

               // A broadcast without a STATE extra that names a PlaybackState constant is
               // ignored. The PLAYER_TYPE extra is read but not used.
               AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateStr);
               if (state == null)
               {
                  return;
               }

               switch (state)
               {
                  // Playing refreshes the bar, which also restarts the once-a-second poll, shows
                  // pause, and ends any blink with the time left visible.
                  case Playing:
                  {
                     updateSeekBar();
                     updatePlayPauseButtons(true);

                     if ((blinkTimer != null) && (currentTimeView != null))
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     break;
                  }
                  // A new track is being prepared: the title comes from the service, and the bar
                  // and elapsed time go back to zero until the first position update.
                  case Preparing:
                  {
                     if (audioService != null)
                     {
                        setTrackTitle(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     if ((blinkTimer != null) && (currentTimeView != null))
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     break;
                  }
                  // Pause keeps the play button visible and makes the elapsed time blink.
                  case Paused:
                  {
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }

                     break;
                  }
                  // onStop sets seekBar to null, so it is looked up again here before it is reset.
                  case Stopped:
                  {
                     if (seekBar == null)
                     {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");

                     updatePlayPauseButtons(false);

                     if ((blinkTimer != null) && (currentTimeView != null))
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // The title is cleared on stop unless it already shows the no-track
                     // placeholder, which therefore survives the stop; a null statusText also
                     // leaves the title alone.
                     if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                     {
                        setTrackTitle("");
                     }

                     break;
                  }
                  default:
                  {
                     break;
                  }
               }

               // Rows are redrawn after every state change, so per-row play state follows the
               // service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action))
            {
               // One extra value drives both the bar and, after formatting, the elapsed-time text;
               // a missing extra counts as 0.
               if (seekBar != null)
               {
                  int seekPos = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               // A missing or empty text becomes the no-track placeholder. A non-empty text
               // arriving while the service is stopped becomes "" unless the title shows the
               // placeholder; for example, "Song" after a stop clears the title.
               String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
               
               if ((text == null) || (text.length() == 0))
               {
                  text = getString(R.string.no_track);
               }
               else if (audioService != null)
               {
                  AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                  if (playbackState == AudioService.PlaybackState.Stopped)
                  {
                     if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                     {
                        text = "";
                     }
                  }
               }
               
               setTrackTitle(text);
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action))
            {
               // The service's error message replaces the title; an error without a message leaves
               // the title unchanged.
               String msg = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
               if (msg != null)
               {
                  setTrackTitle(msg);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      public AudioCacheServiceReceiver()
      {
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Compares cache records with the playlist off the main thread and returns whether any record
    * changed, so onPostExecute only redraws the list when needed. All reads go through the
    * activity field, which must point at this screen before execute.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio291129 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Object result)
      {
         // The cast matches doInBackground's boxed result; a cancelled task returns before
         // touching the views.
         Boolean modifiedResult = (Boolean) result;

         if (isCancelled())
         {
            return;
         }

         if (modifiedResult)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected Object doInBackground(Object[] args)
      {
         boolean modifiedResult = false;

         if (activity.playlist == null)
         {
         }
         else if (activity.cacheService == null)
         {
         }
         else
         {
            // With the first flag false the file check below is skipped and fileExists stays
            // false, so each record marked downloaded is set to not downloaded. The second flag
            // lets queued items start downloading.
            boolean deleteUnused = CachePreferences.isCacheEnabled();
            boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               Playlist serviceList = activity.audioService.getPlaylist();
               boolean samePlaylist = activity.playlist.isSamePlaylist(serviceList);

               // Default for comparisons when the service plays a different list, so thisTrack is
               // decided against an empty item instead of another list's track.
               AudioItem current = AudioItem.empty();

               if (samePlaylist)
               {
                  current = activity.audioService.getCurrentItem();
               }

               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount; i++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem track = activity.playlist.getItem(i);
                  if (track == null)
                  {
                     continue;
                  }

                  String itemFileName = track.uri;
                  boolean thisTrack = track.isSameAs(current);

                  // Each playlist item with a cache record gets three checks: a downloaded flag
                  // without a file on disk is cleared, a queued item starts downloading, and a
                  // PLAYING or STREAMING mark on a track that is not current is reset to STOPPED.
                  if (activity.cacheService.hasItem(itemFileName))
                  {
                     CacheItem citem = activity.cacheService.getItem(itemFileName);
                     if (citem.downloaded)
                     {
                        boolean fileExists = false;

                        if (deleteUnused)
                        {
                           if ((activity.cacheService == null) || (itemFileName == null) ||
                              (itemFileName.length() <= 0))
                           {
                              fileExists = false;
                           }
                           else
                           {
                              String path = activity.cacheService.getItemPath(itemFileName);
                              fileExists = new File(path).exists();
                           }
                        }

                        if (fileExists == false)
                        {
                           activity.cacheService.setItemDownloaded(itemFileName, false);
                           modifiedResult = true;
                        }
                     }

                     CacheItem.CacheState cacheState = citem.state;
                     if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED))
                     {
                        // Only cacheable, non-live items are downloaded; the two false arguments
                        // match the "download only" menu action, which also passes two false
                        // values.
                        if (track.isCacheable() && (!track.type.isLiveStream()))
                        {
                           activity.cacheService.download(track.uri, false, false);
                        }
                     }
                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                     {
                        boolean active = false;

                        if (samePlaylist && thisTrack)
                        {
                           active = true;
                        }

                        if (active == false)
                        {
                           activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheState.STOPPED);
                           modifiedResult = true;
                        }
                     }
                  }

                  // The current track's status is written from the service even when the item had
                  // no cache record: streaming gives STREAMING, other playback PLAYING, a pause
                  // PAUSED, and a stopped service writes nothing.
                  if (samePlaylist && thisTrack)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheState.STREAMING);
                           modifiedResult = true;
                        }
                        else
                        {
                           activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheState.PLAYING);
                           modifiedResult = true;
                        }
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheState.PAUSED);
                        modifiedResult = true;
                     }
                  }
               }
            }
            else
            {
               // Without a player only the downloaded-file check runs, since no track can be
               // current.
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount; i++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem track = activity.playlist.getItem(i);
                  if (track == null)
                  {
                     continue;
                  }

                  String itemFileName = track.uri;

                  if (activity.cacheService.hasItem(itemFileName))
                  {
                     CacheItem citem = activity.cacheService.getItem(itemFileName);
                     if (citem.downloaded)
                     {
                        boolean fileExists = false;
                        if (deleteUnused)
                        {
                           if ((activity.cacheService == null) || (itemFileName == null) ||
                              (itemFileName.length() <= 0))
                           {
                              fileExists = false;
                           }
                           else
                           {
                              String path = activity.cacheService.getItemPath(itemFileName);
                              fileExists = new File(path).exists();
                           }
                        }

                        if (fileExists == false)
                        {
                           activity.cacheService.setItemDownloaded(itemFileName, false);
                           modifiedResult = true;
                        }
                     }
                  }
               }
            }
         }

         // Boxed so onPostExecute can unbox it after the cast.
         return new Boolean(modifiedResult);
      }
   }

   /**
    * Each run flips the elapsed-time view between visible and invisible, so two runs make one
    * blink; the Blinker's start and stop calls, driven by paused and playing broadcasts, decide
    * when it runs.
    */
   private Blinker blinkTimer = new Blinker(new Runnable()
   {
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = (blinkVisible ? false : true);
         }
      }
   });

   /**
    * Polls the service for the position and, while the service plays, schedules itself one second
    * later on the seek bar; once playback stops the chain ends. A position of -1 shows "0:00" as
    * the elapsed time.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if (audioService == null)
         {
         }
         else if (seekBar != null)
         {
            int position = audioService.getPosition();

            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Runs each time the player binder connects: it stores the service, syncs the controls, and
      // reconciles this screen's list with the service's list.
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;

         // The binder exposes the service through serviceRef, and the activity keeps only
         // the result of get().
         audioService = (AudioService) binder.serviceRef.get();

         serviceBound = true;

         updateSeekBar();

         // A service already paused when the screen binds gets the blink at once, as no Paused
         // broadcast will come for it.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (blinkTimer != null)
            {
               blinkTimer.start();
            }
         }

         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            // An empty or missing service list receives this screen's list without autoplay. If
            // the service already holds the same list, this screen takes the service's object so
            // indexes and playback state match what is playing, and the adapter is re-pointed at
            // it.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            
            // A pending start of track 0 waits for a bound service, because playTrackAt needs one.
            if (pendingScrollReset)
            {
               playTrackAt(0);
               pendingScrollReset = false;
            }
         }

         // Set after binding because the mode loaders can fall back to the service's modes.
         updateShuffleIcon(loadShuffleMode());
         updateRepeatIcon(loadRepeatMode());
      }

      // Only the flag is cleared; audioService keeps its last value.
      public final void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Stores the cache service and marks it connected, then hands it the cache file name through
      // requestPlay.
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;

         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheConnected = true;

         cacheService.requestPlay(CACHE_FILENAME);
      }

      public final void onServiceDisconnected(ComponentName name)
      {
         cacheConnected = false;
         // Drops the loader along with the connection.
         cacheItemLoader = null;
      }
   };

   // Hands the freshly loaded playlist to the player service, keeping the track that is already playing
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Nothing happens without a service or with a null list.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist current = audioService.getPlaylist();
         if (current != null)
         {
            Playlist.checkState();

            // Compares the service list with the field, not the argument; in the broadcast
            // receivers both already refer to the same new object. When they are equal only the
            // playback state is copied.
            if (!current.isEqualTo(playlist))
            {
               // A service playing some other list keeps it; the method returns without touching
               // the service.
               if (!current.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // The service list's index is reused as-is while the new list holds the playing item
               // at it. The item is looked up in the new list only when it does not. The lookup
               // goes by item first, then by url.
               int index = current.getCurrentIndex();
               if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // Example: the playing item sat at index 4 and the reloaded list moved it to 2; the
               // item at 4 differs, indexOf returns 2, and the new list's current index becomes 2.
               // If neither lookup finds it the index stays -1 and the current index is left
               // unset.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's playback state, so rows drawn from it show
            // what is really playing.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // Reached also when the service had no list, which then simply receives the new one.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Records the pending ringtone request, then asks the user to open the system write-settings
    * screen. OK opens it with request code 50 and onActivityResult resumes the flow; Cancel, any
    * other button or a dismissal drops the pending pair.
    */
   private void requestWriteSettingsPermission(int type, int index)
   {
      pendingRingtoneType = type;
      pendingTrackIndex = index;
      
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_NEGATIVE:
                  {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;

                     break;
                  }
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI makes the settings screen open on this app's own entry.
                     intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                     startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                     break;
                  }
                  default:
                  {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;

                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            public final void onCancel(DialogInterface dialog)
            {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * One listener serves both buttons; it tells them apart by the which value it receives.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Records type and row, then: without storage permission it requests it, first explaining
    * through a dialog when the system asks for a rationale, and uses the type (1 to 3) as the
    * request code so onRequestPermissionsResult knows which sound to set. With permission granted
    * it starts the setting at once and clears the pending pair.
    */
   private void setRingtoneOrRequest(int type, int trackIndex)
   {
      pendingRingtoneType = type;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           pendingRingtoneType = -1;
                           pendingTrackIndex = -1;
                           
                           break;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // pendingRingtoneType still holds the type stored at entry, so the
                           // request code equals the requested kind.
                           ActivityCompat.requestPermissions(Audio291129.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                           break;
                        }
                        default:
                        {
                           pendingRingtoneType = -1;
                           pendingTrackIndex = -1;
                           
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }
      }
      else
      {
         // Maps the picker type to the RingtoneManager type, for example 3 to TYPE_ALARM; a value
         // outside 1 to 3 starts nothing but still clears the pending pair.
         switch (type)
         {
            case RINGTONE_PICKER_TYPE_ALARM:
            {
               startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
            case RINGTONE_PICKER_TYPE_NOTIFICATION:
            {
               startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case RINGTONE_PICKER_TYPE_RINGTONE:
            {
               startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
         }
         
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the row gives
    * an item, that it is not a live stream, and that a ringtone is not being set on a device
    * without telephony; the first failed check shows a toast and nothing else happens. Otherwise
    * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
    * type.
    */
   private void startSetRingtone(int trackIndex, int type)
   {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         // getRingtoneTypeName throws for values other than the three RingtoneManager types; every
         // caller in this class passes one of those three.
         Toast.makeText(Audio291129.this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
      else
      {
         AudioItem item = null;
         if (playlist == null)
         {
            Toast.makeText(Audio291129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else
         {
            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            
            if (item == null)
            {
               Toast.makeText(Audio291129.this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream())
            {
               Toast.makeText(Audio291129.this, getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
            {
               Toast.makeText(Audio291129.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
               Intent intent = new Intent(Audio291129.this, SetRingtoneService.class);
               intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            }
         }
      }
   }

   @Override
   public void onTrackClick(int selection)
   {
      // A negative position such as RecyclerView.NO_POSITION is ignored.
      if (selection >= 0)
      {
         playTrackAt(selection);

         String eventName = getEventName();
         String eventDetail = getActivityTitleForAnalytics();
      }
   }

   /**
    * Each entry is added with the row position as its item id so the chosen entry can be traced
    * back to its track. An invalid row adds nothing; a null item gets a generic header and no
    * track-info entry.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int selection)
   {
      if ((playlist == null) || (playlist.isValidIndex(selection) == false))
      {
      }
      else
      {
         AudioItem item = playlist.getItem(selection);
         if (item == null)
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         else
         {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroup.TRACK_INFO, selection, 0, R.string.audio_context_menu_track_info);
         }

         // The ringtone entry needs telephony as well as its switch; notification, alarm and share
         // depend only on their switches.
         if (ringtoneMenuEnabled && hasTelephony())
         {
            menu.add(ContextMenuGroup.RINGTONE, selection, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled)
         {
            menu.add(ContextMenuGroup.NOTIFICATION, selection, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled)
         {
            menu.add(ContextMenuGroup.ALARM, selection, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled)
         {
            menu.add(ContextMenuGroup.SHARE, selection, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches on the entry's group and reads the row from its item id. Every group handled here
    * returns true even when its action found nothing to do; unknown groups and NO_POSITION ids go
    * to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean result;

      final int positionInRecyclerView = item.getItemId();
      if (positionInRecyclerView != RecyclerView.NO_POSITION)
      {
         switch (item.getGroupId())
         {
            case ContextMenuGroup.RINGTONE:
            {
               if (ringtoneMenuEnabled)
               {
                  // The write-settings check comes first; only with that right does the flow move
                  // on to the storage permission in setRingtoneOrRequest.
                  if (canWriteSettings())
                  {
                     setRingtoneOrRequest(RINGTONE_PICKER_TYPE_RINGTONE, positionInRecyclerView);
                  }
                  else
                  {
                     requestWriteSettingsPermission(RINGTONE_PICKER_TYPE_RINGTONE, positionInRecyclerView);
                  }
               }
               
               break;
            }
            case ContextMenuGroup.NOTIFICATION:
            {
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     setRingtoneOrRequest(RINGTONE_PICKER_TYPE_NOTIFICATION, positionInRecyclerView);
                  }
                  else
                  {
                     requestWriteSettingsPermission(RINGTONE_PICKER_TYPE_NOTIFICATION,
                        positionInRecyclerView);
                  }
               }
               
               break;
            }
            case ContextMenuGroup.ALARM:
            {
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     setRingtoneOrRequest(RINGTONE_PICKER_TYPE_ALARM, positionInRecyclerView);
                  }
                  else
                  {
                     requestWriteSettingsPermission(RINGTONE_PICKER_TYPE_ALARM, positionInRecyclerView);
                  }
               }
               
               break;
            }
            case ContextMenuGroup.SHARE:
            {
               if (shareMenuEnabled)
               {
                  Intent shareIntent = null;
                  
                  if (playlist == null)
                  {
                     Toast.makeText(Audio291129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     AudioItem track = playlist.getItem(positionInRecyclerView);
                     if (track == null)
                     {
                        Toast.makeText(Audio291129.this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                     else
                     {
                        // The share text is built from the chosen row, not from the track that is
                        // playing; the app-name text is the fallback when the description is
                        // empty.
                        String listeningTo = describeTrack(track);
                        StringBuilder shareText = new StringBuilder();

                        if (listeningTo.length() != 0)
                        {
                           shareText.append(listeningTo);
                        }

                        if (shareText.length() == 0)
                        {
                           String stationName = ResourceHelper.getAppName(Audio291129.this, accentColor);
                           shareText.append(getString(R.string.listening_to, stationName));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
                     }
                  }
                  
                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               
               break;
            }
            case ContextMenuGroup.TRACK_INFO:
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(positionInRecyclerView);
                  if (selectedItem != null)
                  {
                     if (selectedItem.type.isLiveStream())
                     {
                     }
                     else
                     {
                     }

                     // Parks the item and shows the spinner dialog; onPrepareDialog for that
                     // dialog reads the parked item and starts the matching info task.
                     pendingTrackInfoItem = selectedItem;

                     showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                  }
               }

               break;
            }
            // Downloads and plays the row's track. A bound cache service is called directly;
            // otherwise AudioCacheService is started with an intent carrying the URI and AUTOPLAY
            // true. Null, non-cacheable and live items are skipped.
            case ContextMenuGroup.TRACK_CACHE_DOWNLOAD_PLAY:
            {
               if (playlist != null)
               {
                  AudioItem itemToDownload = playlist.getItem(positionInRecyclerView);
                  if ((itemToDownload == null) || (itemToDownload.isCacheable() == false) ||
                     (itemToDownload.type.isLiveStream()))
                  {
                  }
                  else
                  {
                     String streamLocation = itemToDownload.uri;

                     if (cacheService != null)
                     {
                        cacheService.download(streamLocation, false, true);
                     }
                     else
                     {
                        Intent i = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", streamLocation);
                        i.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                        startService(i);
                     }

                     String eventName = getEventName();
                     String eventDetail = getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            // Same as download-and-play but with autoplay off in both the direct call and the
            // intent.
            case ContextMenuGroup.TRACK_CACHE_DOWNLOAD_ONLY:
            {
               if (playlist != null)
               {
                  AudioItem itemToDownload = playlist.getItem(positionInRecyclerView);
                  if ((itemToDownload == null) || (itemToDownload.isCacheable() == false)
                     || (itemToDownload.type.isLiveStream()))
                  {
                  }
                  else
                  {
                     String streamLocation = itemToDownload.uri;

                     if (cacheService != null)
                     {
                        cacheService.download(streamLocation, false, false);
                     }
                     else
                     {
                        Intent i = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", streamLocation);
                        i.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                        startService(i);
                     }
                  }
               }
               break;
            }
            // Needs a bound cache service, since there is no intent path for cancelling.
            case ContextMenuGroup.TRACK_CACHE_CANCEL:
            {
               if ((playlist == null) || (cacheService == null))
               {
               }
               else
               {
                  AudioItem itemToCancel = playlist.getItem(positionInRecyclerView);
                  if (itemToCancel != null)
                  {
                     cacheService.cancelDownload(itemToCancel.uri);
                  }
               }
               break;
            }
            case ContextMenuGroup.TRACK_PLAY:
            {
               playTrackAt(positionInRecyclerView);

               String eventName = getEventName();
               String eventDetail = getActivityTitleForAnalytics();
               break;
            }
            // Resuming goes through the same playTrackAt call as a fresh play, so the service is
            // handed the list and index again.
            case ContextMenuGroup.TRACK_RESUME:
            {
               playTrackAt(positionInRecyclerView);

               String eventName = getEventName();
               String eventDetail = getActivityTitleForAnalytics();
               break;
            }
            // Pauses only when the row is the current track of the list the service is playing;
            // pausing any other row does nothing.
            case ContextMenuGroup.TRACK_PAUSE:
            {
               if ((audioService != null) && (playlist != null))
               {
                  boolean isCurrent = isPlaylistActive() && (playlist.isCurrentIndex(positionInRecyclerView));

                  if (isCurrent)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                  }
               }
               break;
            }
            case ContextMenuGroup.TRACK_STOP:
            {
               if ((audioService != null) && (playlist != null))
               {
                  boolean isCurrent = isPlaylistActive() && (playlist.isCurrentIndex(positionInRecyclerView));
                  if (isCurrent)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                  }
               }
               break;
            }
            // For a row that is not current only the stored cache progress is reset to 0; for the
            // current track the service also seeks to 0. The rows are redrawn only when something
            // changed.
            case ContextMenuGroup.TRACK_CACHE_RESET:
            {
               if ((audioService != null) && (playlist != null))
               {
                  boolean isCurrent = isPlaylistActive() && (playlist.isCurrentIndex(positionInRecyclerView));

                  boolean modifiedResult = false;

                  if (isCurrent == false)
                  {
                     if (cacheService != null)
                     {
                        cacheService.setItemProgress(playlist.getUri(positionInRecyclerView), 0);

                        modifiedResult = true;
                     }
                  }
                  else
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (cacheService != null)
                     {
                        cacheService.setItemProgress(playlist.getUri(positionInRecyclerView), 0);
                     }

                     modifiedResult = true;
                  }

                  if (modifiedResult)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            // Deletes through the bound cache service or, when it is not bound, by starting it
            // with a DELETE intent for the row's URI.
            case ContextMenuGroup.TRACK_CACHE_DELETE:
            {
               if (playlist != null)
               {
                  AudioItem itemToDelete = playlist.getItem(positionInRecyclerView);
                  if (itemToDelete == null)
                  {
                  }
                  else
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(itemToDelete.uri);
                     }
                     else
                     {
                        Intent i = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", itemToDelete.uri);
                        startService(i);
                     }
                  }
               }
               break;
            }
            default:
            {
               return super.onContextItemSelected(item);
            }
         }

         result = true;
      }
      else
      {
         result = super.onContextItemSelected(item);
      }

      return result;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, so setupRecyclerAdapter
    * can scroll back to it; with a list it also stores the playback state name and the current
    * index. commit writes at once, before the activity can go away.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }
         
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
               prefsEditor.putInt("listIndex", listIndex);

               if (playlist != null)
               {
                  prefsEditor.putString("playerState", playlist.playbackState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Track-info dialog state. These fields are saved and restored with the instance state so the
    * dialog and a pending fetch survive recreation; the parked item is non-null only while a fetch
    * is wanted or running.
    */
   AudioItem pendingTrackInfoItem;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;
   
   /**
    * Called when an info task finishes. It drops the task and parked item, then posts to the
    * main-thread handler to remove the spinner, fill the info fields and show the finished dialog,
    * whose sections onPrepareDialog fills from those fields. Empty or null metadata leaves the
    * stream section blank, which hides it.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata streamInfo)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public final void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

               if ((streamInfo == null) || (streamInfo == StreamMetadata.empty()))
               {
                  trackInfoTitle = item.title;

                  trackInfoShoutcast = "";
               }
               else
               {
                  String newline = System.getProperty("line.separator");

                  if (streamInfo.getSongTitle().length() > 0)
                  {
                     // Example: item title "Radio" with song "Tune" gives "Radio", two line
                     // separators, then "Tune".
                     trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  
                  StringBuilder shoutcastBuilder = new StringBuilder();
                  
                  String onlineStatus;
                  // Any non-zero status counts as online.
                  if (streamInfo.status != 0)
                  {
                     onlineStatus = getString(R.string.metadata_status_online);
                  }
                  else
                  {
                     onlineStatus = getString(R.string.metadata_status_offline);
                  }
                  shoutcastBuilder.append(onlineStatus).append(newline);
                  shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                     streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newline);
                  shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
                     .append(newline);
                  shoutcastBuilder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
                     .append(newline);
                  shoutcastBuilder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                  
                  trackInfoShoutcast = shoutcastBuilder.toString();
               }

               // Cleared on every call, so the artist, album and year sections stay hidden for
               // info shown through this method.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO_COMPLETE);

               isHtmlChanged(item.uri);
            }
         });
      }
   }
   
   TrackInfoTask trackInfoTask;

   /**
    * Saved with the instance state; a live stream whose URI equals this value skips the metadata
    * fetch and gets empty info.
    */
   volatile String lastBadHtml;
   
   /**
    * A null source always counts as unchanged; any other source counts as changed unless it equals
    * lastBadHtml.
    */
   private boolean isHtmlChanged(String source)
   {
      return ((source != null) && (!source.equals(lastBadHtml)));
   }

   /**
    * Builds each managed dialog once per activity instance. Cancelling the spinner cancels the
    * running info task and clears the parked item. The finished info view is kept in trackInfoView
    * for onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo so a
    * later save records the dialog as closed.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         case DIALOG_GETTING_TRACK_INFO_PROGRESS:
         {
            ProgressDialog prog = new ProgressDialog(Audio291129.this);
            dialog = prog;
            prog.setMessage(getString(R.string.getting_track_info));
            prog.setIndeterminate(true);
            prog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                  }
               }
            });

            break;
         }
         case DIALOG_TRACK_INFO_COMPLETE:
         {
            View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            trackInfoView = view;

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(view)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int whichButton)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();

            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   private View trackInfoView;

   /**
    * Runs every time a managed dialog is shown, including when it is restored after recreation.
    * The info dialog is refilled from the saved fields; the spinner dialog starts the fetch for
    * the parked item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO_COMPLETE)
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // A null or empty title shows the "no title" text instead of a blank line.
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                  {
                     textView.setText(trackInfoTitle);
                  }
                  else
                  {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

               // Each section has a heading, a divider line and a text view that are shown or
               // hidden together; an empty or null value hides all three.
               if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (artistView != null)
                  {
                     artistView.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (artistView != null)
                  {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

               if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (albumView != null)
                  {
                     albumView.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (albumView != null)
                  {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

               if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (yearView != null)
                  {
                     yearView.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (yearView != null)
                  {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (shoutcastView != null)
                  {
                     shoutcastView.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastView != null)
                  {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

               if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (descriptionView != null)
                  {
                     descriptionView.setVisibility(View.GONE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (descriptionView != null)
                  {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);

                     // Restores the saved scroll offset after the new text has been laid out, by
                     // posting to the scroll view rather than scrolling right away.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        scrollView.post(new Runnable()
                        {
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS)
      {
         // Picks the task by item kind: a live stream fetches stream metadata unless its URI
         // matches lastBadHtml, an asset is read from the APK, and any other file is read from its
         // URI. Each task reports back through a listener that carries this activity and the item.
         final AudioItem current = pendingTrackInfoItem;
         if (current != null)
         {
            if (current.type.isLiveStream())
            {
               if (isHtmlChanged(current.uri))
               {
                  pendingTrackInfoItem = current;

                  MetadataTask.ResultListener urlInfoListener = new Audio291129MetadataListener(this, current);

                  MetadataTask streamTask = new MetadataTask(urlInfoListener);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[] { current.uri });
               }
               else
               {
                  showTrackInfo(current, StreamMetadata.empty());
               }
            }
            else
            {
               pendingTrackInfoItem = current;

               TrackInfoListener assetInfoListener = new Audio291129TrackInfoListener(this, current);

               if (current.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(assetInfoListener);
                  trackInfoTask = assetTask;

                  try
                  {
                     // Asset names get the playlist folder as a prefix: folder "audio" and uri
                     // "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri alone.
                     String name = current.uri;

                     String folder = (playlist != null) ? playlist.folder : null;
                     if ((folder != null) && (!"".equals(folder)))
                     {
                        name = folder + "/" + name;
                     }

                     assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();

                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     if (handler != null)
                     {
                        handler.post(new Audio291129ShowInfoRunnable(this, current));
                     }
                  }
               }
               else
               {
                  // A remote file that is not live is read with the file-info listener, so its
                  // tags are shown.
                  UrlInfoTask urlTask = new UrlInfoTask(assetInfoListener);
                  trackInfoTask = urlTask;
                  urlTask.execute(new String[] { current.uri });
               }
            }
         }
         else if (handler != null)
         {
            // Nothing is parked, for example after a cancel, so the progress dialog is removed at
            // once and a toast says that no track info could be had.
            handler.post(new Audio291129ErrorRunnable(this));
         }
      }
   }

   /**
    * Cancels a running info task and drops the service reference; the unbinding itself happens in
    * onStop.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;

      audioService = null;

      blinkTimer.stop();
   }

   /**
    * Keeps or removes the share and refresh entries according to their flags. A refresh spin asked
    * for before the menu existed is replayed here now that the refresh item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (refreshActionNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressAnimating)
         {
            startRefreshSpin();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes every time the menu
    * is prepared, so they follow changes made with the control-bar buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
         if (shuffleSubmenu != null)
         {
            int itemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem item = shuffleSubmenu.findItem(itemId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
         if (repeatSubmenu != null)
         {
            int itemId = R.id.repeat_mode_off;

            Playlist.RepeatMode mode = loadRepeatMode();

            switch (mode)
            {
               case ALL_TRACKS:
               {
                  itemId = R.id.repeat_mode_all;
                  break;
               }
               case OFF:
               {
                  itemId = R.id.repeat_mode_off;
                  break;
               }
               case ONE_TRACK:
               {
                  itemId = R.id.repeat_mode_single;
                  break;
               }
               default:
               {
                  itemId = R.id.repeat_mode_off;
                  break;
               }
            }

            MenuItem item = repeatSubmenu.findItem(itemId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles toolbar entries and then lets the base class see any entry left unhandled; the
    * shuffle entries leave result false, so the base class is asked about them too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = false;

      switch (item.getItemId())
      {
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }

            result = true;
            break;
         }
         case R.id.goto_current_track:
         {
            Toast.makeText(Audio291129.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;

            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before the list is rebuilt, so the new adapter can
            // scroll back to the same row.
            saveListPosition();
            
            expandPlaylist();
            
            String eventName = getEventName();
            String eventDetail = getActivityTitleForAnalytics();
            
            result = true;
            break;
         }
         case R.id.share:
         {
            StringBuilder shareText = new StringBuilder();

            // Before the service has prepared a track, the text describes this list's current
            // item; after that it uses the service's now-playing text and, for a remote item,
            // appends a space and the item's URI.
            if ((audioService == null) || (audioService.isPrepared() == false))
            {
               if (playlist != null)
               {
                  int index = playlist.getCurrentIndex();
                  if (index != -1)
                  {
                     String listeningTo = describeTrack(playlist.getCurrentItem());
                     if (listeningTo.length() != 0)
                     {
                        shareText.append(listeningTo);
                     }
                  }
               }
            }
            else
            {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null)
               {
                  if ((trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                  {
                     String listeningTo = getString(R.string.listening_to, trackTitle);
                     shareText.append(listeningTo);
                  }
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null)
               {
                  if (currentItem.isRemote())
                  {
                     if (shareText.length() > 0)
                     {
                        shareText.append(" ");
                     }
                     shareText.append(currentItem.uri);
                  }
               }
            }

            // The app-name text is the fallback whenever nothing else was found.
            if (shareText.length() == 0)
            {
               String stationName = ResourceHelper.getAppName(Audio291129.this, accentColor);
               shareText.append(getString(R.string.listening_to, stationName));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());

            startActivity(shareIntent);

            result = true;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;
         }
         default:
         {
            break;
         }
      }

      result = result || super.onOptionsItemSelected(item);

      return result;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the screen in this order: inflate the control bar, wire its buttons, set up the list,
    * restore saved state, then decide where the playlist comes from. If the manager is not busy,
    * an expandable list is requested from it and any other list is built right away from resource
    * arrays; if the manager is busy, only the flags are set and a running expand resumes the spin.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setToolbarTitle(R.string.Audio291129_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id given in its layout.
         stub.setInflatedId(View.NO_ID);

         View inflatedView = stub.inflate();
         if (inflatedView == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Only the first onCreate of an instance fills the value, because -1 marks it as unset.
      if (accentColor == -1)
      {
         accentColor = ResourceHelper.getAppNameResId(this);
      }

      boolean restoredShowingTrackInfo = false;
      if (savedInstanceState != null)
      {
         // Restores the track-info dialog state; a parked item means a fetch was under way and is
         // treated like a showing dialog when choosing the load age.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
         {
            restoredShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The restored title is put back on screen at once.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         
         progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      pendingScrollReset = false;

      if (Audio291129_PlaylistManager.isLoading(this) == false)
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio291129_track_types, R.array.Audio291129_track_files);
         if (playlistExpandable)
         {
            refreshActionNeeded = true;
            
            // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits an int and is
            // widened to long for the call.
            long maxAgeMilliSecs = 1000 * 60 * 60 * 24;
            if ((showingTrackInfo) || (restoredShowingTrackInfo))
            {
               // A zero max age is sent while the track-info dialog is showing or being restored.
               maxAgeMilliSecs = 0;
            }

            requestPlaylistLoad(maxAgeMilliSecs);
         }
         else
         {
            // A list that cannot be expanded is built here from the four resource arrays with the
            // stored modes, so the adapter is set up in onCreate.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = PLAYLIST_KEY;
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio291129_track_files,
               R.array.Audio291129_track_titles, R.array.Audio291129_track_descriptions,
               R.array.Audio291129_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = loadShuffleMode();
            resourceExpander.repeatMode = loadRepeatMode();
            resourceExpander.className = getClass().getName();
            playlist = resourceExpander.build();
            
            setupRecyclerAdapter();
         }
      }
      else
      {
         // After recreation the restored flags are kept; only a fresh start works them out again.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291129_track_types, R.array.Audio291129_track_files);
            refreshActionNeeded = playlistExpandable;
         }
         
         if (Audio291129_PlaylistManager.isExpanding(this))
         {
            startRefreshSpin();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 means "take the tint from the toolbar theme".
      applyToolbarTint(-1);
   }

   /**
    * Creates the adapter on the first call and later only swaps in the current list, then scrolls
    * to the saved row on each call. With pendingScrollReset set and a service bound, track 0
    * starts when the service is stopped, or paused on a different list; the flag is cleared in
    * both cases.
    */
   private void setupRecyclerAdapter()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio291129));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (pendingScrollReset && (playlist != null) && (audioService != null))
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
               playTrackAt(0);
            }
            pendingScrollReset = false;
         }
      }
   }

   /**
    * Only expandable lists are refreshed on return: a list the manager reports as expanded is
    * expanded again, a saved one is reloaded with a one-day age, and other statuses change
    * nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      if (playlistExpandable)
      {
         AdManager.refresh();
         
         PlaylistStatus status = Audio291129_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxAgeMillis = 1000 * 60 * 60 * 24;
            requestPlaylistLoad(maxAgeMillis);
         }
      }
   }

   /**
    * Binds to the player unless a bind is done or pending, and registers each receiver only when
    * its field is null; onStop unregisters them and sets the fields to null, so returning to the
    * screen registers them once more.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START",
               null, Audio291129.this, AudioService.class);
         // The player type read above is not sent; the extra is always 0 here.
         intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            Audio291129.this.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            Audio291129.this.registerReceiver(setRingtoneReceiver,
                  filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            Audio291129.this.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Syncs the seek bar right away in case the service is already bound.
      updateSeekBar();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Saves the dialog, title and refresh state that onCreate reads back; the key strings here must
    * match the ones read in onCreate, including "LastBad7Html". The scroll offset is taken only
    * while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if ((showingTrackInfo) && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      
      outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
      outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Reads the stored repeat mode, defaulting to OFF. The stored string must name a RepeatMode
    * constant, since valueOf throws for any other; the fallback to the list or service runs only
    * when no preferences object is returned.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      SharedPreferences preferences = getSharedPreferences(
         "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         String playlistModeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(playlistModeStr);
      }

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }
   
   /**
    * Same as loadRepeatMode but for the shuffle mode, stored under "PLAYLIST_MODE" and defaulting
    * to SEQUENTIAL.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode mode = null;

      SharedPreferences preferences = getSharedPreferences(
         "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         String playlistModeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(playlistModeStr);
      }

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }
   
   /**
    * True only with a service and a list, and only when the service's list is the same list as
    * this screen's; receivers and controls use it to leave playback from other lists alone.
    */
   private boolean isPlaylistActive()
   {
      boolean result = false;

      if ((audioService != null) && (playlist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (playlist.isSamePlaylist(servicePlaylist))
         {
            result = true;
         }
      }

      return result;
   }

   /**
    * Looks the seek bar up again on each call, since onStop sets it to null. The bar is enabled
    * only while the service plays this screen's list. Once a track is prepared its maximum is the
    * duration, the times are filled, and the once-a-second poll starts if audio is playing. The
    * listener seeks only on drags by the user and only while this list is active.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService != null) && (isPlaylistActive()))
         {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is pulled from the service only when no title view is cached;
               // playTrackAt and onStop clear that cache, so the next call refreshes the title.
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int totalTime = audioService.getDuration();
               // A duration of -1 shows "0:00" as the total time.
               if (totalTime != -1)
               {
                  setTotalTimeText(TimeFormatter.format(totalTime));
               }
               else
               {
                  setTotalTimeText("0:00");
               }
            
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }

               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        if (isPlaylistActive())
                        {
                           audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Before API 23 (M) no runtime check exists, so writing settings counts as allowed.
    */
   private boolean canWriteSettings()
   {
      boolean result = false;
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      {
         result = true;
      }
      else
      {
         result = Settings.System.canWrite(this);
      }
      
      return result;
   }
   
   /**
    * A missing TelephonyManager also counts as telephony-capable; only PHONE_TYPE_NONE, as on a
    * device with no phone radio, returns false.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      boolean hasTelephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      return hasTelephony;
   }
	
   /**
    * Shuffling reorders this list at once. The service's list is reshuffled only when
    * hasSameOrder says it differs from this one. SEQUENTIAL only changes the flag. A null or
    * empty message shows no toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      // Stays true unless a service list exists and needs no reshuffle, or the mode is SEQUENTIAL.
      boolean effectiveChange = true;
      
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      if (audioService != null)
      {
         Playlist current = audioService.getPlaylist();
         if (current != null)
         {
            current.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
               if (playlist == null)
               {
                  effectiveChange = true;
               }
               else
               {
                  // Example: this list was just reshuffled to C, A, B and the service's list is
                  // the same object, so hasSameOrder is true and the service list is not shuffled
                  // a second time.
                  effectiveChange = !current.hasSameOrder(playlist);
               }
            
               if (effectiveChange)
               {
                  current.shuffle();
               }
            }
            else
            {
               effectiveChange = false;
            }
         }
      }
      
      updateShuffleIcon(mode);

      // Persisted so loadShuffleMode, the menu check marks and the next playlist load all see the
      // new mode.
      SharedPreferences preferences = getSharedPreferences(
         "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null)
      {
         if (message.length() > 0)
         {
            showToast(message);
         }
      }
   }
   
   /**
    * Sets the repeat mode on the service and on this screen's list, updates the icon and persists
    * the mode; a null or empty message shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      
      updateRepeatIcon(mode);

      SharedPreferences preferences = getSharedPreferences(
         "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null)
      {
         if (message.length() > 0)
         {
            showToast(message);
         }
      }
   }
   
   /**
    * Gives the display name for a RingtoneManager type; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      String name = "";

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
         {
            name = getString(R.string.alarm_sound);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            name = getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_RINGTONE:
         {
            name = getString(R.string.ringtone);
            break;
         }
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return name;
   }

   /**
    * Finds and caches the elapsed-time view on first use; a layout without it makes the call do
    * nothing.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * The last text passed to setTrackTitle, whatever its source; it is saved across recreation and
    * compared with the no-track placeholder by the player receiver.
    */
   private String statusText;

   /**
    * Records the text before trying the view, so statusText is kept even when the title view is
    * missing.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Shows exactly one of play and pause: pause only while the service plays this screen's list,
    * play in every other case.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean show = (isPlaying && isPlaylistActive());
      
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (show)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (show)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Chooses the drawable and tint per mode: ONE_TRACK uses the repeat-one icon with the active
    * tint, ALL_TRACKS the plain icon with the active tint, and OFF or any other value the plain
    * icon with the inactive tint.
    */
   private void updateRepeatIcon(final Playlist.RepeatMode mode)
   {
      ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         switch (mode)
         {
            case ALL_TRACKS:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case OFF:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

               button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * SEQUENTIAL resets the icon with the inactive tint; SHUFFLE only changes the tint to active
    * and keeps the current drawable.
    */
   private void updateShuffleIcon(final Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

               button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE:
            {
               button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

               button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Sets this list's current index, takes the item at that position from the adapter, and with
    * both an item and a service hands the whole list to the service and starts it at that index.
    * The cached title view is dropped so the next seek-bar update refreshes the title; without a
    * bound service the play intent is also used to bind.
    */
   private void playTrackAt(int position)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }
      
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem trackItem = (adapter != null) ? adapter.getItem(position) : null;

      if ((trackItem != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
         startService(intent);

         trackTitleView = null;

         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   /**
    * Builds the "listening to" text from the title followed by whichever of album, artist and year
    * exist, in parentheses and separated by commas, with the URI appended for remote items.
    * Example: title "Song" and artist "Band" give "Song (Band)"; with no title the URI alone is
    * used, and a null item gives an empty name.
    */
   private String describeTrack(AudioItem item)
   {
      StringBuilder builder = new StringBuilder();

      String name = "";
      if (item != null)
      {
         if ((item.title != null) && (item.title.length() > 0))
         {
            name = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            if ((hasAlbum) || (hasArtist) || (hasYear))
            {
               name = name + " (";

               if (hasAlbum)
               {
                  name = name + album;
                  
                  if (hasArtist)
                  {
                     name = name + ", " + artist;
                  }
                  if (hasYear)
                  {
                     name = name + ", " + year;
                  }
               }
               else if (hasArtist)
               {
                  name = name + artist;

                  if (hasYear)
                  {
                     name = name + ", " + year;
                  }
               }
               else if (hasYear)
               {
                  name = name + year;
               }

               name = name + ")";
            }
            
            if (item.isRemote())
            {
               String url = name;
               
               if (name.length() > 0)
               {
                  url = name + " ";
               }
               url += item.uri;

               name = url;
            }
         }
         else
         {
            String url = "";
            
            if ((item.uri != null) && (item.uri.length() > 0))
            {
               url = item.uri;
            }
            
            name = url;
         }
      }
      else
      {
         name = "";
      }

      builder.append(getString(R.string.listening_to, name));

      return builder.toString();
   }

   /**
    * Handles the control-bar buttons. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
    * shuffle toggles. Play hands the list to the service and plays the current index, or 0 with no
    * list. Previous and next go through the service while it plays this list, and otherwise only
    * move this list's pointer and redraw the rows.
    */
   @Override
   public void onClick(View v)
   {
      if (v == null)
      {
      }
      else
      {
         String eventName;
         String eventDetail;
         
         int id = v.getId();

         switch (id)
         {
            case R.id.indicator_repeat:
            {
               Playlist.RepeatMode mode = loadRepeatMode();
               switch (mode)
               {
                  case OFF:
                  {
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     
                     break;
                  }
                  case ONE_TRACK:
                  {
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     
                     break;
                  }
                  case ALL_TRACKS:
                  {
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
               
               break;
            }
            case R.id.indicator_shuffle:
            {
               Playlist.ShuffleMode mode = loadShuffleMode();
               if (mode == Playlist.ShuffleMode.SEQUENTIAL)
               {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else
               {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            }
            case R.id.play:
            {
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;

                  Intent intent = new Intent(audioService.getPlayAction(),
                     null, Audio291129.this, audioService.getClass());
                  intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                     (playlist != null) ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                  startService(intent);

                  eventName = getEventName();
                  eventDetail = getActivityTitleForAnalytics();
               }
               break;
            }
            case R.id.pause:
            {
               if (audioService != null)
               {
                  Intent intent = new Intent(audioService.getPauseAction(),
                     null, Audio291129.this, audioService.getClass());
                  startService(intent);
               }

               break;
            }
            case R.id.stop:
            {
               if (audioService != null)
               {
                  Intent intent = new Intent(audioService.getStopAction(), 
                     null, Audio291129.this, audioService.getClass());
                  startService(intent);
               }

               break;
            }
            case R.id.prev:
            {
               if (isPlaylistActive())
               {
                  Intent intent = new Intent(audioService.getPreviousAction(),
                     null, Audio291129.this, audioService.getClass());
                  startService(intent);
               }
               else
               {
                  if (playlist == null)
                  {
                     Toast.makeText(Audio291129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;
            }
            case R.id.next:
            {
               if (isPlaylistActive())
               {
                  Intent intent = new Intent(audioService.getNextAction(),
                     null, Audio291129.this, audioService.getClass());
                  startService(intent);
               }
               else
               {
                  if (playlist == null)
                  {
                     Toast.makeText(Audio291129.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;
            }
         }
      }
   }

   /**
    * Works out both tints and applies them to the controls. With -1 the active tint is the toolbar
    * theme's text colour, or keeps its previous value when no toolbar theme resolves; the inactive
    * tint is the theme's secondary text colour derived from the active one, or equal to the active
    * one without a theme. Shuffle and repeat get the inactive tint here until their icon updaters
    * run.
    */
   private void applyToolbarTint(int tintColor)
   {
      if (tintColor == -1)
      {
         int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (resId == 0)
         {
         }
         else
         {
            activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
         }
      }
      else
      {
         activeTint = tintColor;
      }

      inactiveTint = activeTint;

      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId == 0)
      {
      }
      else
      {
         inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeTint);
      }

      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null)
      {
         view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.pause);
      if (view != null)
      {
         view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      TextView text = (TextView) findViewById(R.id.track_title);
      if (text != null)
      {
         text.setTextColor(activeTint);
      }

      text = (TextView) findViewById(R.id.time_current);
      if (text != null)
      {
         text.setTextColor(activeTint);
      }

      text = (TextView) findViewById(R.id.time_total);
      if (text != null)
      {
         text.setTextColor(activeTint);
      }

      view = (ImageView) findViewById(R.id.prev);
      if (view != null)
      {
         view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.next);
      if (view != null)
      {
         view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null)
      {
         view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * A swatch of -1 leaves the control-bar background alone; the tint is applied in every case.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int tintColor)
   {
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;

         final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTint(tintColor);
   }

   /**
    * Request codes 1 to 3 come from setRingtoneOrRequest and select the sound kind; a grant starts
    * the setting for the stored row. The pending pair is cleared for every code, whether granted
    * or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case RINGTONE_PICKER_TYPE_ALARM:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            
            break;
         }
         case RINGTONE_PICKER_TYPE_NOTIFICATION:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            
            break;
         }
         case RINGTONE_PICKER_TYPE_RINGTONE:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Saves an expandable list unless the manager is already saving, cancels the cache task,
    * unbinds the player and unregisters all three receivers. Cached views are dropped so the next
    * start looks them up again, and the refresh spin is stopped.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio291129_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         Audio291129.this.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         Audio291129.this.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         Audio291129.this.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      
      stopRefreshSpin();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Saves the scroll position each time the screen is paused, so setupRecyclerAdapter can scroll
    * back to it.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      
      saveListPosition();
      retainingConfig = false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   /**
    * On return from the write-settings screen with the right now granted and a pending pair
    * intact, the flow goes on to the storage permission step; without the right the pair is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS)
      {
         if (canWriteSettings())
         {
            if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
            {
               setRingtoneOrRequest(pendingRingtoneType, pendingTrackIndex);
            }
         }
         else
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }
      
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   /**
    * Marks that the instance is being retained for a configuration change; onPause resets the
    * mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * Reuses one Toast so quick repeated taps replace its text instead of queueing separate toasts;
    * a null or empty message shows nothing.
    */
   private void showToast(String message)
   {
      if (message != null)
      {
         if (message.length() > 0)
         {
            if (toast == null)
            {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A
    * placeholder list carrying this screen's id and stored modes is set as the manager's current
    * list before the intent is sent. The spin started here ends on an EXPANDED broadcast or an
    * ERROR with ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio291129_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = PLAYLIST_KEY;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = getClass().getName();
      Audio291129_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291129_track_files);
      expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291129_track_titles);
      expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291129_track_descriptions);
      expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291129_track_types);
      expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      
      expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      
      startRefreshSpin();
   }
   
   /**
    * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
    * receiver expand the list instead.
    */
   private void requestPlaylistLoad(long maxAgeMillis)
   {
      Intent loadIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.LOAD", null, this,
         Audio291129_PlaylistManager.class);
      
      loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }
   
   /**
    * Without a refresh item the request is only remembered in progressAnimating, and
    * onCreateOptionsMenu starts the spin later.
    */
   private void startRefreshSpin()
   {
      if (refreshMenuItem == null)
      {
         progressAnimating = true;
      }
      else
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressAnimating = false;
      }
   }
   
   private void stopRefreshSpin()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      
      progressAnimating = false;
   }
	
   /**
    * The list is passed through the manager's static current-playlist slot, because the intent
    * carries only the file name; that slot must be set before the service is started.
    */
   private void savePlaylist()
   {
      final Intent saveIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.SAVE",
         null, this, Audio291129_PlaylistManager.class);
      saveIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio291129_PlaylistManager.setCurrentPlaylist(playlist);

      startService(saveIntent);
   }
}
