/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play and pause buttons, seek bar, times and title in step with that service. The
 * playlist comes either straight from resource arrays or from Audio291157_PlaylistManager, a
 * started service whose load, expand, save and error results come back as broadcasts to
 * PlaylistManagerReceiver. That receiver swaps in the new list, hands it to the audio service and
 * redraws the rows. AudioServiceReceiver applies the player's state, position and text broadcasts,
 * but only while the service holds this screen's playlist. Shuffle and repeat modes live in a
 * shared preferences file and are copied onto both the screen's list and the service's. Track
 * context menu actions set sounds after write-settings and storage permission steps, share text,
 * act on the audio cache, or show track info through a fetch dialog whose background callback
 * swaps it for an info dialog.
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
import android.content.res.AssetManager;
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
import android.support.v7.app.AlertDialog;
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

public
class Audio291157 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
  //-------------------------------------------------------------------------
  // Private data
  //-------------------------------------------------------------------------

  private static boolean initialized = true;
  /**
   * Shared by all instances; isParentReachable asks it whether a parent screen can be reached from
   * this activity.
   */
  private static AndromoActivity.ParentChecker
      parentResolver = new AndromoActivity.ParentChecker();

  /**
   * Created in onCreate together with recyclerView. refreshList scrolls it to the saved list
   * index, and savePlaybackState reads the first fully visible row from it.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Set in onCreate. Several methods call getAdapter() on it without a null check, so none of them
   * may run before onCreate.
   */
  protected RecyclerView        recyclerView;
  /**
   * The list this screen shows, null until onCreate builds it or the playlist manager delivers it.
   * onServiceConnected may replace it with the service's own instance when both describe the same
   * playlist, after which both references point to one object.
   */
  private   Playlist            playlist;

  /**
   * Last text given to setTrackTitle. It is saved and restored across recreation, and compared
   * with the no_track string to decide whether a stop or a new now-playing text should blank the
   * title.
   */
  private String statusText;

  /**
   * Set only by cacheServiceConnection. While it is null, the delete and download context actions
   * fall back to starting AudioCacheService with an intent, and cancel-download does nothing.
   */
  private AudioCacheService cacheService;
  private boolean           cacheBound;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask     cacheTask;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSession      trackLoader;

  /**
   * With pendingTrackIndex, holds a set-as-sound request while the write-settings screen or a
   * permission dialog is open. A value of -1 in either means nothing is pending; the result
   * handlers and dialog cancels put both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex  = -1;

  /**
   * Null until audioServiceConnection connects and again after onDestroy; the disconnect callback
   * leaves it set.
   */
  private AudioService audioService;

  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the toast already on
   * screen.
   */
  private Toast toast = null;

  /**
   * Background color of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Tint for play, pause, previous, next, the time and title texts, and for the shuffle or repeat
   * indicator when its mode is on. applyThemeColors replaces it.
   */
  private int accentColor       = 0xDFFFFFFF;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives it
   * from the accent.
   */
  private int inactiveColor     = 0xDFFFFFFF;

  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects.
   */
  private boolean serviceBound         = false;
  /**
   * Set when a bind is issued and cleared in onStop, so onStart does not bind again while an
   * earlier bind is still waiting to connect.
   */
  private boolean serviceBindRequested = false;

  /**
   * These flags gate the set-as-sound and share entries of the track context menu and the share
   * item of the options menu.
   */
  private boolean ringtoneEnabled     = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled        = true;
  private boolean shareEnabled        = true;
  private boolean shareMenuShown      = true;

  /**
   * A request to start track 0 once both the playlist and the service are ready. refreshList or
   * onServiceConnected honours it and clears it; onCreate starts it as false.
   */
  private boolean pendingAutoplay;

  /**
   * Stays -1 until onCreate resolves it. It is passed to ResourceHelper.getAppName for the share
   * text used when no track text is available.
   */
  int themeResId = -1;

  /**
   * The views below are looked up on first use and cached; onStop clears seekBar and titleView so
   * they are fetched again after a restart.
   */
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * These fields hold what the track info dialog (id 2) shows. onSaveInstanceState stores them and
   * onCreate reads them back, so the dialog can be refilled after recreation.
   */
  int         trackInfoScrollY;
  String      trackInfoTitle;
  String      trackInfoAlbum;
  String      trackInfoArtist;
  String      trackInfoYear;
  String      trackInfoShoutcast;
  String      trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set when the context menu asks for track info and
   * cleared by a callback, a failure or a cancel. It is saved in the instance state, so a
   * recreated activity knows a fetch was in progress.
   */
  AudioItem   pendingTrackInfoItem;
  /**
   * The running background fetch; it is cancelled when the fetch dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Declared volatile so a write from another thread is seen here. Holds the MESSAGE of the last
   * metadata failure with code -3 or -1; isNewBadHtml compares a stream URI against it, and the
   * stream is skipped only when the two strings are equal.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is meant to be up. It is set before showDialog(2) and cleared by
   * the dialog's OK button or by cancelling it.
   */
  boolean       showingTrackInfo;

  /**
   * Inflated in onCreateDialog for the info dialog, filled in onPrepareDialog, and read by
   * onSaveInstanceState for its scroll offset.
   */
  private View trackInfoView;

  /**
   * Also serves as a flag: updateSeekBar takes the title from the service only while this is null,
   * which is why playTrackAt and onStop null it.
   */
  private TextView  titleView;

  /**
   * The refresh item of the options menu; it stays null until onCreateOptionsMenu keeps it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * replays it.
   */
  private boolean  progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
   */
  private boolean  needRefreshAction;
  /**
   * True when the track arrays describe a list that the playlist manager must expand. It drives
   * saving in onStop and reloading in onRestart.
   */
  private boolean  playlistExpandable;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configurationRetained;

  /**
   * Display rotation recorded in onCreate; it stays -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Built with no Looper argument, so it posts to the thread that constructed the activity, the
   * main thread. Background callbacks use it to reach the UI.
   */
  private final Handler handler = new Handler();

  //-------------------------------------------------------------------------
  // Internal classes
  //-------------------------------------------------------------------------

  /**
   * Keeps the AUDIO and ITEM pair for a metadata request, and shows the stream's metadata for ITEM.
   */
  static final class ExpandCallback
            implements MetadataTask.ResultListener {

    final Audio291157
        audio;

    final AudioItem
        item;

    /**
     * Keeps its own reference to the item because showTrackInfo clears the activity's
     * pendingTrackInfoItem before the dialog is filled.
     */
    ExpandCallback(final Audio291157 AUDIO,
                   final AudioItem  ITEM) {
      audio = AUDIO;
      item = ITEM;
      return;
    }

    /**
     * MetadataTask calls this with the stream's metadata; showTrackInfo then moves the dialog work
     * onto the main thread.
     */
    @Override
    public final void onMetadata(final StreamMetadata STREAM_METADATA) {
      audio.showTrackInfo(item,
                          STREAM_METADATA);
      return;
    }

    @Override
    public final void onError(final String  MESSAGE,
                              final int INTERNAL_ERROR_CODE) {
      // Only codes -3 and -1 keep MESSAGE in lastBadHtml, so that the stream is not queried
      // again. Any other code is ignored.
      switch (INTERNAL_ERROR_CODE) {
        case -3:
        case -1: {
          audio.lastBadHtml =
              MESSAGE;
          break;
        }
      }
      return;
    }
  }

  /**
   * Fills the track info fields for ITEM from its file's tags and shows dialog 2 in place of
   * dialog 3.
   */
  static final class TrackInfoCallback
            implements TrackInfoListener {

    final Audio291157
        audio;

    final AudioItem
        item;

    TrackInfoCallback(final Audio291157 AUDIO,
                      final AudioItem  ITEM) {
      audio = AUDIO;
      item = ITEM;
      return;
    }

    /**
     * Clears the task and pending item at once on the calling thread, then posts the dialog swap
     * to the main thread through the handler.
     */
    @Override
    public final void onTrackInfo(final TrackInfo TRACK_INFO) {

      audio.trackInfoTask = null;
      audio.pendingTrackInfoItem = null;

      if (audio.handler != null) {
        audio.handler.post(new Runnable() {
          @Override
          public void run() {

            // removeDialog discards the fetch dialog entirely, so a later showDialog for it builds
            // a new one and onPrepareDialog starts a fresh fetch.
            audio.removeDialog(DIALOG_AUDIO_TRACK_FETCH_ID);

            // An empty or missing title tag falls back to the item's own title.
            audio.trackInfoTitle =
                TRACK_INFO != null && TRACK_INFO.title.length() > 0 ? TRACK_INFO.title : item.title;

            // A null TRACK_INFO shows the playlist item's own artist, album and year.
            if (TRACK_INFO != null) {
              audio.trackInfoArtist = TRACK_INFO.artist;
              audio.trackInfoAlbum = TRACK_INFO.album;
              audio.trackInfoYear = TRACK_INFO.year;

            } else {
              audio.trackInfoArtist = item.artist;
              audio.trackInfoAlbum = item.album;
              audio.trackInfoYear = item.year;
            }

            // File tags carry no listener statistics, so the shoutcast section of the info dialog
            // stays hidden.
            audio.trackInfoShoutcast = "";

            audio.trackInfoDescription =
                item.description;

            // Info for a newly chosen track opens scrolled to the top.
            audio.trackInfoScrollY = 0;

            audio.showingTrackInfo = true;

            audio.showDialog(DIALOG_AUDIO_TRACK_INFO_ID);
          }
        });
      }

      return;
    }
  }

  /**
   * Receives the audio service's broadcasts; onStart registers it and onStop drops it. Nothing
   * happens unless isCurrentPlaylistPlaying is true, so a service holding some other playlist does
   * not move this screen's controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isCurrentPlaylistPlaying())
      {
        if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
          String stateStr =
              intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
          intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

          // The STATE extra must be present and hold the exact name of a PlaybackState constant.
          // A broadcast with a null or unknown name is ignored.
          AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateStr);
          if (state == null) {
            return;
          }
          switch (state) {
            // Preparing marks the start of a new track: the title comes from the service, pause is
            // shown, blinking stops and the position resets to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              // Passing true shows the pause button, since isCurrentPlaylistPlaying already holds
              // inside this receiver.
              updatePlayPauseButtons(true);

              stopBlinking();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;

            case Stopped:
              resetSeekBar();

              updatePlayPauseButtons(false);

              stopBlinking();

              // The no_track placeholder is left as it is; any other title is blanked when
              // playback stops.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
              break;

            // Playing rereads the duration and position and restarts the one-second progress
            // updates.
            case Playing:
              updateSeekBar();

              updatePlayPauseButtons(true);

              stopBlinking();
              break;

            // Paused shows the play button and starts the current time blinking.
            case Paused:
              updatePlayPauseButtons(false);

              startBlinking();
              break;

            default:
              break;
          }

          // Rows are redrawn after every handled state so that any row that depends on the
          // playback state is refreshed.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
          // SEEK_POSITION serves both as seek bar progress and as TimeFormatter input, so it uses
          // the same unit as AudioService.getDuration, which sets the bar's maximum.
          if (seekBar != null) {
            int progress =
                intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);

            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
        else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText =
              intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
          // A missing or empty text shows no_track. When the service is stopped and the title is
          // not already no_track, the new text is blanked instead, matching the Stopped case
          // above.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }

          setTrackTitle(nowPlayingText);
        }
        else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do.
        }
        else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
          // An error broadcast without a message leaves the title unchanged.
          String errorMsg = intent.getStringExtra(
              "com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
          if (errorMsg != null) {
            setTrackTitle(errorMsg);
          }
        }
      }
    }
  }

  /**
   * Receives both SetRingtoneService results; neither one changes any state.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // This can be ignored.
      }
      else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action)) {
        // This can be ignored.
      }
    }
  }

  /**
   * Receives the playlist manager's broadcasts. A loaded or expanded list becomes this screen's
   * playlist, takes the stored shuffle and repeat modes, and is merged into the audio service and
   * redrawn.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action))
      {
        // The service receives the new list only when it is bound and holds either no playlist or
        // the same one as this screen. A service holding a different playlist keeps it.
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          updateService = false;
        }

        // The stored modes are read before the swap and written onto the loaded list, so the
        // user's choices take precedence over those saved with it.
        Playlist.RepeatMode  repeatMode  = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loaded = Audio291157_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode  = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // Writes the loaded list back through the manager with the current modes.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // Loading can finish while the service plays this list, so the seek bar and buttons are
          // synced again and a paused player starts blinking again.
          updateSeekBar();
          if (audioService != null && isCurrentPlaylistPlaying() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action))
      {
        // No saved copy could be loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action))
      {
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          updateService = false;
        }

        Playlist.RepeatMode  repeatMode  = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loaded = Audio291157_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode  = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // Unlike the loaded case, no save is started here; expandPlaylist already asked the
          // manager to save after expanding.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs whether or not a list came back, so the refresh progress stops once expansion ends.
        hideRefreshAction();
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action))
      {
        // Nothing to do.
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.ERROR"
          .equals(action))
      {
        String status = intent.getStringExtra(
            "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a STATUS that names no PlaylistStatus
          // constant. Only ERROR_EXPANDING has an effect, and it stops the refresh progress.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
    }
  }

  //-------------------------------------------------------------------------
  // Inner classes
  //-------------------------------------------------------------------------

  // Brings the cache states of the playlist items in line with the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist, cache service and audio service the task reads; it must be set
     * before execute, since doInBackground dereferences it.
     */
    Audio291157  activity;

    @Override
    protected
    void onCancelled()
    {
    }

    /**
     * Runs off the main thread and returns true when it changed any cache item's state or
     * downloaded flag, so onPostExecute knows whether to redraw. With no playlist or no cache
     * service it changes nothing and returns false.
     */
    @Override
    protected
    Object doInBackground(Object[] args)
    {
      boolean currentChanged;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean          isCurrentPlaylist;
        boolean          playIsDownloaded;
        boolean          queueIsDownloaded;

        // An item stays marked downloaded only while caching is enabled and its file exists on
        // disk. For example, a cached item whose file was deleted loses the flag even with caching
        // on.
        playIsDownloaded  = CachePreferences.isCacheEnabled();
        // When auto download is on, items still QUEUED are downloaded during this pass.
        queueIsDownloaded = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          AudioItem currentItem;

          // Only when the service holds this list can an item be the current one; otherwise
          // currentItem is AudioItem.empty() and every item is compared against that.
          isCurrentPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (isCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          }
          else {
            currentItem = AudioItem.empty();
          }

          int numItems = activity.playlist.size();
          currentChanged = false;
          // isCancelled is checked before each item, so the cancel in onStop ends the pass early.
          for (int i = 0; i < numItems && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              CacheItem.CacheState   queueStatus;
              CacheItem          cacheItem;
              String             trackUri;
              boolean            itemIsCurrent;

              trackUri = item.uri;
              itemIsCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(trackUri)) {
                cacheItem = activity.cacheService.getItem(trackUri);
                if (cacheItem.downloaded &&
                    !(playIsDownloaded && activity.isCachedFileAvailable(trackUri)))
                {
                  activity.cacheService.setItemDownloaded(trackUri, false);
                  currentChanged = true;
                }

                queueStatus = cacheItem.state;
                if (queueIsDownloaded &&
                    queueStatus == CacheItem.CacheState.QUEUED)
                {
                  // Live streams and items that are not cacheable stay queued.
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if ((queueStatus == CacheItem.CacheState.PLAYING ||
                    queueStatus == CacheItem.CacheState.STREAMING) &&
                    (!isCurrentPlaylist || !itemIsCurrent))
                {
                  // An item left PLAYING or STREAMING is reset to STOPPED when it is not the
                  // service's current item of this list.
                  activity.cacheService.setItemStatus(
                      trackUri, CacheItem.CacheState.STOPPED);
                  currentChanged = true;
                }
              }

              // The current item's state is copied from the service: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused. A stopped player leaves the state unchanged.
              if (isCurrentPlaylist && itemIsCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(
                        trackUri, CacheItem.CacheState.STREAMING);
                    currentChanged = true;
                  }
                  else {
                    activity.cacheService.setItemStatus(
                        trackUri, CacheItem.CacheState.PLAYING);
                    currentChanged = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(
                      trackUri, CacheItem.CacheState.PAUSED);
                  currentChanged = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service, only the downloaded flags are checked.
          int numItems = activity.playlist.size();
          currentChanged = false;
          for (int i = 0; i < numItems && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String trackUri = item.uri;
              if (activity.cacheService.hasItem(trackUri) &&
                  activity.cacheService.getItem(trackUri).downloaded &&
                  !(playIsDownloaded && activity.isCachedFileAvailable(trackUri)))
              {
                activity.cacheService.setItemDownloaded(trackUri, false);
                currentChanged = true;
              }
            }
          }
        }
      }
      else {
        currentChanged = false;
      }

      // Boxed so that AsyncTask can pass it to onPostExecute as an Object.
      return new Boolean(currentChanged);
    }

    @Override
    protected
    void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task or a missing list view leaves the rows as they are.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Fallback used when an asset's file cannot be opened. It is posted through the handler and
   * shows the info dialog with only the playlist item's title and description.
   */
  static final class ResetTrackRunnable
            implements Runnable {

    final Audio291157
        audio;

    final AudioItem
        item;

    ResetTrackRunnable(final Audio291157 AUDIO,
                       final AudioItem  ITEM) {
      audio = AUDIO;
      item = ITEM;
      return;
    }

    @Override
    public final void run() {

      // Follows the same steps as a successful fetch: drop the fetch dialog and task, fill the
      // fields with the unknown tags blank, then show dialog 2.
      audio.removeDialog(DIALOG_AUDIO_TRACK_FETCH_ID);
      audio.trackInfoTask = null;

      audio.pendingTrackInfoItem = null;

      audio.trackInfoTitle =
          item.title;

      audio.trackInfoArtist =
          "";

      audio.trackInfoAlbum =
          "";

      audio.trackInfoYear =
          "";

      audio.trackInfoShoutcast =
          "";

      audio.trackInfoDescription =
          item.description;

      audio.trackInfoScrollY = 0;

      audio.showingTrackInfo = true;

      audio.showDialog(DIALOG_AUDIO_TRACK_INFO_ID);

      return;
    }
  }

  /**
   * Posted when the fetch dialog is prepared with no pending item; it removes the dialog and shows
   * a long toast.
   */
  static final class TrackInfoErrorRunnable implements Runnable {

    final Audio291157
        audio;

    TrackInfoErrorRunnable(final Audio291157 AUDIO) {
      audio = AUDIO;
      return;
    }

    @Override
    public final void run() {
      audio.removeDialog(DIALOG_AUDIO_TRACK_FETCH_ID);
      Toast.makeText(
          audio,
          R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
      return;
    }
  }

  //-------------------------------------------------------------------------
  // Private methods
  //-------------------------------------------------------------------------

  private String buildNowPlayingText(AudioItem audioItem)
  {
    // Builds the share text for one item: the title, then whichever of album, artist and year are
    // non-empty in parentheses, then the URI for a remote item, all passed through the
    // listening_to string. Example: title "Song", no album, artist "Ann", year "1999" and remote
    // URI "u" give "Song (Ann, 1999) u". A null item passes "".
    String nowPlaying = "";

    if (audioItem != null) {
      String itemTitle = audioItem.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String album  = audioItem.album;
        String artist = audioItem.artist;
        String year   = audioItem.year;
        boolean haveAlbum  = (album  != null && album.length()  > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear   = (year   != null && year.length()   > 0);

        // Only the non-empty parts are added, joined by ", ".
        if (haveAlbum || haveArtist || haveYear) {
          itemTitle += " (";

          if (haveAlbum) {
            itemTitle += album;
            if (haveArtist) {
              itemTitle += ", " + artist;
            }
            if (haveYear) {
              itemTitle += ", " + year;
            }
          }
          else if (haveArtist) {
            itemTitle += artist;
            if (haveYear) {
              itemTitle += ", " + year;
            }
          }
          else if (haveYear) {
            itemTitle += year;
          }

          itemTitle += ")";
        }

        if (audioItem.isRemote()) {
          if (itemTitle.length() > 0) {
            itemTitle += " ";
          }

          itemTitle += audioItem.uri;
        }
      }
      else {
        // With no title, the URI alone is used, or "" when the URI is empty too.
        String itemUri = audioItem.uri;
        if (itemUri != null && itemUri.length() > 0) {
          itemTitle = audioItem.uri;
        }
        else {
          itemTitle = "";
        }
      }

      nowPlaying = itemTitle;
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Stores the request in the pending fields. When WRITE_EXTERNAL_STORAGE is already granted, the
   * request runs at once. Otherwise the permission is requested with the request code itself, so
   * onRequestPermissionsResult can map the answer back to a sound type, and a rationale dialog
   * comes first when the system says one is due.
   */
  private
  void handleStoragePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex  = trackIndex;
    if (!((ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED)))
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionRationale(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public
              void onClick(DialogInterface dialog, int which)
              {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                    // Reads the field instead of the parameter; both hold the same value, which
                    // was stored above.
                    ActivityCompat.requestPermissions(
                        Audio291157.this,
                        new String[]
                            {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                        pendingRequestCode);
                    break;
                  }

                  // The negative button, or any other button, drops the pending request.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public
              void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // Request code 1 maps to the ringtone, 2 to the notification and 3 to the alarm
      // RingtoneManager type. Any other code does nothing but still clears the pending request.
      switch (requestCode) {
        case RINGTONE_ACTIVITY_REQUEST_CODE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case NOTIFICATION_SOUND_ACTIVITY_REQUEST_CODE:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case ALARM_ACTIVITY_REQUEST_CODE:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private
  void loadPlaylistWithMaxAge(long maxAge)
  {
    Intent intent = new Intent(
        "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.LOAD",
        null, this, Audio291157_PlaylistManager.class);
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
        "Audio291157_playlist.json");
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  /**
   * Fills the info fields for a stream: the item's title, plus the current song after two line
   * separators, and a block of listener statistics. Example: title "Radio" and song "Tune" give
   * "Radio", two separators, then "Tune"; an empty song title leaves just "Radio".
   */
  private
  void fillTrackInfo(AudioItem audioItem, StreamMetadata info)
  {
    // != compares references, so any metadata object other than the one StreamMetadata.empty()
    // returns here is shown.
    if (info != null && info != StreamMetadata.empty()) {
      String sep = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.title + sep + sep + info.getSongTitle();
      }
      else {
        trackInfoTitle = audioItem.title;
      }

      // A non-zero status reads as online. Each statistic gets its own line from a formatted
      // string resource, and the lines are joined by the platform line separator.
      trackInfoShoutcast =
          ((info.status != 0)
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)) + sep +
              getString(R.string.metadata_current_listeners,
                  info.currentListeners, info.uniqueListeners) + sep +
              getString(R.string.metadata_peak_listeners,
                  info.peakListeners) + sep +
              getString(R.string.metadata_max_listeners,
                  info.maxListeners) + sep +
              getString(R.string.metadata_bitrate,
                  info.bitrate);
    }
    else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }

    // Stream metadata has no artist, album or year, so those fields are blanked and their sections
    // hide.
    trackInfoArtist      = "";
    trackInfoAlbum       = "";
    trackInfoYear        = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * The shared end of a stream info request, used by ExpandCallback and by onPrepareDialog for
   * streams skipped as bad. It clears the task state at once and posts the dialog swap to the main
   * thread.
   */
  private
  void showTrackInfo(final AudioItem audioItem, final StreamMetadata info)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The fetch dialog is removed rather than dismissed, so its next showDialog builds and
          // prepares it anew.
          removeDialog(DIALOG_AUDIO_TRACK_FETCH_ID);

          fillTrackInfo(audioItem, info);

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_AUDIO_TRACK_INFO_ID);

          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL, and any other mode, resets the icon and uses the inactive tint. SHUFFLE keeps the
   * current drawable and uses the accent tint.
   */
  private
  void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
  {
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (playlistMode) {
        case SEQUENTIAL:
        {
          shuffle.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SHUFFLE:
        {
          shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default:
        {
          shuffle.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies a shuffle mode to this screen's list and to the service's list, updates the indicator,
   * stores the mode under PLAYLIST_MODE, and shows the message when it is non-empty. Turning
   * shuffle on reorders this list and redraws it; turning it off only changes the mode field.
   */
  private
  void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    // The service's list takes the mode too. On SHUFFLE it is reshuffled only when hasSameOrder
    // finds its order differs from this screen's list, and it is always reshuffled when this
    // screen has no list.
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean playlistChanged = true;
        if (playlist != null) {
          playlistChanged = !currentPlaylist.hasSameOrder(playlist);
        }
        if (playlistChanged) {
          currentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(playlistMode);

    // Uses the same preferences file as loadShuffleMode. commit writes synchronously, so the next
    // load sees the new value.
    SharedPreferences prefs =
        getSharedPreferences(
            "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String shuffleMode = playlistMode.name();
        editor.putString("PLAYLIST_MODE", shuffleMode);
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF and any unknown mode show the plain icon in the inactive tint. ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both in the accent tint.
   */
  private
  void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (repeatMode) {
        case OFF:
        {
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ONE_TRACK:
        {
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ALL_TRACKS:
        {
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this,
              R.attr.colorPrimary));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default:
        {
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies a repeat mode to the service and to this list, updates the indicator, stores it under
   * REPEAT_MODE, and shows the message when it is non-empty. The service receives the mode through
   * setRepeatMode rather than through a field on its playlist.
   */
  private
  void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs =
        getSharedPreferences(
            "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String repeatModeStr = repeatMode.name();
        editor.putString("REPEAT_MODE", repeatModeStr);
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share clickListener, which tells them apart by the which argument; cancelListener
   * covers the back key or a touch outside the dialog.
   */
  private
  void showPermissionRationale(String message,
                               DialogInterface.OnClickListener clickListener,
                               DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * When both buttons exist, exactly one ends up visible. Pause shows only when isPlaying is true
   * and the service holds this list.
   */
  private
  void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean isPlayingCurrent = (isPlaying && isCurrentPlaylistPlaying());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingCurrent) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingCurrent) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when a cache service is bound, the URI is non-empty, and the service's path for that
   * URI names an existing file.
   */
  boolean isCachedFileAvailable(String trackUri)
  {
    return cacheService != null && trackUri != null && trackUri.length() > 0 &&
        new File(cacheService.getItemPath(trackUri)).exists();
  }

  /**
   * A null URI counts as known bad, so no metadata request is made for it.
   */
  private boolean isNewBadHtml(String html)
  {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Stores the request, then offers to open the system write-settings screen for this package. Its
   * result comes back to onActivityResult with request code 50.
   */
  private
  void showWriteSettingsRationale(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionRationale(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public
          void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(
                    Uri.parse("package:com.melnedex.pbdsmguiyw"));
                startActivityForResult(intent,
                    WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public
          void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  // Hands the playlist to the audio service, keeping the track that the
  // service is currently on.
  private
  void mergeServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new list. A service with no playlist simply receives
    // the new one without any index matching.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // The early return is taken only when the service holds a playlist that is neither this
        // activity's current one nor a match for the new one. In that case the service keeps the
        // other playlist, and neither setPlaylist nor the startIndex reset below runs. Callers assign
        // the new playlist to the field first, so the identity test usually compares it with
        // itself.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's index is trusted only if the new list holds the service's current item
          // there. Otherwise the current item is looked up in the new list, first as an item and
          // then by URI, and -1 means it was not found.
          int index = servicePlaylist.getCurrentIndex();
          if (!newPlaylist.isValidIndex(index) ||
              !AudioItem.areSame(newPlaylist.getItem(index),
                  audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so its rows reflect the player's state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      // startIndex is reset here, as it is at each setPlaylist call on the service in this class.
      audioService.startIndex = 0;
    }
  }

  /**
   * Null and empty messages are ignored. The toast is created with empty text on first use and
   * reused after that.
   */
  private
  void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      Toast t = toast;
      if (t != null) {
        t.setText(message);
        t.show();
      }
    }
  }

  /**
   * Works out the accent and inactive tints and applies them to the controls. A themeColor of -1
   * takes the accent from the toolbar theme's text color; any other value is used as given. The
   * inactive tint becomes the theme's secondary text color for that accent, so with -1 and no
   * toolbar theme both tints keep the previous accent value.
   */
  private
  void applyThemeColors(int themeColor)
  {
    if (themeColor == -1) {
      int toolbarTheme =
          ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context ctx = ThemeUtils.getThemedContext(this, toolbarTheme);
        accentColor  = ThemeUtils.getTextColor(ctx);
      }
    }
    else {
      accentColor = themeColor;
    }
    // Set to the accent first so that it has a value when the toolbar theme lookup below finds
    // nothing.
    inactiveColor = accentColor;

    int toolbarTheme =
        ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context ctx = ThemeUtils.getThemedContext(this, toolbarTheme);
      inactiveColor = ThemeUtils.getSecondaryTextColor(ctx, accentColor);
    }

    ImageView imageView;

    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the position
   * holds an item, that the item is not a live stream, and that telephony is present when the
   * sound is a ringtone. Each failure shows a long toast. On success the item, the playlist folder
   * and the RingtoneManager type go to SetRingtoneService.
   */
  private
  void setAsSound(int position, int whichSound)
  {
    String currentState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(currentState)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String soundName = getSoundTypeName(whichSound);
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, soundName),
                Toast.LENGTH_LONG);
            toast.show();
          }
          else if (hasTelephony() ||
              whichSound != RingtoneManager.TYPE_RINGTONE)
          {
            // Reached for notification and alarm sounds on any device, and for ringtones only when
            // hasTelephony reports a phone type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM",
                audioItem);
            intent.putExtra(
                "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra(
                "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE",
                whichSound);
            startService(intent);
          }
          else {
            Toast toast = Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG);
            toast.show();
          }
        }
        else {
          Toast toast = Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else {
        Toast toast = Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG);
        toast.show();
      }
    }
    else {
      String soundName = getSoundTypeName(whichSound);
      Toast toast = Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, soundName),
          Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Both time setters look their view up on first use and do nothing when the layout lacks it.
   */
  private
  void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Makes the index current on this list, hands the whole list to the service, and starts a play
   * intent carrying the index. The adapter lookup only decides whether the index holds an item;
   * with no item or no service nothing is sent.
   */
  private
  void playTrackAt(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(
          "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Nulling the title view lets updateSeekBar take the title from the service once the track
      // is prepared.
      titleView = null;
      // When not yet bound, the same intent is used to bind; once the connection completes,
      // onServiceConnected syncs the seek bar. When already bound, the seek bar is refreshed at
      // once.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  private
  void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static
  String getAnalyticsEventName()
  {
    String evname = ("Audio".toLowerCase() + "_event");
    return evname;
  }

  /**
   * Maps a RingtoneManager type to its display name. Any other type throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private
  String getSoundTypeName(int soundTypeId)
  {
    String name;
    switch (soundTypeId) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundTypeId);
    }
    return name;
  }

  /**
   * Records the text in statusText even when no title view can be found, so it is still saved with
   * the instance state.
   */
  private
  void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * Sets a playlist built from only the id, source and stored modes as the manager's current
   * playlist. It then asks the manager service to expand it from the four resource arrays and save
   * the result to the JSON file. Refresh progress shows until PLAYLIST_EXPANDED or ERROR arrives.
   */
  private
  void expandPlaylist()
  {
    Context        appContext;
    Intent         intent;
    Playlist.PlaylistExpander expander;

    appContext = getApplicationContext();
    intent = new Intent(
        "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.EXPAND",
        null, appContext, Audio291157_PlaylistManager.class);
    expander = new Playlist.PlaylistExpander(this);

    expander.id             = "Audio291157/playlist_773949_703316_291157";
    expander.source         = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode    = loadShuffleMode();
    expander.repeatMode     = loadRepeatMode();
    expander.className = getClass().getName();
    Audio291157_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio291157_track_files);
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio291157_track_titles);
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio291157_track_descriptions);
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio291157_track_types);
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
        "Audio291157_playlist.json");
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    // If the options menu does not exist yet, the progress request waits in progressWhenReady.
    showRefreshAction();
  }

  /**
   * Puts the current playlist into the adapter, creating the adapter on first use, and scrolls to
   * the row saved by savePlaybackState, or to 0 when none was saved. It then runs a pending
   * autoplay if the service is bound.
   */
  private
  void refreshList()
  {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio291157));
      }
      else {
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int savedIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(savedIndex);
        }
      }

      if (pendingAutoplay && playlist != null && audioService != null) {
        boolean servicePlaylistChanged =
            playlist.isSamePlaylist(audioService.getPlaylist());
        // Starts track 0 when the service is stopped, or when it is paused while holding this same
        // list (servicePlaylistChanged holds the isSamePlaylist result). In every case the pending
        // request is dropped.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !servicePlaylistChanged))
        {
          playTrackAt(0);
        }
        pendingAutoplay = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE from the shared file, defaulting to OFF when the key is missing. valueOf
   * throws for a stored name that is not a constant and never returns null, so the fallbacks below
   * apply only when no preferences object comes back.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs =
        getSharedPreferences(
            "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String repeatModeStr =
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Follows the same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs =
        getSharedPreferences(
            "com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String playlistModeStr =
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      }
      else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Stores the first fully visible row under listIndex for refreshList, using 0 when no row is
   * fully visible. It also stores the list's playback state name and current index when a list
   * exists. Nothing is saved without a layout manager.
   */
  private
  void savePlaybackState()
  {
    if (layoutManager != null) {
      int firstItem =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == RecyclerView.NO_POSITION) {
        firstItem = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItem);

          if (playlist != null) {
            editor.putString("playerState",
                playlist.playbackState.name());
            editor.putInt("currentTrack",
                playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds the same playlist as this screen, whether it is playing,
   * paused or stopped.
   */
  boolean isCurrentPlaylistPlaying()
  {
    boolean result = false;

    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(servicePlaylist)) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Before Android M no runtime grant is needed, so the result there is true.
   */
  private
  boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * The time view is forced visible after stopping, because the blinker may have left it hidden.
   */
  private
  void stopBlinking()
  {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * expandActionView opens the refresh item's action view. With no menu item yet, the request is
   * kept for onCreateOptionsMenu.
   */
  private
  void showRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  private
  void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Puts the bar and the current time back to zero, looking the seek bar up if it is not cached.
   */
  private
  void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Fetches the seek bar again on each call and disables it unless the service holds this list.
   * When the player is prepared, it loads the duration, position and total time and, while
   * playing, schedules progressUpdater one second later. An unprepared player leaves the bar at 0.
   */
  private void updateSeekBar()
  {
    int temp;
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
      }
      else {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          temp = audioService.getDuration();
          seekBar.setMax(temp);
          // The title is taken from the service only when no title view is cached yet, which
          // playTrackAt and onStop arrange.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          temp = audioService.getPosition();
          // A value of -1 from getPosition is shown as progress 0 and 0:00; a duration of -1 is
          // likewise shown as 0:00.
          if (temp != -1) {
            seekBar.setProgress(temp);
            setCurrentTimeText(TimeFormatter.format(temp));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          temp = audioService.getDuration();
          if (temp != -1) {
            setTotalTimeText(TimeFormatter.format(temp));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // The listener is replaced on each call. Only user drags seek, and only while the service
        // holds this list; the time text follows the drag whenever the service is bound.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
              @Override
              public
              void onProgressChanged(SeekBar bar, int position,
                                     boolean isFromUser)
              {
                if (isFromUser) {
                  if (audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                      audioService.seekTo(position);
                    }
                    setCurrentTimeText(TimeFormatter.format(position));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar bar)
              {
              }
              @Override
              public void onStopTrackingTouch(SeekBar bar)
              {
              }
            });

        // Reached only with a bound service that holds this list.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Sets this list as the manager's current playlist, then starts the SAVE action for the JSON
   * file.
   */
  private
  void savePlaylist()
  {
    Intent intent = new Intent(
        "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.action.SAVE",
        null, this, Audio291157_PlaylistManager.class);
    intent.putExtra(
        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
        "Audio291157_playlist.json");
    Audio291157_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private
  void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Both indicators follow the stored modes rather than the list's fields.
   */
  private
  void updateModeIndicators()
  {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * On connection, keeps the cache service object and calls requestPlay with the cache data file
   * name. On disconnect, clears the bound flag and trackLoader.
   */
  private ServiceConnection cacheServiceConnection =
      new ServiceConnection()
      {
        @Override
        public
        void onServiceConnected(ComponentName className, IBinder service)
        {
          // We've bound to LocalService, cast the IBinder and get
          // LocalService instance
          ServiceBinder binder = (ServiceBinder)service;
          // The cast assumes the bound service's binder is a ServiceBinder wrapping an
          // AudioCacheService.
          cacheService = (AudioCacheService)binder.serviceRef.get();
          cacheBound = true;
          cacheService.requestPlay("Audio291157_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
          cacheBound = false;
          trackLoader = null;
        }
      };

  /**
   * On connection, stores the service, syncs the seek bar and blink state, then reconciles
   * playlists. A service with an empty list receives this list; a service holding the same
   * playlist has its list adopted, so both share one instance and the adapter points at it. A
   * pending autoplay then starts track 0, and the mode indicators are refreshed.
   */
  private ServiceConnection audioServiceConnection =
      new ServiceConnection()
      {
        @Override
        public
        void onServiceConnected(ComponentName className, IBinder service)
        {
          // We've bound to LocalService, cast the IBinder and get
          // LocalService instance
          ServiceBinder binder = (ServiceBinder)service;
          audioService = (AudioService)binder.serviceRef.get();
          serviceBound = true;

          updateSeekBar();

          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }

          if (playlist != null && audioService != null) {
            Playlist currentPlaylist =
                audioService.getPlaylist();

            if (currentPlaylist == null || currentPlaylist.size() == 0 ) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
            }
            else {
              // A service holding a different, non-empty playlist keeps it, and this screen keeps
              // its own.
              if (playlist.isSamePlaylist(currentPlaylist)) {
                playlist = currentPlaylist;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(currentPlaylist);
                }
              }
            }

            if (pendingAutoplay) {
              playTrackAt(0);
              pendingAutoplay = false;
            }
          }
          updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
          // Only the flag is cleared; audioService keeps its reference until onDestroy.
          serviceBound = false;
        }
      };

  /**
   * onStart creates and registers these three receivers; onStop unregisters them and sets them to
   * null.
   */
  private SetRingtoneReceiver    ringtoneReceiver;
  private AudioServiceReceiver   audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Each blinker tick flips the current time between visible and invisible; startBlinking and
   * stopBlinking run it while the player is paused.
   */
  private boolean blinkVisible = false;
  private Blinker blinker = new Blinker(
      new Runnable() {
        @Override
        public
        void run()
        {
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
          }
        }
      });

  /**
   * First runs one second after updateSeekBar and reposts itself every 1000 ms while the service
   * reports playing, so the chain ends by itself once playback stops.
   */
  private class ProgressUpdater implements Runnable
  {
    @Override
    public
    void run()
    {
      if (audioService != null && seekBar != null) {
        int currentSecond = audioService.getPosition();
        if (currentSecond != -1) {
          seekBar.setProgress(currentSecond);
          setCurrentTimeText(TimeFormatter.format(currentSecond));
        }
        else {
          // SeekBar clamps the -1 up to its minimum, so the bar shows the start.
          seekBar.setProgress(currentSecond);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  }
  private ProgressUpdater progressUpdater = new ProgressUpdater();

  //-------------------------------------------------------------------------
  // Public methods
  //-------------------------------------------------------------------------

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // The activity title for analytics comes from its string resource; the type is the fixed
    // "Audio".
    return getString(R.string.Audio291157_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    String eventType = "Audio";
    return eventType;
  }

  @Override
  protected
  void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected
  boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected
  boolean isParentReachable()
  {
    // Delegates to the shared ParentChecker with the string "material".
    return parentResolver.isReachable(this, "material");
  }

  @Override
  public
  String[] getParentClassNamesArray()
  {
    // The parent activities are listed in the activity_000_classes string array.
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    return classNames;
  }

  /**
   * A swatch of -1 leaves the controls' background unchanged. themeColor is passed on, where -1
   * again means derive from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchRgb, final int themeColor)
  {
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;

      final LinearLayout layout =
          (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(themeColor);
  }

  @Override
  protected
  boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Builds the controls and the list, restores dialog and title state, then picks the playlist
   * source. When the manager is busy, the screen waits for its broadcast; an expandable list is
   * loaded from the saved file; otherwise the list is built straight from the resource arrays and
   * shown.
   */
  @Override
  public
  void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio291157_activity_title);

    ViewStub controlStub =
        (ViewStub)findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      controlStub.setInflatedId(View.NO_ID);
      if (controlStub.inflate() == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The list view must exist in audio_main, because it is used here without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeResId == -1) {
      themeResId = ResourceHelper.getAppNameResId(this);
    }

    boolean showDialog;
    if (savedInstanceState != null) {
      showingTrackInfo     = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml          = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem =
          (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A dialog counts as restored when a fetch was pending or the info dialog was open.
      showDialog = (pendingTrackInfoItem != null);
      showDialog = showDialog || showingTrackInfo;
      trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText           = savedInstanceState.getString("StatusText");
      // The restored title goes straight back into the view, so it survives recreation.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      showDialog = false;
    }

    pendingAutoplay = false;
    // While the manager is already loading, no new request is made; its PLAYLIST_ broadcasts will
    // deliver the list.
    if (!Audio291157_PlaylistManager.isLoading(this))
    {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio291157_track_types,
              R.array.Audio291157_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Load the saved playlist, accepting any age while a dialog is restored
        long maxAge;
        // With a dialog restored, the load passes 0. Otherwise it passes 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, which is one day.
        if (showingTrackInfo || showDialog) {
          maxAge = 0;
        }
        else {
          maxAge = 24 * 60 * 60 * 1000;
        }

        loadPlaylistWithMaxAge(maxAge);
      }
      else {
        // A list that needs no expansion is built in memory from the four arrays and shown at
        // once, without going through the manager.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Audio291157/playlist_773949_703316_291157";
        expander =
            expander.withResources(this, R.array.Audio291157_track_files,
                R.array.Audio291157_track_titles,
                R.array.Audio291157_track_descriptions,
                R.array.Audio291157_track_types);
        expander.source         = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode    = loadShuffleMode();
        expander.repeatMode     = loadRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    }
    else {
      // On a fresh start, expandability is worked out here so the refresh item is kept when it
      // applies; after recreation, the restored flags stand.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio291157_track_types,
                R.array.Audio291157_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If the manager is expanding right now, refresh progress is shown.
      if (Audio291157_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // The volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // First tint pass from the toolbar theme; onToolbarSwatchReady may apply a swatch color later.
    applyThemeColors(-1);
  }

  /**
   * Binds the audio service at most once per start cycle and registers the three receivers. Each
   * receiver is created only when its field is null, so repeated starts without a stop do not
   * register twice.
   */
  @Override
  protected
  void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent startIntent = new Intent(
          "com.melnedex.pbdsmguiyw.audio.action.START",
          null, this, AudioService.class);
      // Sends the same player type extra value as the play intent in onClick.
      startIntent.putExtra(
          "com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioServiceIntentFilter =
          new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
      audioServiceIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
      audioServiceIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
      audioServiceIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.broadcast.ERROR");
      audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter setRingtoneIntentFilter =
          new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
      setRingtoneIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
      setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistIntentFilter =
          new IntentFilter(
              "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction(
          "com.melnedex.pbdsmguiyw.Audio291157.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistIntentFilter);
      }
    }

    // Refreshes the seek bar with whatever service is known; before the bind connects, the bar is
    // disabled.
    updateSeekBar();
  }

  /**
   * Marks a configuration-change recreation; the next onPause clears the mark.
   */
  @Override
  public
  Object onRetainCustomNonConfigurationInstance()
  {
    configurationRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected
  void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves what onCreate reads back, so the keys must match on both sides. The scroll offset is
   * taken from the open info dialog and saved only while that dialog is showing.
   */
  @Override
  public
  void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The pending item is saved only when non-null, so its absence on restore means no fetch was
    // in progress.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected
  void onResume()
  {
    super.onResume();
  }

  /**
   * For an expandable list, refreshes the ad and asks the manager how it left off. An expanded
   * list is expanded again and a saved one is reloaded with a one-day maximum age; any other
   * status does nothing.
   */
  @Override
  protected
  void onRestart()
  {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio291157_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
      }
    }
  }

  /**
   * Saves the scroll position and playback state each time the screen is paused.
   */
  @Override
  protected
  void onPause()
  {
    super.onPause();

    // Save activity state
    savePlaybackState();
    configurationRetained = false;
  }

  /**
   * Saves the list unless the manager is already saving, and cancels the cache pass. It then
   * unbinds and resets both bind flags so onStart binds again, unregisters the receivers, and
   * drops the cached views.
   */
  @Override
  protected
  void onStop()
  {
    super.onStop();

    if (playlistExpandable &&
        !Audio291157_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar  = null;
    hideRefreshAction();
  }

  @Override
  protected
  void onUserLeaveHint()
  {
  }

  @Override
  public
  void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Back from the write-settings screen. If the permission is now held and a request is pending,
   * the request moves on to the storage permission step; if it is not held, the request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == WRITE_SETTINGS_ACTIVITY_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          handleStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 come from handleStoragePermission. A grant runs setAsSound for the stored
   * index; a denial does nothing. The pending request is cleared in every case, including codes
   * passed to the superclass.
   */
  @Override
  public
  void onRequestPermissionsResult(int requestCode, String[] permissions,
                                  int[] grantResults)
  {
    switch (requestCode) {
      case RINGTONE_ACTIVITY_REQUEST_CODE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case NOTIFICATION_SOUND_ACTIVITY_REQUEST_CODE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case ALARM_ACTIVITY_REQUEST_CODE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  //-----------------------------------------------------
  // Overridden Methods
  //-----------------------------------------------------

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The menu item's id carries the list position and its group the action, as set in
    // onCreateTrackContextMenu. The method returns true for each handled group even when that
    // group's preconditions fail and nothing happens.
    AudioItem   audioItem;
    Intent      intent;

    int itemIndex = item.getItemId();
    if (itemIndex == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    // The item id carries the list position and the group id carries the action. Menu.FIRST is 1,
    // so the groups added in onCreateTrackContextMenu are 1 ringtone, 2 notification, 3 alarm, 4
    // share and 6 track info.
    switch (item.getGroupId()) {
      // Pauses only when the row is the service's current track of this same list; other rows are
      // ignored.
      case 16: // Pause the track
        if (audioService != null &&
            playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(itemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              intent =
                  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      case 17: // Stop playing the track
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(itemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              intent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

      // On the current track of this list, the player seeks to 0 and the cached progress resets.
      // On any other track only the cached progress resets, which needs the cache service. Rows
      // are redrawn when something changed.
      case 18: // Rewind the track
        if (audioService != null && playlist != null) {
          boolean listChanged = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            listChanged = true;

            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
            }
          }
          else {
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
              listChanged = true;
            }
          }

          if (listChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Without a bound cache service, the delete goes through a started AudioCacheService intent
      // instead.
      case 19: // Remove the track from the cache
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              intent = new Intent(
                  "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra(
                  "com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      // Needs the bound cache service; without it nothing happens.
      case 13: // Cancel the download of the track
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Live streams and items that are not cacheable are not downloaded. The autoplay flag, the
      // third download argument or the AUTOPLAY extra, is true here and false in case 12.
      case 11: // Download and then play the track
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream())
          {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true);
            }
            else {
              intent = new Intent(
                  "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra(
                  "com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
              intent.putExtra(
                  "com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
              startService(intent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case 12: // Download the track only
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream())
          {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, false);
            }
            else {
              intent = new Intent(
                  "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra(
                  "com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
              intent.putExtra(
                  "com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 14: // Play the track.
        playTrackAt(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case 15: // Play the track.
        playTrackAt(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Only marks the item and shows the fetch dialog; onPrepareDialog then starts the request
      // that fits the item's type.
      case 6: // View Track Information
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_AUDIO_TRACK_FETCH_ID);
          }
        }
        break;

      // Ringtone, notification and alarm follow the same route: the write-settings permission
      // first, then the storage permission, then setAsSound.
      case 1: // Set as ringtone
      {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(RINGTONE_ACTIVITY_REQUEST_CODE, itemIndex);
          }
          else {
            showWriteSettingsRationale(RINGTONE_ACTIVITY_REQUEST_CODE, itemIndex);
          }
        }
        break;
      }

      case 2: // Set as notification sound
      {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(NOTIFICATION_SOUND_ACTIVITY_REQUEST_CODE,
                itemIndex);
          }
          else {
            showWriteSettingsRationale(NOTIFICATION_SOUND_ACTIVITY_REQUEST_CODE,
                itemIndex);
          }
        }
        break;
      }

      case 3: // Set as alarm tone
      {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(ALARM_ACTIVITY_REQUEST_CODE, itemIndex);
          }
          else {
            showWriteSettingsRationale(ALARM_ACTIVITY_REQUEST_CODE, itemIndex);
          }
        }
        break;
      }

      // Shares the item's now-playing text as plain text, falling back to the app name when that
      // text is empty. A missing item or list shows a toast instead.
      case 4: // Share
          if (shareEnabled) {
            Intent sendIntent = null;

            if (playlist != null) {
              audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying =
                      getString(R.string.listening_to,
                          ResourceHelper.getAppName(this, themeResId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast pendingToast =
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                pendingToast.show();
              }
            }
            else {
              Toast pendingToast =
                  Toast.makeText(this,
                      R.string.error_no_playlist, Toast.LENGTH_LONG);
              pendingToast.show();
            }

            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * When sharing is enabled, the share item is always shown as an action. The refresh item is kept
   * only when needRefreshAction is set, and a progress request made before the menu existed is
   * replayed.
   */
  @Override
  public
  boolean onCreateOptionsMenu(Menu menu)
  {
    boolean result = false;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  /**
   * The items handled here set result to true. Shuffle items, repeat items without a list, and
   * unmatched ids leave it false and also go to the superclass.
   */
  @Override
  public
  boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;

    switch (item.getItemId()) {
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track: {
        Toast pendingToast =
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG);
        pendingToast.show();
        result = true;
      } break;
      // Saves the list position first, then expands the list again from resources.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        result = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      // Shares the service's now-playing text when the player is prepared, adding the URI for a
      // remote item; otherwise it shares the text built for this list's current item. If both are
      // empty, the app name is used. Example: a prepared player reporting "Tune" shares
      // listening_to with "Tune".
      case R.id.share: {
        String currentTitle = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track)))
          {
            currentTitle = getString(R.string.listening_to, trackTitle);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (currentTitle.length() > 0) {
              currentTitle += " ";
            }
            currentTitle += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          String nowPlaying = buildNowPlayingText(audioItem);
          currentTitle = nowPlaying;
        }

        if (currentTitle.length() == 0) {
          currentTitle =
              getString(R.string.listening_to,
                  ResourceHelper.getAppName(this, themeResId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
        startActivity(sendIntent);
        result = true;
      } break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Stop is sent to the service whichever list it holds.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;
      default:
        break;
    }

    if (!result) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
   * the current choice.
   */
  @Override
  public
  boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean       result = false;
    MenuItem      item;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleMenu = item.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem shuffleItem = null;
        Playlist.ShuffleMode PlaylistMode = loadShuffleMode();
        if (PlaylistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
        }
        else {
          shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
        }

        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu   repeatMenu = item.getSubMenu();
      if (repeatMenu != null) {
        int       subitemId = R.id.repeat_mode_off;
        MenuItem  subitem = null;
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        switch (repeatMode) {
          case OFF:
            subitemId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            subitemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            subitemId = R.id.repeat_mode_single;
            break;
        }

        subitem = repeatMenu.findItem(subitemId);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }

    result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * Dialog 2 is the info dialog, built on a freshly inflated view. Dialog 3 is an indeterminate
   * progress dialog whose cancel stops the fetch.
   */
  @Override
  protected
  Dialog onCreateDialog(int id)
  {
    Dialog         dialog;

    switch (id) {

      case DIALOG_AUDIO_TRACK_INFO_ID:
        {
          trackInfoView =
              LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

          dialog =
              new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                          // Clearing the flag means the dialog is no longer treated as open when
                          // state is saved or the dialog is prepared.
                          showingTrackInfo = false;
                        }
                      })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                          showingTrackInfo = false;
                        }
                      })
                  .create();
        } break;

      case DIALOG_AUDIO_TRACK_FETCH_ID:
        ProgressDialog progDialog = new ProgressDialog(this);
        dialog = progDialog;

        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public
              void onCancel(DialogInterface dialog)
              {
                // Cancelling when no task is running leaves the pending item and the dialog as
                // they are.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(DIALOG_AUDIO_TRACK_FETCH_ID);
                }
              }
            });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Stops a fetch still in flight and the blinker, and drops the service reference.
   */
  @Override
  protected
  void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    blinker.stop();
  }

  /**
   * For dialog 2, fills each section from the trackInfo fields, hiding the heading, divider and
   * text of any empty one; this happens only while showingTrackInfo is true. For dialog 3, starts
   * the fetch for pendingTrackInfoItem.
   */
  @Override
  protected
  void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_AUDIO_TRACK_INFO_ID:
        {
          if (showingTrackInfo && trackInfoView != null) {
            TextView view;

            view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
              // An empty or null title shows the track_has_no_title string.
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                view.setText(trackInfoTitle);
              }
              else {
                view.setText(getString(R.string.track_has_no_title));
              }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View bar     = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (bar != null) {
                bar.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoArtist);
                view.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (bar != null) {
                bar.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            bar     = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (bar != null) {
                bar.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoAlbum);
                view.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (bar != null) {
                bar.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            bar     = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (bar != null) {
                bar.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoYear);
                view.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (bar != null) {
                bar.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            bar     = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (bar != null) {
                bar.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoShoutcast);
                view.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (bar != null) {
                bar.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            bar     = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (bar != null) {
                bar.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoDescription);
                view.setVisibility(View.VISIBLE);

                // The scroll restore is posted so that it runs after the text is laid out. It
                // happens only when a description is shown.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (bar != null) {
                bar.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }
          }
        } break;

        case DIALOG_AUDIO_TRACK_FETCH_ID:
        {
          // Example: a live stream whose URI equals lastBadHtml skips the request and shows the
          // item with empty metadata, while any other stream starts a MetadataTask.
          AudioItem audioItem = pendingTrackInfoItem;
          if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
              // Only query streams not already known to lack metadata.
              if (isNewBadHtml(audioItem.uri))  {
                pendingTrackInfoItem = audioItem;
                MetadataTask.ResultListener callback = new ExpandCallback(this, audioItem);
                MetadataTask task = new MetadataTask(callback);
                trackInfoTask = task;
                task.execute(audioItem.uri);
              }
              else {
                showTrackInfo(audioItem, StreamMetadata.empty());
              }
            }
            else {
              // Files go through TrackInfoCallback: assets through AssetInfoTask on an opened file
              // descriptor, and anything else through UrlInfoTask with the URI.
              pendingTrackInfoItem = audioItem;
              TrackInfoListener callback = new TrackInfoCallback(this, audioItem);

              if (audioItem.isAsset()) {
                String assetName = audioItem.uri;

                AssetInfoTask task = new AssetInfoTask(callback);
                trackInfoTask = task;
                try {
                  // Uses the playlist folder once the playlist is loaded. Asset names are relative
                  // to the playlist folder when one is set, for example folder "a" and asset
                  // "b.mp3" open "a/b.mp3".
                  String basePath = (playlist != null) ? playlist.folder : null;
                  if (basePath != null && !"".equals(basePath)) {
                    assetName = basePath + "/" + assetName;
                  }

                  AssetManager assets = getAssets();
                  // openFd throws IOException when the asset cannot be opened; the fallback then
                  // shows only the title and description.
                  AssetFileDescriptor afd = assets.openFd(assetName);
                  task.execute(afd);
                }
                catch (IOException e) {
                  e.printStackTrace();

                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if (handler != null) {
                    handler.post(new ResetTrackRunnable(this, audioItem));
                  }
                }
              }
              else {
                UrlInfoTask task = new UrlInfoTask(callback);
                trackInfoTask = task;
                task.execute(audioItem.uri);
              }
            }
          }
          else {
            // We should never get here.
            if (handler != null) {
              handler.post(new TrackInfoErrorRunnable(this));
            }
          }
        } break;
    }
  }

  /**
   * Play hands the list to the service and plays its current index, or 0 without a list. Pause and
   * stop go to the service. Previous and next go to the service when it holds this list and
   * otherwise move this list's position locally. The indicators cycle the modes.
   */
  @Override
  public void onClick(View view)
  {
    Intent        intent;

    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(
              "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
              ((playlist != null) ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          intent =
              new Intent(
                  audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          intent =
              new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // When isCurrentPlaylistPlaying is true, audioService is known to be non-null here.
        if (isCurrentPlaylistPlaying()) {
          intent =
              new Intent(
                  audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Moves the list's current position without playing anything; the redraw shows the new
          // current row.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast pendingToast =
              Toast.makeText(this,
                  R.string.error_no_playlist, Toast.LENGTH_LONG);
          pendingToast.show();
        }
      }
      else if (viewId == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          intent =
              new Intent(
                  audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast pendingToast =
              Toast.makeText(this,
                  R.string.error_no_playlist, Toast.LENGTH_LONG);
          pendingToast.show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode  = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Builds the long-press menu for a row. Each entry's group is Menu.FIRST plus an offset and its
   * item id is the position, which onContextItemSelected reads back. Track info is offered only
   * when the row has an item, and ringtone only when hasTelephony is true.
   */
  @Override
  public final
  void onCreateTrackContextMenu(ContextMenu contextMenu, int listPosition)
  {
    AudioItem audioItem;

    if (playlist != null && playlist.isValidIndex(listPosition)) {
      audioItem = playlist.getItem(listPosition);
      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);

        contextMenu.add(
            Menu.FIRST + 5, listPosition, Menu.NONE,
            R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(
            Menu.FIRST + 0, listPosition, Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(
            Menu.FIRST + 1, listPosition, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(
            Menu.FIRST + 2, listPosition, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(
            Menu.FIRST + 3, listPosition, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Negative positions are ignored; any other position plays that track.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position >= 0) {
      playTrackAt(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  //-------------------------------------------------------------------------
  // Activity request codes
  //-------------------------------------------------------------------------

  private static final int RINGTONE_ACTIVITY_REQUEST_CODE = 1;
  /**
   * The codes 1 to 3 serve both as permission request codes and as the keys of the
   * handleStoragePermission switch; 50 identifies the write-settings screen.
   */
  private static final int NOTIFICATION_SOUND_ACTIVITY_REQUEST_CODE = 2;
  private static final int ALARM_ACTIVITY_REQUEST_CODE = 3;
  private static final int WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

  //-------------------------------------------------------------------------
  // Dialog IDs
  //-------------------------------------------------------------------------

  private static final int DIALOG_AUDIO_TRACK_FETCH_ID  = 3;
  /**
   * Dialog ids given to showDialog, onCreateDialog and onPrepareDialog: 3 is the fetch progress
   * dialog and 2 is the info view.
   */
  private static final int DIALOG_AUDIO_TRACK_INFO_ID   = 2;
}
