/*
 * Runs a screen that plays one audio playlist through a bound AudioService. It keeps the screen's
 * Playlist in step with the service's copy, and it turns the service's broadcasts into play and
 * pause buttons, a seek bar, time labels and a title line. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, it comes from
 * Audio291199_PlaylistManager. That manager loads, expands and saves lists in the background and
 * reports back through PlaylistManagerReceiver broadcasts. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both playlists. A track's context menu sets ringtone,
 * notification or alarm sounds after permission checks, shares track text, shows a track info
 * dialog filled by background tasks, and drives cache downloads.
 */
package com.melnedex.pbdsmguiyw;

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
import android.support.v4.view.MenuItemCompat;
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

public class Audio291199
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  /**
   * Holds -1 until onCreate replaces it with ResourceHelper.getAppNameResId. It is then passed to
   * ResourceHelper.getAppName to build the fallback share text when no track label is available.
   */
  int defaultColor = -1;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver = null;
  private SetRingtoneReceiver ringtoneReceiver = null;
  /**
   * cacheService stays null until cacheServiceConnection connects. Every cache action below checks
   * it, and most fall back to starting AudioCacheService with an explicit intent instead.
   */
  private boolean cacheServiceBound = false;
  private AudioCacheService cacheService;
  /**
   * The bind started in onStart or playTrackAt arrives here. The service is taken from the binder,
   * the seek bar is refreshed, and the screen's playlist is reconciled with whatever the service
   * already holds.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose serviceRef holds an AudioService. Any other
      // binder type fails the cast with a ClassCastException.
      audioService = ((AudioService)((ServiceBinder) binder).serviceRef.get());
      serviceBound = true;

      // Runs before the playlist reconciliation below, so isPlayingThisPlaylist is still judged
      // against the list the activity built itself.
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.stop();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // When the service already plays an equivalent non-empty list, the activity adopts the
          // service's object. From then on both share one current index and playback state, and
          // the adapter is re-pointed at it. A different non-empty service list is left alone, so
          // it keeps playing.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no list or an empty one, so it takes the activity's list with auto
          // play turned off. Nothing starts sounding until a play action arrives.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // refreshPending asks for the first track to start once a service exists. It is cleared
        // straight after, so a later reconnect does not restart playback.
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // The indicators are drawn from the stored preferences through getShuffleMode and
      // getRepeatMode, not from either playlist object.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // On connect it keeps the service and calls requestPlay with the cache data file name. On
    // disconnect it drops the cache load task reference together with the bound flag.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = ((AudioCacheService)((ServiceBinder) binder).serviceRef.get());
      cacheServiceBound = true;
      cacheService.requestPlay("Audio291199_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheLoadTask = null;
    }
  };
  /**
   * These enum names are the defaults written into and read from the "PLAYLIST_MODE" and
   * "REPEAT_MODE" preference keys when nothing has been stored yet.
   */
  private static final String DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();
  private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();
  private static boolean autoStartEnabled = true;
  /**
   * A single static checker is shared by every instance of this screen and is consulted by
   * isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheSession cacheLoadTask;
  private CacheSyncTask cacheSyncTask;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that showRefreshAction was called before the options menu existed.
   * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag survives recreation
   * through the instance state bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private boolean refreshPending;
  private boolean retainingInstance;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  /**
   * Together these fields hold one sound request while permission screens are open. The request
   * code is the menu group (1 ringtone, 2 notification, 3 alarm) and the action code is the track
   * index. The value -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingActionCode = -1;
  private Toast toast = null;
  private int toolbarColor;
  private String statusText;
  /**
   * 0xDFFFFFFF is white at alpha 0xDF. applyColorTheme replaces both colours during onCreate and
   * again when the toolbar swatch arrives.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Set while a bind is in flight so that onStart does not bind a second time before
   * onServiceConnected runs. onStop clears it together with serviceBound.
   */
  private boolean serviceStarting = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  private boolean currentTimeVisible = false;
  /**
   * Each run flips the current time label between visible and invisible. The flag is toggled after
   * it is applied, so successive runs alternate. Nothing happens until currentTimeView has been
   * looked up.
   */
  private Blinker progressBlinker = new Blinker(new Runnable()
  {
    @Override
    public final void run() {
      if (Audio291199.this.currentTimeView != null) {
        if (Audio291199.this.currentTimeVisible) {
          Audio291199.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio291199.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio291199.this.currentTimeVisible = (!Audio291199.this.currentTimeVisible);
      }
    }
  });

  /**
   * Created during construction on the UI thread, so posted runnables run on the UI thread's
   * looper.
   */
  private final Handler handler = new Handler();

  /**
   * Polls the service once a second and copies its position into the seek bar and the current time
   * label. A position of -1 shows "0:00". It reschedules itself only while the service reports
   * isPlaying, so pausing ends the polling until updateSeekBar posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  private int displayRotation = -1;

  /**
   * The trackInfo strings hold the content of the info dialog (id 2). They are written by the
   * fetch callbacks, read by onPrepareDialog, and carried across recreation through
   * onSaveInstanceState.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingTrack is the item whose info is being fetched while the progress dialog (id 3) is up.
   * trackInfoTask is the task doing the fetch, kept so that cancel and onDestroy can stop it.
   */
  AudioItem pendingTrack;
  TrackInfoTask trackInfoTask;
  /**
   * Holds the URL of the last stream whose metadata request failed with code -3 or -1, which stops
   * isNewBadHtml from fetching it again. It is written from the MetadataTask error callback and
   * saved in the instance state.
   */
  volatile String lastBadHtml;

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions are ignored. Otherwise the track becomes current and is started through
    // playTrackAt.
    if (position >= 0) {
      playTrackAt(position);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each menu item's id is the track position and its group id is the action, which
    // onContextItemSelected decodes. An invalid index adds nothing. Group 6 (info) appears only
    // when the item exists, and group 1 (ringtone) only on phone-capable devices.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneMenuEnabled) && (isPhoneCapable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio291199_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes back from the system write-settings screen opened by
    // requestWriteSettingsPermission. resultCode is not consulted; canWriteSettings is asked
    // again. If access is still missing, the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingActionCode != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingActionCode);
        }
      } else {
        pendingRequestCode = -1;
        pendingActionCode = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      // Play hands the activity's list to the service and starts the list's current index, or 0
      // when there is no list. Pause and stop only send the matching service action.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          // Each command is an explicit intent built from the service's own action string and
          // class, delivered through startService.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service is playing this list, prev and next become service actions. Otherwise
        // only the local selection moves and the list is redrawn, and nothing starts playing.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes. The repeat button cycles OFF, then
        // ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled;
    // The item id is the track index set by onCreateTrackContextMenu. An id of -1 marks a menu
    // item that does not belong to a track, and it goes to the superclass.
    int trackIndex = item.getItemId();
    if (trackIndex != -1)
    {
      int groupId = item.getGroupId();
      switch (groupId) {
      case 1:
        // Setting a sound first needs WRITE_SETTINGS. When that is missing,
        // requestWriteSettingsPermission stores the group and index and resumes through
        // onActivityResult.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              String label = buildTrackLabel(track);
              if (label.length() == 0) {
                label = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
              }

              // Sharing a track sends a plain-text ACTION_SEND intent carrying the label from
              // buildTrackLabel. No intent is sent when the playlist or the item is missing.
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", label);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            track.type.isLiveStream();
            // Stores the item and opens the progress dialog (id 3). onPrepareDialog then reads
            // pendingTrack and starts the fetch that fills the info dialog.
            pendingTrack = track;
            showDialog(3);
          }
        }
        break;
      case 14:
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the track is the current one in the service's list. For any
        // other track the choice does nothing.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          // When the track is the one playing, restart it from 0 and reset its saved cache
          // progress. For any other track only the cache progress is reset, and only if the cache
          // service is bound. The list is redrawn only when one of these happened.
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String uri = playlist.getUri(trackIndex);
              cacheService.setItemProgress(uri, 0);
            }
            changed = true;
          } else if (cacheService != null) {
            String uri = playlist.getUri(trackIndex);
            cacheService.setItemProgress(uri, 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          // Groups 11 and 12 both download the track and differ only in the autoplay value sent.
          // Live streams and non-cacheable items are skipped. Without a bound cache service, the
          // request goes to AudioCacheService through the DOWNLOAD intent with FROM_URI and
          // AUTOPLAY extras.
          if ((track != null) && (track.isCacheable()) &&
            (!track.type.isLiveStream())) {
            if (cacheService != null) {
              cacheService.download(track.uri, false, true);
            } else {
              Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
              intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if ((track != null) && (track.isCacheable()) &&
            (!track.type.isLiveStream())) {
            if (cacheService != null) {
              cacheService.download(track.uri, false, false);
            } else {
              Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
              intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Unlike download and delete, cancelling has no intent fallback. It needs a bound cache
        // service.
        if ((playlist != null) && (cacheService != null)) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(track.uri);
            } else {
              Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        // An unknown group returns the superclass result at once and skips the handled = true
        // below.
        return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean trackInfoPending;
    setToolbarTitle(R.string.Audio291199_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // The controls come from a stub. setInflatedId(View.NO_ID) keeps the id declared
      // in the inflated layout.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Fields are null on a new instance, so the first lookup happens here. updatePlayButtons uses
    // the same lazy lookup, so either path can fill them.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The layout must provide R.id.recycler. Later code calls recyclerView.getAdapter() without a
    // null check.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = ResourceHelper.getAppNameResId(this);
    }

    if (savedInstanceState != null) {
      // A fetch that was still running counts as pending, just like an open info dialog. Either
      // one forces a zero maximum age on the saved playlist load below.
      boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      trackInfoPending = pendingTrack != null ? true : wasShowingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    // Cleared on every creation, so a restored screen never starts the first track on its own.
    refreshPending = false;
    // There are three paths. While the manager is busy loading, no second load starts. An
    // expandable list asks the manager for its saved copy. Otherwise the list is built from
    // resource arrays on this thread and shown at once.
    if (!Audio291199_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio291199_track_types, R.array.Audio291199_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. A saved playlist older than that is not
        // accepted. With the info dialog involved the age is 0 instead.
        long maxAge = (!showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L;
        loadSavedPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used by expandPlaylist, so lists built on either path carry the
        // same id.
        expander.id = "Audio291199/playlist_773949_703316_291199";
        Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio291199_track_files,
          R.array.Audio291199_track_titles, R.array.Audio291199_track_descriptions, R.array.Audio291199_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.className = getClass().getName();
        playlist = filledExpander.build();
        refreshPlaylistList();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start the flags are computed here. After recreation they were restored from
        // the bundle above.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291199_track_types, R.array.Audio291199_track_files);
      }
      if (Audio291199_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);
    // The string "window" is the value of Context.WINDOW_SERVICE.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing -1 makes applyColorTheme take the colours from the toolbar theme until
    // onToolbarSwatchReady supplies a text colour.
    applyColorTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Id 2 is the info dialog, whose view is kept in trackInfoView for onPrepareDialog. Both OK
    // and cancel clear showingTrackInfo, so a later recreation does not reopen it. Id 3 is the
    // progress dialog shown while info is being fetched.
    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
      break;
    case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the running fetch and removes the dialog, so the next showDialog(3)
            // builds it fresh and onPrepareDialog starts a new fetch. This happens only when a
            // task is running.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              Audio291199.this.removeDialog(3);
            }
          }
        });
        break;
      }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is offered, the item stays on the toolbar with its own icon. Otherwise it is
    // removed from the inflated menu.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      // refreshMenuItem is kept so that showRefreshAction and hideRefreshAction can expand or
      // collapse it. A request recorded before the menu existed is replayed here.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Builds "title (album, artist, year)" from the non-empty parts. For example, title "Intro",
   * album "Live" and artist "Band" give "Intro (Live, Band)". Remote items also get a space and
   * their URI. Without a title the URI is used, or an empty string. The result is always wrapped
   * in listening_to.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label;
    if (item != null) {
      label = item.title;
      if ((label != null) && (label.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          label = label + " (";
          if (hasAlbum) {
            label = label + album;
            if (hasArtist) {
              label = label + ", " + artist;
            }
            if (hasYear) {
              label = label + ", " + year;
            }
          }
          else if (hasArtist) {
            label = label + artist;
            if (hasYear) {
              label = label + ", " + year;
            }
          }
          else if (hasYear) {
            label = label + year;
          }
          label = label + ")";
        }
        if (item.isRemote()) {
          if (label.length() > 0) {
            label = label + " ";
          }
          label = label + item.uri;
        }
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          label = item.uri;
        } else {
          label = "";
        }
      }
    } else {
      label = "";
    }
    return getString(R.string.listening_to, label);
  }

  private void setSoundWithPermission(int requestCode, int trackIndex) {
    // The request is recorded first so that the permission callback and the rationale dialog can
    // find the group and track.
    pendingRequestCode = requestCode;
    pendingActionCode = trackIndex;

    // Storage write access is needed before any sound is set. With a rationale due, a dialog asks
    // first. Otherwise the runtime request is sent straight away. When access is already granted
    // the sound is set and the pending fields are cleared.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // The runtime request reuses the menu group (1 to 3) as its request code.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio291199.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            default:
              pendingRequestCode = -1;
              pendingActionCode = -1;
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingActionCode = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingActionCode = -1;
          }
        });
      } else {
        // The menu group (1 to 3) is the request code here, and onRequestPermissionsResult
        // switches on it.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else {
      // Each group maps to one RingtoneManager type. Any other code sets nothing, but the pending
      // fields are cleared either way.
      switch (requestCode) {
      case 1:
        setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingRequestCode = -1;
      pendingActionCode = -1;
    }
  }

  /**
   * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The maximum age
   * is in milliseconds, and 0 is passed while track info is involved.
   */
  private void loadSavedPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.LOAD", null, this, Audio291199_PlaylistManager.class);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291199_playlist.json");
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // The task references are cleared at once. The dialog work is posted to the UI thread handler,
    // because this can run from a fetch callback.
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio291199.this.removeDialog(3);
          String lineSeparator;
          // With no metadata or the empty value, only the item's title is shown and the stream
          // status section is hidden. Otherwise the song title is added under the item title after
          // a blank line.
          if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + lineSeparator + lineSeparator + metadata.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }

            // A non-zero status reads as online. Listener counts, peak, maximum and bitrate
            // follow, each on its own line.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
              lineSeparator +
              getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
              lineSeparator +
              getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
              lineSeparator +
              getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
              lineSeparator +
              getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Artist, album and year are cleared for streams. The scroll position resets to the top,
          // and the info dialog opens filled from these fields.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // Only SHUFFLE gets the active tint. SEQUENTIAL and any other value reset the icon and use the
    // inactive tint.
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    Playlist servicePlaylist;
    if (playlist != null) {
      // Turning shuffle on reshuffles the activity's list and redraws it. Turning it off only
      // changes the mode; no order is restored here.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      // The service's list gets the same mode. It is shuffled only when hasSameOrder finds its
      // order differs from the activity's list, or when there is no activity list.
      servicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ?
        !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // The preference is written with commit, so it is on disk before getShuffleMode reads it
    // again.
    SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // A toast appears only for a non-empty message. The options menu path passes null, so its
    // changes are silent.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      // ONE_TRACK uses the repeat-one icon. ALL_TRACKS shares the plain icon with OFF and differs
      // only by its active tint.
      switch (mode) {
      case OFF:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The service and the activity's list receive the mode separately, and the preference is
    // committed so later reads through getRepeatMode agree.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One click listener serves both buttons and tells them apart by the which argument. The
    // cancel listener covers back presses and touches outside the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void updatePlayButtons(boolean playing)
  {
    // The pause button is shown only while playing and only when the service is playing this
    // screen's list. Play and pause are never visible together.
    boolean showPause = playing;
    if ((showPause) && (!isPlayingThisPlaylist())) {
      showPause = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewBadHtml(String url) {
    // Returns false for a null URL or the URL of the last failed request, and onPrepareDialog then
    // skips the network fetch.
    return (url != null) && (!url.equals(lastBadHtml));
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // The request is stored before the dialog opens. Declining or cancelling clears it, and
    // accepting opens the system write-settings screen for this package with request code 50.
    pendingRequestCode = requestCode;
    pendingActionCode = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
          startActivityForResult(intent, 50);
          break;
        default:
          pendingRequestCode = -1;
          pendingActionCode = -1;
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestCode = -1;
          pendingActionCode = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingActionCode = -1;
      }
    });
  }

  // Hands the playlist to the service, keeping the service's current track selected where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Returns at once with no service or a null list. If the service holds a list that is neither
    // equal to the activity's list nor the same playlist as the new one, the service is left
    // untouched.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When isEqualTo holds against the activity's list, the index search is skipped and
        // only the playback state is copied below.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // For example, the service plays item X as index 3 but the new list holds X at index 5.
          // The index 3 check fails, indexOf finds 5, and 5 becomes current.
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only while it points at the item the service is
          // playing in the new list. Otherwise the playing item is looked up in the new list, first
          // as an item and then by URL.
          if ((!newPlaylist.isValidIndex(index)) || (!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state so that the row states still match
        // the player.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // This is reached also when the service had no list at all.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      // A single Toast object is reused, so rapid changes replace its text instead of queueing
      // several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void applyColorTheme(int color)
  {
    // -1 means the active colour comes from the toolbar theme's text colour. If the theme
    // attribute is missing, the previous activeColor stays. The inactive colour is the theme's
    // secondary text colour for that active colour, or the active colour itself.
    if (color == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
        activeColor = ThemeUtils.getTextColor(themedContext);
      }
    }
    else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
      inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
    }
    // Transport buttons and time labels take the active colour. Shuffle and repeat are reset to
    // the inactive tint here, and the indicator updates recolour them by mode.
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleLabel = (TextView)findViewById(R.id.track_title);
    if (titleLabel != null) {
      titleLabel.setTextColor(activeColor);
    }
    TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
    if (currentTimeLabel != null) {
      currentTimeLabel.setTextColor(activeColor);
    }
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
    if (totalTimeLabel != null) {
      totalTimeLabel.setTextColor(activeColor);
    }
  }

  private void setSoundFromItem(int trackIndex, int ringtoneType) {
    // "mounted" is the value of Environment.MEDIA_MOUNTED. The checks run in order: storage,
    // playlist, index, then live stream, then a ringtone on a device without a phone. Each failure
    // shows its own toast.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService does the work, given the item, the playlist folder and the
            // RingtoneManager type. Its result comes back as a broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    // The label is looked up once and then reused. The current time and title setters follow the
    // same lazy pattern.
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void playTrackAt(int index) {
    // The index becomes current even when playback does not start. Playback needs an adapter row
    // at that index and a service object.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar reload the title from the
      // service.
      trackTitleView = null;
      // If the service is not bound yet, it is bound with the same play intent, and
      // onServiceConnected refreshes the screen. Otherwise the seek bar is refreshed now.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getEventKey() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int type) {
    // Only the three RingtoneManager types used by the sound menu are valid. Any other value
    // throws IllegalArgumentException.
    String name;
    switch (type) {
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
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private void setTrackTitle(String title) {
    // statusText also holds the title for the instance state and for the no_track comparisons in
    // the service receiver.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  @Override
  protected void onDestroy()
  {
    // The fetch task is cancelled and references are dropped. Unbinding and receiver cleanup
    // happen earlier, in onStop.
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    progressBlinker.stop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    // The repeat items count as handled only when a list exists. The shuffle items are never
    // marked handled, so the superclass also receives them.
    switch (item.getItemId()) {
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved first, so refreshPlaylistList can return to it when the
      // expanded list arrives.
      saveListPosition();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.share:
      String text = "";
      // Share text prefers the service's now-playing text, but only when the service is prepared
      // and the text is not the no_track placeholder. A remote current item adds its URI. Without
      // a prepared service, the label of the list's current item is used.
      if ((audioService != null) && (audioService.isPrepared())) {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
          (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        text = buildTrackLabel(playlist.getCurrentItem());
      }
      // With nothing to say about a track, the text falls back to listening_to with the app name.
      if (text.length() == 0) {
        text = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
    }

    // The result is true when either this method or the superclass handled the item.
    if ((!handled) && (!super.onOptionsItemSelected(item))) {
      handled = false;
    } else {
      handled = true;
    }
    return handled;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll row and the track state are saved whenever the screen leaves the foreground, so
    // refreshPlaylistList can restore them.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // The five sections are artist, album, year, stream status and description. For each one, an
      // empty value hides its heading, divider and text. The title row is always shown, with a
      // fallback string when there is no title.
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The saved scroll offset is applied in a post, after the description text has been
              // laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio291199.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingTrack;
      if (item != null) {
        // A live stream fetches stream metadata, unless its URL is the last one that failed, in
        // which case the dialog opens at once with empty metadata.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrack = item;
            MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
              @Override
              public final void onMetadata(StreamMetadata metadata) {
                showTrackInfo(item, metadata);
              }

              // Only codes -3 and -1 keep the url in lastBadHtml; onMetadata follows with empty
              // metadata, which shows the dialog.
              @Override
              public final void onError(String url, int code)
              {
                if ((code == -3) || (code == -1)) {
                  lastBadHtml = url;
                }
              }
            };
            MetadataTask metadataTask = new MetadataTask(listener);
            trackInfoTask = metadataTask;
            metadataTask.execute(item.uri);
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          pendingTrack = item;
          // The file's title tag becomes the description, under the item's own title, and its
          // artist, album and year tags fill their rows.
          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public final void onTrackInfo(TrackInfo info) {
              // The progress dialog is removed before the info dialog opens. A null result leaves
              // artist, album and year blank and the description null.
              Audio291199.this.removeDialog(3);
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoDescription = info != null ? info.title : null;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String uri = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // For example, folder "audio" and URI "a.mp3" give the asset path "audio/a.mp3". A
              // null or empty folder uses the URI as it is.
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              assetTask.execute(getAssets().openFd(path));
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio291199.this.removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else {
            // Anything that is not an asset is read from its URI by UrlInfoTask, with the same
            // listener.
            UrlInfoTask urlTask = new UrlInfoTask(listener);
            trackInfoTask = urlTask;
            urlTask.execute(item.uri);
          }
        }
      } else if (handler != null) {
        // No pending track means there is nothing to fetch, so removal of the progress dialog is
        // posted to the handler.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The checked items follow the stored preferences. An unknown repeat mode checks "off".
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkedItem = shuffleMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId;
        switch (repeatMode) {
        case OFF:
          checkedId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          checkedId = R.id.repeat_mode_off;
        }
        MenuItem checkedItem = repeatMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from setSoundWithPermission and use the stored track index. The pending
    // fields are cleared after any result, even after codes passed to the superclass.
    switch (requestCode) {
    case 1:
      // A denied or empty result does nothing.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundFromItem(pendingActionCode, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundFromItem(pendingActionCode, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundFromItem(pendingActionCode, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestCode = -1;
    pendingActionCode = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are refreshed on return. EXPANDED re-expands from resources, SAVED
    // reloads with a one-day maximum age, and any other status changes nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio291199_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadSavedPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that a configuration change is retaining this instance. onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The scroll offset is read live from the dialog only while it is open. Otherwise no offset is
    // stored, and onCreate falls back to 0.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type is read again at every start. The bind uses the START action, and
    // BIND_AUTO_CREATE creates the service when it is not running.
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceStarting)) {
      serviceStarting = true;
      Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is registered once per start and unregistered in onStop. The null checks
    // prevent double registration.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
      filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
      filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
      filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Before the bind completes, audioService is null, so this disables the seek bar until
    // onServiceConnected runs.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop, unless the manager is already saving it.
    if ((playlistExpandable) && (!Audio291199_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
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
    // Views cached in fields are dropped so the next start looks them up again. The refresh action
    // is collapsed, and its pending replay flag is cleared.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // -1 means no background colour was found, and the controls keep their colour. The text colour
    // goes to applyColorTheme, where -1 again means the theme's colour.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Write-settings access became a runtime grant from API 23. Older devices always report true.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean isPhoneCapable() {
    boolean capable = true;
    // The string "phone" is the value of Context.TELEPHONY_SERVICE.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if (telephonyManager != null) {
      // With no TelephonyManager the device counts as phone-capable.
      capable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return capable;
  }

  private void showRefreshAction()
  {
    // Without a menu item yet, the request is stored in startProgressWhenReady and replayed by
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void updateSeekBar()
  {
    // The seek bar is looked up at every call. It is enabled only while the service plays this
    // screen's list.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        seekBar.setEnabled(true);
        // Once the service is prepared, the bar's range is the track duration and its progress is
        // the position. A value of -1 for either shows "0:00". The polling runnable restarts only
        // while playing.
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            String time = TimeFormatter.format(position);
            setCurrentTimeText(time);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          duration = audioService.getDuration();
          if (duration != -1) {
            String time = TimeFormatter.format(duration);
            setTotalTimeText(time);
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this list is playing. The time label follows the
        // thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if ((fromUser) &&
              (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.SAVE", null, this, Audio291199_PlaylistManager.class);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291199_playlist.json");
    // The list reaches the manager through its static current-playlist slot, which must be set
    // before the service starts.
    Audio291199_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291199_PlaylistManager.class);
    // The manager is seeded with a list carrying only id, source and modes. The resource array ids
    // and file name travel in the intent, and the expanded list comes back through a
    // PLAYLIST_EXPANDED broadcast.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio291199/playlist_773949_703316_291199";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();

    Audio291199_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291199_track_files);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291199_track_titles);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291199_track_descriptions);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291199_track_types);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291199_playlist.json");
    // With SAVE_AFTER_EXPANDING set, the manager writes the expanded list to the same JSON file
    // that loadSavedPlaylist reads.
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private void refreshPlaylistList() {
    if (recyclerView != null) {
      // The adapter is created once, and later lists are handed to it. The list then scrolls to
      // the row saved by saveListPosition.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio291199));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if ((refreshPending) && (playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean sameList = playlist.isSamePlaylist(servicePlaylist);
        // The first track starts only when the service is stopped, or paused on a different list.
        // A paused list that is the same one keeps its place.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
          playTrackAt(0);
        }
        refreshPending = false;
      }
    }
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    String name;
    if (prefs != null) {
      // The stored name must match a RepeatMode constant, or valueOf throws. The playlist and
      // service fallbacks are used only when there are no preferences.
      name = prefs.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE);
      mode = Playlist.RepeatMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
    String name;
    if (prefs != null) {
      // The stored name must match a ShuffleMode constant, or valueOf throws. The fallbacks are
      // the same as in getRepeatMode.
      name = prefs.getString("PLAYLIST_MODE", DEFAULT_PLAYLIST_MODE);
      mode = Playlist.ShuffleMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void saveListPosition()
  {
    if (layoutManager != null) {
      // -1 means no row is fully visible, and it is stored as row 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            // The list's playback state must not be null, because its name is stored. The current
            // index is saved together with it.
            AudioService.PlaybackState state = playlist.playbackState;
            editor.putString("playerState", state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    boolean playing = false;
    if ((audioService != null) && (playlist != null)) {
      // The result is true only when both objects exist and the service's list is the same
      // playlist as the activity's.
      playing = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return playing;
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results. LOADED and EXPANDED install the new list, NOT_LOADED falls back
   * to expanding from resources, ERROR may collapse the refresh action, and SAVED is ignored.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean repointService = true;
        // Decided before the playlist field is replaced. The service is re-pointed at the new list
        // only if it holds no playlist, or one isSamePlaylist with the old list, so a list it got elsewhere
        // keeps playing.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          repointService = false;
        }
        // The modes come from preferences, so the values stored inside a loaded list are
        // overridden by the user's current choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio291199_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved back right away.
          savePlaylist();
          if (repointService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Stops the blinking when the service is paused on this list.
          if ((audioService != null) && (isPlayingThisPlaylist())
            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (progressBlinker != null) {
              progressBlinker.stop();
            }
          }
        }
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean repointService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          repointService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio291199_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (repointService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh action collapses even when the manager returned no list.
        hideRefreshAction();
      }
      else if ((!"com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
        // ERROR_EXPANDING has an effect.
        String statusName = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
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

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's list, so another list's
   * events do not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist())
      {
        if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
          intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

          // The STATE extra must be a PlaybackState name; null or unknown text is ignored.
          AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
          if (state == null) {
            return;
          }
          // Preparing and Playing show pause and start the blinking. Stopped resets the bar and
          // clears a real title. Paused shows play and stops the blinking. Every state change
          // redraws the list afterwards.
          switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            updatePlayButtons(false);
            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // The no_track placeholder is kept. Any other title is blanked once playback stops.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();
            updatePlayButtons(true);
            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayButtons(false);
            if (progressBlinker != null) {
              progressBlinker.stop();
            }
            break;
          default:
            break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position extra defaults to 0 when it is missing.
            int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track placeholder. While stopped, a new text is blanked
          // unless the current title is already the placeholder.
          if ((text == null) || (text.length() == 0)) {
            text = getString(R.string.no_track);
          }
          else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }

          setTrackTitle(text);
        } else if ((!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action))
          && ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action))) {
          // Service error messages replace the title line, and a missing message leaves it as it
          // was.
          String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Runs in the background to bring cache records in line with the playlist and the player. owner
   * must be set before execute, because nothing else fills it. It returns whether anything
   * changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio291199 owner;

    CacheSyncTask() {}

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if ((owner.playlist != null) && (owner.cacheService != null)) {
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service plays another list, items are compared with AudioItem.empty() instead
          // of a real current item.
          AudioItem currentItem = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int count = owner.playlist.size();
          changed = false;
          // The loop checks isCancelled on every pass, so cancelling in onStop ends the walk
          // early.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              if (owner.cacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.cacheService.getItem(uri);
                // The downloaded flag is cleared when caching is disabled or the file at
                // getItemPath is missing. The URI checks come before the File is built.
                if ((cacheItem.downloaded) && ((!cacheEnabled) || (owner.cacheService == null) || (uri == null) || (uri.length() <= 0) ||
                  (!new File(owner.cacheService.getItemPath(uri)).exists()))) {
                  owner.cacheService.setItemDownloaded(uri, false);
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // A queued item is downloaded only with auto download on. A playing or streaming
                // record on a track that is not the current one is set to STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    owner.cacheService.download(item.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (
                  (!playingThisList) || (!isCurrent))) {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item takes the live state, STREAMING or PLAYING while playing and
              // PAUSED while paused.
              if ((playingThisList) && (isCurrent)) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (owner.audioService.isPaused()) {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = owner.playlist.size();
          changed = false;
          // Without a service, only the downloaded flags are checked. No play state is touched.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if ((owner.cacheService.hasItem(uri)) && (owner.cacheService.getItem(uri).downloaded)
                && ((!cacheEnabled) || (owner.cacheService == null) || (uri == null) || (uri.length() <= 0) ||
                (!new File(owner.cacheService.getItemPath(uri)).exists()))) {
                owner.cacheService.setItemDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        if (owner.playlist != null) {
          AudioCacheService service = owner.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task or an unchanged result skips the redraw. The result must be a non-null
      // Boolean.
      if ((!isCancelled()) && (changed.booleanValue()) && (owner.recyclerView != null)) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
