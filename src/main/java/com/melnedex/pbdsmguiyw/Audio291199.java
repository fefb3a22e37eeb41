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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Screen for one playlist built from the Audio291199 resource arrays. It drives playback through a
 * bound AudioService and lets each row be set as a ringtone, notification or alarm sound, shared,
 * downloaded or inspected.
 */
public class Audio291199
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  int defaultColor = -1;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver = null;
  private SetRingtoneReceiver ringtoneReceiver = null;
  private boolean cacheServiceBound = false;
  private AudioCacheService cacheService;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      // Assumes the binder is a ServiceBinder whose serviceRef holds an AudioService; any other
      // binder fails the cast.
      audioService = ((AudioService)((ServiceBinder) paramAnonymousIBinder).serviceRef.get());
      serviceBound = true;

      updateSeekBar();
      // A paused service means no progress is moving, so the blinking time label is halted.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.stop();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
          // When the service already plays a list with the same content, its instance is adopted.
          // This way the index changes the service makes show up in this list, and autostart is
          // turned off.
          if (playlist.isSamePlaylist(localPlaylist)) {
            playlist = localPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        } else {
          // The service has no usable playlist, so it gets this one, but with autostart off so
          // binding alone does not start playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A refresh asked for playback before the service was bound; the first track starts now
        // that it is.
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      cacheService = ((AudioCacheService)((ServiceBinder) paramAnonymousIBinder).serviceRef.get());
      cacheServiceBound = true;
      // The cache service starts on the cache file name as soon as it is bound.
      cacheService.requestPlay("Audio291199_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      cacheServiceBound = false;
      // Dropping the load task on disconnect keeps a stale task from being reused after a rebind.
      cacheLoadTask = null;
    }
  };
  private static final String DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();
  private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();
  private static boolean autoStartEnabled = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheSession cacheLoadTask;
  private CacheSyncTask cacheSyncTask;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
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
  private int pendingRequestCode = -1;
  private int pendingActionCode = -1;
  private Toast toast = null;
  private int toolbarColor;
  private String statusText;
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  private boolean currentTimeVisible = false;
  /**
   * Each tick flips the current-time label between visible and invisible. currentTimeVisible holds
   * the state for the next tick, and it starts false, so the first tick hides the label.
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

  private final Handler handler = new Handler();

  /**
   * Runs every 1000 ms while the service is playing. It stops rescheduling itself once playback
   * stops, so no extra cancel is needed on pause.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        int i;
        if (seekBar != null) {
          i = audioService.getPosition();
          // The service reports -1 when it has no position; the label then shows 0:00.
          if (i != -1) {
            seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          } else {
            seekBar.setProgress(i);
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

  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrack;
  TrackInfoTask trackInfoTask;
  volatile String lastBadHtml;

  @Override
  protected boolean isParentReachable()
  {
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
  public final void onTrackClick(int paramInt)
  {
    // Negative positions (RecyclerView's "no position") are ignored.
    if (paramInt >= 0) {
      playTrackAt(paramInt);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt) {
    if ((playlist != null) && (playlist.isValidIndex(paramInt))) {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null) {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // Menu group ids double as action codes for onContextItemSelected: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. The item id carries the track index.
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with telephony, matching the check in
      // setSoundFromItem.
      if ((ringtoneMenuEnabled) && (isPhoneCapable())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
    // screen. The permission is re-read with canWriteSettings instead of trusting the result code.
    if (paramInt1 == 50) {
      if (canWriteSettings()) {
        // -1 in either pending code means no request is waiting.
        if ((pendingRequestCode != -1) && (pendingActionCode != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingActionCode);
        }
      } else {
        // Declined on the settings screen, so the waiting request is dropped.
        pendingRequestCode = -1;
        pendingActionCode = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View paramView)
  {
    if (paramView != null) {
      int i = paramView.getId();
      if (i == R.id.play) {
        if (audioService != null) {
          // Play hands this activity's list to the service. It starts at the list's current index,
          // or 0 when there is no list.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int j = playlist != null ? playlist.getCurrentIndex() : 0;
          localIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", j);
          localIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
          startService(localIntent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (i == R.id.pause) {
        if (audioService != null) {
          Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
      } else if (i == R.id.stop) {
        if (audioService != null) {
          Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
      } else if (i == R.id.prev) {
        // While the service plays this list, prev and next go through the service so playback
        // follows. Otherwise only the local cursor moves and the highlight is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent localIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(localIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (i == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent localIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(localIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (i == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; the toast text names the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (i == R.id.indicator_repeat) {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (localRepeatMode) {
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
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    int i = paramMenuItem.getItemId();
    // An item id of -1 carries no track index, so the item goes straight to the superclass.
    if (i != -1)
    {
      int j = paramMenuItem.getGroupId();
      switch (j) {
      case 1:
        if (ringtoneMenuEnabled) {
          // Setting a system sound needs the WRITE_SETTINGS grant. Without it the user is sent to
          // grant it first, and the pending codes replay the request in onActivityResult.
          if (canWriteSettings()) {
            setSoundWithPermission(1, i);
          } else {
            requestWriteSettingsPermission(1, i);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, i);
          } else {
            requestWriteSettingsPermission(2, i);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, i);
          } else {
            requestWriteSettingsPermission(3, i);
          }
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          Intent localIntent = null;
          if (playlist != null) {
            AudioItem localAudioItem1 = playlist.getItem(i);
            if (localAudioItem1 != null) {
              String str3 = buildTrackLabel(localAudioItem1);
              // If the label comes out empty, a "listening to" line with the app name is shared
              // instead.
              if (str3.length() == 0) {
                str3 = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
              }

              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str3);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (localIntent != null) {
            startActivity(localIntent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem localAudioItem2 = playlist.getItem(i);
          if (localAudioItem2 != null) {
            localAudioItem2.type.isLiveStream();
            // The track is parked in pendingTrack. Showing dialog 3 makes onPrepareDialog start
            // the info fetch for it.
            pendingTrack = localAudioItem2;
            showDialog(3);
          }
        }
        break;
      case 14:
        playTrackAt(i);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrackAt(i);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop apply only when the service plays this list and the track is playable
        // here.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean bool1 = false;
          // Rewind seeks the service to 0 when it plays this list, and resets the cached resume
          // point either way. The list is redrawn only if something changed.
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String str4 = playlist.getUri(i);
              cacheService.setItemProgress(str4, 0);
            }
            bool1 = true;
          } else if (cacheService != null) {
            String str5 = playlist.getUri(i);
            cacheService.setItemProgress(str5, 0);
            bool1 = true;
          }
          if (bool1) {
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem localAudioItem3 = playlist.getItem(i);
          // Live streams and non-downloadable items are never downloaded.
          if ((localAudioItem3 != null) && (localAudioItem3.isCacheable()) &&
            (!localAudioItem3.type.isLiveStream())) {
            // If the cache service is bound it is called directly. Otherwise it is started with an
            // intent carrying the same URL and autoplay flag.
            if (cacheService != null) {
              cacheService.download(localAudioItem3.uri, false, true);
            } else {
              Intent localIntent2 = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              localIntent2.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", localAudioItem3.uri);
              // Group 11 downloads and then plays; group 12 below only downloads.
              localIntent2.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
              startService(localIntent2);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem localAudioItem4 = playlist.getItem(i);
          if ((localAudioItem4 != null) && (localAudioItem4.isCacheable()) &&
            (!localAudioItem4.type.isLiveStream())) {
            if (cacheService != null) {
              cacheService.download(localAudioItem4.uri, false, false);
            } else {
              Intent localIntent3 = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              localIntent3.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", localAudioItem4.uri);
              localIntent3.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
              startService(localIntent3);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; there is no intent fallback.
        if ((playlist != null) && (cacheService != null)) {
          AudioItem localAudioItem5 = playlist.getItem(i);
          if (localAudioItem5 != null) {
            cacheService.cancelDownload(localAudioItem5.uri);
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem localAudioItem6 = playlist.getItem(i);
          if (localAudioItem6 != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(localAudioItem6.uri);
            } else {
              Intent localIntent4 = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              localIntent4.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", localAudioItem6.uri);
              startService(localIntent4);
            }
          }
        }
        break;
      // Unknown groups return the superclass's answer directly, skipping the true below.
      default:
        return super.onContextItemSelected(paramMenuItem);
      }
      bool = true;
    } else {
      bool = super.onContextItemSelected(paramMenuItem);
    }
    return bool;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    boolean bool1;
    setToolbarTitle(R.string.Audio291199_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null) {
      // The controls come from a stub. setInflatedId(-1), the "no id" value, keeps the id declared
      // in the inflated layout.
      localViewStub.setLayoutResource(R.layout.music_controls);
      localViewStub.setInflatedId(-1);
      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(8);
      }
    }
    // Button fields may already be set, so they are looked up only when still null.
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
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler; this line and the ones after dereference it without a
    // check.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks defaultColor as not yet resolved.
    if (defaultColor == -1) {
      defaultColor = ResourceHelper.getAppNameResId(this);
    }

    if (paramBundle != null) {
      // Key names must match those written in onSaveInstanceState, including "LastBad7Html".
      boolean bool2 = showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = paramBundle.getString("LastBad7Html");
      pendingTrack = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // True while the info dialog is up or a fetch was in flight. In that case the saved playlist
      // is reloaded with a 0 age limit instead of one day.
      bool1 = pendingTrack != null ? true : bool2;
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    } else {
      bool1 = false;
    }
    // A fresh create never carries over an autostart request.
    refreshPending = false;
    // When the playlist manager is already loading, its broadcast will deliver the list, so no
    // second load is started here.
    if (!Audio291199_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio291199_track_types, R.array.Audio291199_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms = 24 h × 60 min × 60 s × 1000 ms, one day.
        long l = (!showingTrackInfo) && (!bool1) ? 86400000L : 0L;
        loadSavedPlaylist(l);
      } else {
        Playlist.PlaylistExpander localPlaylistExpander1 = new Playlist.PlaylistExpander(this);
        // This key must stay the same as the one in expandPlaylist.
        localPlaylistExpander1.id = "Audio291199/playlist_773949_703316_291199";
        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander1.withResources(this, R.array.Audio291199_track_files,
          R.array.Audio291199_track_titles, R.array.Audio291199_track_descriptions, R.array.Audio291199_track_types);
        localPlaylistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = getShuffleMode();
        localPlaylistExpander2.repeatMode = getRepeatMode();
        localPlaylistExpander2.className = getClass().getName();
        playlist = localPlaylistExpander2.build();
        refreshPlaylistList();
      }
    } else {
      if (paramBundle == null) {
        // On a fresh start during a load, the expandable flag is recomputed because no saved state
        // holds it.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291199_track_types, R.array.Audio291199_track_files);
      }
      if (Audio291199_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
    setVolumeControlStream(3);
    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attach(this, localLinearLayout);
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      displayRotation = localDisplay.getRotation();
    }

    // -1 asks applyColorTheme to take the colour from the toolbar theme.
    applyColorTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            // Both the button and cancel paths clear showingTrackInfo, so a later restore does not
            // reopen the dialog.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
      break;
    case 3:
      {
        ProgressDialog localProgressDialog = new ProgressDialog(this);
        localDialog = localProgressDialog;
        localProgressDialog.setMessage(getString(R.string.getting_track_info));
        localProgressDialog.setIndeterminate(true);
        localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            // Cancelling the progress dialog aborts the fetch, and removeDialog drops the cached
            // dialog so the next request builds a fresh one.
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
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (showShareAction) {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null) {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      paramMenu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      // showRefreshAction may have run before the menu existed; the deferred spinner is applied
      // now.
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  /**
   * Builds the share text, for example title "T", album "A", year "Y" gives "T (A, Y)", and artist
   * only gives "T (B)". The URL is appended after a space when the item shows it. With no title
   * the URL alone is used. The result is always wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem paramAudioItem)
  {
    String localObject;
    if (paramAudioItem != null) {
      localObject = paramAudioItem.title;
      if ((localObject != null) && (localObject.length() > 0)) {
        String str1 = paramAudioItem.album;
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.year;
        boolean bool1 = (str1 != null) && (str1.length() > 0);
        boolean bool2 = (str2 != null) && (str2.length() > 0);
        boolean bool3 = (str3 != null) && (str3.length() > 0);
        if ((bool1) || (bool2) || (bool3)) {
          localObject = localObject + " (";
          if (bool1) {
            localObject = localObject + str1;
            if (bool2) {
              localObject = localObject + ", " + str2;
            }
            if (bool3) {
              localObject = localObject + ", " + str3;
            }
          }
          else if (bool2) {
            localObject = localObject + str2;
            if (bool3) {
              localObject = localObject + ", " + str3;
            }
          }
          else if (bool3) {
            localObject = localObject + str3;
          }
          localObject = localObject + ")";
        }
        if (paramAudioItem.isRemote()) {
          if (localObject.length() > 0) {
            localObject = localObject + " ";
          }
          localObject = localObject + paramAudioItem.uri;
        }
      } else {
        String str4 = paramAudioItem.uri;
        if ((str4 != null) && (str4.length() > 0)) {
          localObject = paramAudioItem.uri;
        } else {
          localObject = "";
        }
      }
    } else {
      localObject = "";
    }
    String str4 = getString(R.string.listening_to, localObject);
    return str4;
  }

  private void setSoundWithPermission(int paramInt1, int paramInt2) {
    // Pending codes are stored first, because the rationale dialog and onRequestPermissionsResult
    // read them back.
    pendingRequestCode = paramInt1;
    pendingActionCode = paramInt2;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // The rationale is shown only when the user has already refused once; otherwise the system
      // prompt is raised directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            switch (paramAnonymousInt) {
            // -1 is the positive button and -2 the negative one. The runtime request reuses the
            // menu group (1 to 3) as its request code.
            case -1:
              ActivityCompat.requestPermissions(Audio291199.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            default:
              pendingRequestCode = -1;
              pendingActionCode = -1;
              break;
            case -2:
              pendingRequestCode = -1;
              pendingActionCode = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            pendingRequestCode = -1;
            pendingActionCode = -1;
          }
        });
      } else {
        // The request code is the menu group, so onRequestPermissionsResult knows which sound type
        // to set.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    } else {
      // Groups map to sound types by getRingtoneTypeName: 1 ringtone, 2 notification, while group
      // 3 becomes type 4, the alarm.
      switch (paramInt1) {
      case 1:
        setSoundFromItem(paramInt2, 1);
        break;
      case 2:
        setSoundFromItem(paramInt2, 2);
        break;
      case 3:
        setSoundFromItem(paramInt2, 4);
      }
      pendingRequestCode = -1;
      pendingActionCode = -1;
    }
  }

  private void loadSavedPlaylist(long paramLong) {
    Intent localIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.LOAD", null, this, Audio291199_PlaylistManager.class);
    // The same file name is used by load, save and expand.
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291199_playlist.json");
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  private void showTrackInfo(final AudioItem localAudioItem, final StreamMetadata metadata) {
    // Clearing these first means onSaveInstanceState no longer stores a fetch in progress.
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      // Posted to the handler, which is created on the main thread, so the dialog swap runs there
      // after the current callback returns.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio291199.this.removeDialog(3);
          String str;
          // With no usable metadata, only the item's title is shown and the stream section stays
          // hidden.
          if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            trackInfoTitle = localAudioItem.title;
            trackInfoShoutcast = "";
          }
          else
          {
            str = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              // Example: item title "X" and song "S" give "X", an empty line, then "S".
              trackInfoTitle = (localAudioItem.title + str + str + metadata.getSongTitle());
            } else {
              trackInfoTitle = localAudioItem.title;
            }

            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
              str +
              getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) +
              str +
              getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) +
              str +
              getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) +
              str +
              getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
          }
          // Stream metadata has no artist, album or year. Empty strings hide those sections in
          // onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = localAudioItem.description;
          // A new result always opens scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(localAudioItem.uri);
        }
      });
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode) {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (paramShuffleMode) {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      // SHUFFLE keeps whatever icon is already set and only tints it active.
      case SHUFFLE:
        localImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
    Playlist localObject;
    if (playlist != null) {
      playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
    if (audioService != null) {
      localObject = audioService.getPlaylist();
    } else {
      localObject = null;
    }
    if (localObject != null) {
      localObject.shuffleMode = paramShuffleMode;
      // The service's list is reshuffled only when it does not match the local list, which was
      // already shuffled just above.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ?
        !localObject.hasSameOrder(playlist) : true)) {
        localObject.shuffle();
      }
    }
    updateShuffleIndicator(paramShuffleMode);
    // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back with valueOf.
    // commit writes synchronously.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode) {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      // The service gets the new mode first so playback follows it even if the local list is null.
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    localBuilder.setMessage(paramString);
    // The same click listener serves both buttons and tells them apart by the button code.
    localBuilder.setPositiveButton(android.R.string.ok, paramOnClickListener);
    localBuilder.setNegativeButton(android.R.string.cancel, paramOnClickListener);
    localBuilder.setOnCancelListener(paramOnCancelListener);
    AlertDialog localDialog = localBuilder.create();
    localDialog.show();
  }

  private void updatePlayButtons(boolean paramBoolean)
  {
    boolean bool = paramBoolean;
    // Playing only counts when the service plays this list. Exactly one of play and pause is
    // visible.
    if ((bool) && (!isPlayingThisPlaylist())) {
      bool = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (bool) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (bool) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewBadHtml(String paramString) {
    // True for any non-null URL other than the last one that returned bad HTML; null is never new.
    boolean bool = (paramString != null) && (!paramString.equals(lastBadHtml));
    return bool;
  }

  private void requestWriteSettingsPermission(int paramInt1, int paramInt2) {
    pendingRequestCode = paramInt1;
    pendingActionCode = paramInt2;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
        switch (paramAnonymousInt) {
        case -1:
          // Opens the system write-settings page for this package; the result returns to
          // onActivityResult with code 50.
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
          startActivityForResult(localIntent, 50);
          break;
        default:
          pendingRequestCode = -1;
          pendingActionCode = -1;
          break;
        case -2:
          pendingRequestCode = -1;
          pendingActionCode = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
        pendingRequestCode = -1;
        pendingActionCode = -1;
      }
    });
  }

  // Hands the playlist to the service, keeping the service's current track selected where possible
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Hands the playlist to the service. The service keeps its own playlist, and keeps its current
    // track selected, unless this list matches it.
    if ((audioService != null) && (paramPlaylist != null)) {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null) {
        Playlist.checkState();
        // When isEqualTo holds against the activity's list, the index search is skipped and
        // only the playback state is copied below.
        if (!localPlaylist.isEqualTo(playlist)) {
          // If the service holds a playlist with different content, the service is left untouched
          // and keeps playing its own list.
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          // The service's own index is kept only while it points at the item the service is
          // playing in the new list. Otherwise the playing item is looked up in the new list, first
          // as an item and then by URL.
          if ((!paramPlaylist.isValidIndex(i)) || (!AudioItem.areSame(paramPlaylist.getItem(i), audioService.getCurrentItem()))) {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null) {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            } else {
              i = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current position as it was.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        paramPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Reached when the service had no playlist or holds one with the same content; the new list
      // replaces it there.
      audioService.setPlaylist(paramPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String paramString) {
    if ((paramString != null) && (paramString.length() > 0)) {
      // One Toast is reused, so quick mode changes replace the text instead of queueing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(paramString);
        toast.show();
      }
    }
  }

  private void applyColorTheme(int paramInt)
  {
    if (paramInt == -1) {
      // With -1 the active colour is resolved from the toolbar_theme attribute. If that attribute
      // is missing, the previous active colour stays.
      int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (i != 0) {
        Context j = ThemeUtils.getThemedContext(this, i);
        activeColor = ThemeUtils.getTextColor(j);
      }
    }
    else {
      activeColor = paramInt;
    }
    // The inactive colour falls back to the active one when the theme gives no separate value.
    inactiveColor = activeColor;
    int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (i != 0) {
      Context j = ThemeUtils.getThemedContext(this, i);
      int k = activeColor;
      inactiveColor = ThemeUtils.getSecondaryTextColor(j, k);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(activeColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(activeColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      // Shuffle and repeat start tinted inactive; updateShuffleIndicator and updateRepeatIndicator
      // re-tint them for the real modes.
      localImageView5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(activeColor);
    }
  }

  private void setSoundFromItem(int paramInt1, int paramInt2) {
    // The service copies the sound to external storage, so the storage must be mounted.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem localAudioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(paramInt1)) {
          localAudioItem = playlist.getItem(paramInt1);
        }
        if (localAudioItem != null) {
          // Live streams cannot become system sounds.
          if (localAudioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
          }
          else if ((!isPhoneCapable()) && (paramInt2 == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String paramString) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(paramString);
    }
  }

  private void playTrackAt(int paramInt) {
    if (playlist != null) {
      // The index is set even when the adapter has no such row, so the local cursor still moves.
      playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null) != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached title view makes updateSeekBar refresh the title for the new track.
      trackTitleView = null;
      // If the service is not bound yet, it is bound as well so the controls attach once it
      // connects.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(localIntent, audioServiceConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String paramString) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(paramString);
    }
  }

  private static String getEventKey() {
    // Always "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int paramInt) {
    String str;
    switch (paramInt) {
    case 1:
      str = getString(R.string.ringtone);
      break;
    case 2:
      str = getString(R.string.notification_sound);
      break;
    case 4:
      str = getString(R.string.alarm_sound);
      break;
    default:
      // Only 1, 2 and 4 are valid here, so callers must map menu groups through the switch in
      // setSoundWithPermission.
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return str;
  }

  private void setTrackTitle(String paramString) {
    // statusText is kept so the title survives a restart through the saved state.
    statusText = paramString;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(paramString);
    }
  }

  @Override
  protected void onDestroy()
  {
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
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = false;
    switch (paramMenuItem.getItemId()) {
    case R.id.repeat_mode_single:
      // Repeat items are handled only when a playlist exists; otherwise the superclass gets them.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      break;
    case R.id.shuffle_mode_on:
      // Shuffle items leave the result false, so the return value comes from the superclass.
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
      break;
    case R.id.refresh:
      // Scroll position is saved first, so refreshPlaylistList restores it after the list is
      // rebuilt.
      saveListPosition();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    case R.id.share:
      String str2 = "";
      // The service's now-playing text is preferred once it is prepared. The "no track"
      // placeholder is never shared.
      if ((audioService != null) && (audioService.isPrepared())) {
        String str3 = audioService.getNowPlayingText();
        if ((str3 != null) && (str3.length() > 0) &&
          (!str3.equals(getString(R.string.no_track)))) {
          str2 = getString(R.string.listening_to, new Object[] { str3 });
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote())) {
          if (str2.length() > 0) {
            str2 = str2 + " ";
          }
          str2 = str2 + localAudioItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        str2 = buildTrackLabel(playlist.getCurrentItem());
      }
      if (str2.length() == 0) {
        str2 = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
      }

      Intent localIntent1 = new Intent("android.intent.action.SEND");
      localIntent1.setType("text/plain");
      localIntent1.putExtra("android.intent.extra.TEXT", str2);
      startActivity(localIntent1);
      bool = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent localIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(localIntent2);
      }
      bool = true;
    }

    // The result is true if this method or the superclass handled the item.
    if ((!bool) && (!super.onOptionsItemSelected(paramMenuItem))) {
      bool = false;
    } else {
      bool = true;
    }
    return bool;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves scroll position and playback state every time the screen leaves the foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2) {
      // Each section (heading, divider, text) is shown only when its value is non-empty.
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView localTextView1 = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            localTextView1.setText(trackInfoTitle);
          } else {
            localTextView1.setText(getString(R.string.track_has_no_title));
          }
        }
        View localView1 = trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null) {
            localTextView2.setText(trackInfoArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }
        View localView3 = trackInfoView.findViewById(R.id.album_heading);
        View localView4 = trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (localView3 != null) {
            localView3.setVisibility(View.VISIBLE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.VISIBLE);
          }
          if (localTextView3 != null) {
            localTextView3.setText(trackInfoAlbum);
            localTextView3.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView3 != null) {
            localView3.setVisibility(8);
          }
          if (localView4 != null) {
            localView4.setVisibility(8);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(8);
          }
        }
        View localView5 = trackInfoView.findViewById(R.id.year_heading);
        View localView6 = trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (localView5 != null) {
            localView5.setVisibility(View.VISIBLE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.VISIBLE);
          }
          if (localTextView4 != null) {
            localTextView4.setText(trackInfoYear);
            localTextView4.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (localView5 != null) {
            localView5.setVisibility(8);
          }
          if (localView6 != null) {
            localView6.setVisibility(8);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(8);
          }
        }
        View localView7 = trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (localView7 != null) {
            localView7.setVisibility(View.VISIBLE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.VISIBLE);
          }
          if (localTextView5 != null) {
            localTextView5.setText(trackInfoShoutcast);
            localTextView5.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (localView7 != null) {
            localView7.setVisibility(8);
          }
          if (localView8 != null) {
            localView8.setVisibility(8);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(8);
          }
        }
        View localView9 = trackInfoView.findViewById(R.id.description_heading);
        View localView10 = trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (localView9 != null) {
            localView9.setVisibility(View.VISIBLE);
          }
          if (localView10 != null) {
            localView10.setVisibility(View.VISIBLE);
          }
          if (localTextView6 != null) {
            localTextView6.setText(trackInfoDescription);
            localTextView6.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // The scroll restore is posted so it runs after the dialog has laid out its text.
              localScrollView.post(new Runnable() {
                @Override
                public final void run() {
                  localScrollView.scrollTo(0, Audio291199.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (localView9 != null) {
            localView9.setVisibility(8);
          }
          if (localView10 != null) {
            localView10.setVisibility(8);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(8);
          }
        }
      }
    } else if (paramInt == 3) {
      final AudioItem localAudioItem = pendingTrack;
      if (localAudioItem != null) {
        if (localAudioItem.type.isLiveStream()) {
          // A live URL that last returned bad HTML is not fetched again; empty metadata is shown
          // directly.
          if (isNewBadHtml(localAudioItem.uri)) {
            pendingTrack = localAudioItem;
            MetadataTask.ResultListener localListener = new MetadataTask.ResultListener() {
              @Override
              public final void onMetadata(StreamMetadata paramAnonymousStreamMetadata) {
                showTrackInfo(localAudioItem, paramAnonymousStreamMetadata);
              }

              // Only codes -3 and -1 keep the url in lastBadHtml; onMetadata follows with empty
              // metadata, which shows the dialog.
              @Override
              public final void onError(String paramAnonymousString, int paramAnonymousInt)
              {
                if ((paramAnonymousInt == -3) || (paramAnonymousInt == -1)) {
                  lastBadHtml = paramAnonymousString;
                }
              }
            };
            MetadataTask localStreamInfoTask = new MetadataTask(localListener);
            trackInfoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem.uri });
          } else {
            showTrackInfo(localAudioItem, StreamMetadata.empty());
          }
        } else {
          pendingTrack = localAudioItem;
          // The file's title tag becomes the description, under the item's own title.
          TrackInfoListener localListener = new TrackInfoListener() {
            @Override
            public final void onTrackInfo(TrackInfo paramAnonymousTrackInfo) {
              Audio291199.this.removeDialog(3);
              trackInfoTitle = localAudioItem.title;
              trackInfoShoutcast = "";
              trackInfoDescription = paramAnonymousTrackInfo != null ? paramAnonymousTrackInfo.title : null;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          if (localAudioItem.isAsset()) {
            AssetInfoTask localAssetInfoTask = new AssetInfoTask(localListener);
            trackInfoTask = localAssetInfoTask;
            try {
              String str2 = localAudioItem.uri;
              String str4 = (playlist != null) ? playlist.folder : null;
              // Assets live under the playlist folder when one is set. For example, folder "f" and
              // url "a.mp3" open "f/a.mp3".
              String str3 = (str4 != null) && (!"".equals(str4)) ? str4 + "/" + str2 : str2;
              localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            } catch (IOException localIOException) {
              // An unreadable asset falls back to the item's own title and description.
              localIOException.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio291199.this.removeDialog(3);
                    trackInfoTitle = localAudioItem.title;
                    trackInfoShoutcast = "";
                    trackInfoDescription = localAudioItem.description;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else {
            UrlInfoTask localUrlInfoTask = new UrlInfoTask(localListener);
            trackInfoTask = localUrlInfoTask;
            localUrlInfoTask.execute(new String[] { localAudioItem.uri });
          }
        }
      } else if (handler != null) {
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
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem != null) {
      SubMenu localSubMenu1 = localMenuItem.getSubMenu();
      if (localSubMenu1 != null) {
        // The submenu checks mirror the stored modes each time the menu opens.
        int k = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem localMenuItem3 = localSubMenu1.findItem(k);
        if (localMenuItem3 != null) {
          localMenuItem3.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem2 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem2 != null) {
      SubMenu localSubMenu2 = localMenuItem2.getSubMenu();
      if (localSubMenu2 != null) {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int m;
        switch (localRepeatMode) {
        case OFF:
          m = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          m = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          m = R.id.repeat_mode_all;
          break;
        default:
          m = R.id.repeat_mode_off;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(m);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt) {
    case 1:
      // 0 is PERMISSION_GRANTED. A denied or empty result does nothing.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSoundFromItem(pendingActionCode, 1);
      }
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSoundFromItem(pendingActionCode, 2);
      }
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSoundFromItem(pendingActionCode, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }

    // Pending codes are cleared for every request code, including those passed to the superclass.
    pendingRequestCode = -1;
    pendingActionCode = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are reloaded. EXPANDED re-expands; SAVED reloads with a one-day
    // age limit.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio291199_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadSavedPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Recorded during a configuration change; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (pendingTrack != null) {
      AudioItem localAudioItem = pendingTrack;
      paramBundle.putParcelable("GettingTrackInfo", localAudioItem);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Scroll position is captured only while the info dialog is open, because the view is read
    // from it.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceStarting blocks a second bind while one is still pending. The bind does not start the
    // service, so an idle service is not kept alive.
    if ((!serviceBound) && (!serviceStarting)) {
      serviceStarting = true;
      Intent localIntent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
      bindService(localIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is registered once and set to null again in onStop, so registrations stay
    // paired.
    if (audioServiceReceiver == null) {
      IntentFilter localIntentFilter1 = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, localIntentFilter1);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter localIntentFilter2 = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, localIntentFilter2);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter localIntentFilter3 = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, localIntentFilter3);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop unless a save is already running.
    if ((playlistExpandable) && (!Audio291199_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding here lets the service stop when nothing else uses it; the flags allow a fresh bind
    // in onStart.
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
    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no toolbar colour; only the control tint is then updated.
    if (paramInt1 != -1) {
      toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(paramInt2);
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
    boolean bool = true;
    // Below API 23 the WRITE_SETTINGS permission is granted at install, so it counts as granted.
    if (Build.VERSION.SDK_INT >= 23) {
      bool = Settings.System.canWrite(this);
    }
    return bool;
  }

  private boolean isPhoneCapable() {
    boolean bool = true;
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    if (localTelephonyManager != null) {
      // 0 is PHONE_TYPE_NONE. With no TelephonyManager the device counts as phone-capable.
      bool = localTelephonyManager.getPhoneType() != 0;
    }
    return bool;
  }

  private void showRefreshAction()
  {
    // Before the menu exists, the spinner request is kept in startProgressWhenReady;
    // onCreateOptionsMenu applies it and saved state carries it.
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
    // The seek bar is looked up on every call because onStop drops the cached one.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int i = audioService.getDuration();
          // The maximum is the duration, in the same units as getPosition and
          // TimeFormatter.format.
          seekBar.setMax(i);
          // The title is taken from the service only when the cached title view was cleared, for
          // example by playTrackAt.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int j = audioService.getPosition();
          if (j != -1) {
            seekBar.setProgress(j);
            String str = TimeFormatter.format(j);
            setCurrentTimeText(str);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          i = audioService.getDuration();
          if (i != -1) {
            String str = TimeFormatter.format(i);
            setTotalTimeText(str);
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
            // Only user drags seek, and only while this list is playing; otherwise just the label
            // follows the thumb.
            if ((paramAnonymousBoolean) &&
              (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(paramAnonymousInt);
              }
              setCurrentTimeText(TimeFormatter.format(paramAnonymousInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        // The bar is disabled while the service plays another list or is unbound.
        seekBar.setEnabled(false);
      }
    }
  }

  private void savePlaylist() {
    Intent localIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.SAVE", null, this, Audio291199_PlaylistManager.class);
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291199_playlist.json");
    // The intent carries only the file name, so the playlist is handed over through the manager's
    // static field before the service starts.
    Audio291199_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }

  private void expandPlaylist() {
    Intent localIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291199_PlaylistManager.class);
    // The manager gets an empty template with the same key and modes. It fills the template from
    // the resource arrays and saves it, and the spinner runs until EXPANDED or an error arrives.
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.id = "Audio291199/playlist_773949_703316_291199";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.className = getClass().getName();

    Audio291199_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291199_track_files);
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291199_track_titles);
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291199_track_descriptions);
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291199_track_types);
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291199_playlist.json");
    localIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }

  private void refreshPlaylistList() {
    if (recyclerView != null) {
      // The adapter is created once; later refreshes only swap its playlist.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio291199));
      } else {
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (localPlaylistAdapter != null) {
          localPlaylistAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        // Restores the row saved by saveListPosition, or the top when none was saved.
        int i = localSharedPreferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(i);
        }
      }
      if ((refreshPending) && (playlist != null) && (audioService != null)) {
        Playlist localPlaylist = audioService.getPlaylist();
        boolean bool = playlist.isSamePlaylist(localPlaylist);
        // A pending refresh starts the first track only if the service is stopped, or paused on a
        // different list.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrackAt(0);
        }
        refreshPending = false;
      }
    }
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", 0);
    String str;
    if (localSharedPreferences != null) {
      // The stored text must be a RepeatMode name, which setRepeatMode writes with name(). The
      // default is OFF.
      str = localSharedPreferences.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE);
      localRepeatMode = Playlist.RepeatMode.valueOf(str);
    }
    // The playlist, the service, then OFF are used only when no preferences exist.
    if (localRepeatMode == null) {
      if (playlist != null) {
        localRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        localRepeatMode = audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", 0);
    String str;
    if (localSharedPreferences != null) {
      str = localSharedPreferences.getString("PLAYLIST_MODE", DEFAULT_PLAYLIST_MODE);
      localShuffleMode = Playlist.ShuffleMode.valueOf(str);
    }
    if (localShuffleMode == null) {
      if (playlist != null) {
        localShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        localShuffleMode = audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }

  private void saveListPosition()
  {
    if (layoutManager != null) {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible; the top is stored instead.
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", i);
          if (playlist != null) {
            AudioService.PlaybackState localPlaybackState = playlist.playbackState;
            localEditor.putString("playerState", localPlaybackState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    boolean bool = false;
    // False while unbound or without a playlist.
    if ((audioService != null) && (playlist != null)) {
      bool = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return bool;
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(str);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1)) {
        boolean bool = true;
        // Decided before the playlist field is replaced. The service is re-pointed at the new list
        // only if it holds no playlist, or one isSamePlaylist with the old list, so a list it got elsewhere
        // keeps playing.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          bool = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = getShuffleMode();

        Playlist localPlaylist1 = Audio291199_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null) {
          playlist = localPlaylist1;
          // Repeat and shuffle come from preferences, not from the loaded file, so the user's last
          // choice wins over what was saved with the list.
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (bool) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if ((audioService != null) && (isPlayingThisPlaylist())
            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (progressBlinker != null) {
              progressBlinker.stop();
            }
          }
        }
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1)) {
        // No saved playlist was usable, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        boolean bool = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          bool = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = getShuffleMode();

        Playlist localPlaylist4 = Audio291199_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist4 != null) {
          playlist = localPlaylist4;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // No savePlaylist call here, because expandPlaylist already asked the manager to save
          // after expanding.
          if (bool) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Ends the refresh spinner whether or not the manager produced a playlist.
        hideRefreshAction();
      }
      else if ((!"com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
        && ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str4 = paramIntent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
        if (str4 != null) {
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str4);
          switch (localPlaylistStatus) {
          // Only a failed expansion needs UI work: without this the spinner stays on.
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str1 = paramIntent.getAction();
      // Broadcasts are ignored unless the service is playing this screen's playlist, so these
      // controls never mirror other playback.
      if (isPlayingThisPlaylist())
      {
        if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(str1)) {
          String str2 = paramIntent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
          paramIntent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

          // The STATE extra must be a PlaybackState name; null or unknown text is ignored.
          if (str2 == null) {
            return;
          }
          AudioService.PlaybackState localState;
          try {
            localState = AudioService.PlaybackState.valueOf(str2);
          } catch (IllegalArgumentException localIllegalArgumentException) {
            return;
          }
          switch (localState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // The pause button shows while preparing, so a second tap does not queue another play.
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

            // The title is cleared on stop, but the "no track" placeholder is left in place.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateSeekBar also restarts the once-a-second progressUpdater, which stops
            // rescheduling itself when playback stops.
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

          // Rows show per-track playing state, so every state change redraws the list.
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(str1)) {
          if (seekBar != null) {
            int k = paramIntent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
            seekBar.setProgress(k);
            setCurrentTimeText(TimeFormatter.format(k));
          }
        } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1)) {
          String str2 = paramIntent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
          // An empty now-playing text falls back to the "no track" placeholder. While stopped, a
          // real text is blanked unless the title already shows the placeholder.
          if ((str2 == null) || (str2.length() == 0)) {
            str2 = getString(R.string.no_track);
          }
          else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            str2 = "";
          }

          setTrackTitle(str2);
        } else if ((!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(str1))
          && ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(str1))) {
          String str2 = paramIntent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
          if (str2 != null) {
            setTrackTitle(str2);
          }
        }
      }
    }
  }

  /**
   * Walks the playlist off the main thread to make the cache entries agree with the files on disk
   * and with the service's playback. Returns whether any entry changed.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio291199 owner;

    CacheSyncTask() {}

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean bool5;
      if ((owner.playlist != null) && (owner.cacheService != null)) {
        boolean bool1 = CachePreferences.isCacheEnabled();
        boolean bool2 = CachePreferences.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean bool3 = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem localAudioItem1 = bool3 ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int m = owner.playlist.size();
          bool5 = false;
          // Cancellation is checked before each item so a stopped task ends quickly.
          for (int n = 0; (n < m) && (!isCancelled()); n++) {
            AudioItem localAudioItem2 = owner.playlist.getItem(n);
            if (localAudioItem2 != null) {
              String str3 = localAudioItem2.uri;
              boolean bool7 = localAudioItem2.isSameAs(localAudioItem1);

              if (owner.cacheService.hasItem(str3)) {
                CacheItem localCacheItem = owner.cacheService.getItem(str3);
                // A downloaded flag is dropped when storage is unavailable, the URL is empty or
                // the cached file is gone.
                if ((localCacheItem.downloaded) && ((!bool1) || (owner.cacheService == null) || (str3 == null) || (str3.length() <= 0) ||
                  (!new File(owner.cacheService.getItemPath(str3)).exists()))) {
                  owner.cacheService.setItemDownloaded(str3, false);
                  bool5 = true;
                }

                CacheItem.CacheState localCacheState7 = localCacheItem.state;

                // With auto-download on, queued items start downloading, except live streams.
                if ((bool2) && (localCacheState7 == CacheItem.CacheState.QUEUED)) {
                  if ((localAudioItem2.isCacheable()) && (!localAudioItem2.type.isLiveStream())) {
                    owner.cacheService.download(localAudioItem2.uri, false, false);
                  }
                }
                else if (((localCacheState7 == CacheItem.CacheState.PLAYING) || (localCacheState7 == CacheItem.CacheState.STREAMING)) && (
                  (!bool3) || (!bool7))) {
                  owner.cacheService.setItemStatus(str3, CacheItem.CacheState.STOPPED);
                  bool5 = true;
                }
              }

              // The service's current item gets STREAMING, PLAYING or PAUSED to match the service.
              if ((bool3) && (bool7)) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setItemStatus(str3, CacheItem.CacheState.STREAMING);
                    bool5 = true;
                  } else {
                    owner.cacheService.setItemStatus(str3, CacheItem.CacheState.PLAYING);
                    bool5 = true;
                  }
                }
                else if (owner.audioService.isPaused()) {
                  owner.cacheService.setItemStatus(str3, CacheItem.CacheState.PAUSED);
                  bool5 = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the downloaded flags are checked against the files.
          int i = owner.playlist.size();
          bool5 = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++) {
            AudioItem localAudioItem = owner.playlist.getItem(j);
            if (localAudioItem != null) {
              String str1 = localAudioItem.uri;
              if ((owner.cacheService.hasItem(str1)) && (owner.cacheService.getItem(str1).downloaded)
                && ((!bool1) || (owner.cacheService == null) || (str1 == null) || (str1.length() <= 0) ||
                (!new File(owner.cacheService.getItemPath(str1)).exists()))) {
                owner.cacheService.setItemDownloaded(str1, false);
                bool5 = true;
              }
            }
          }
        }
      }
      else {
        if (owner.playlist != null) {
          AudioCacheService localAudioCacheService = owner.cacheService;
        }
        bool5 = false;
      }
      Boolean localBoolean = new Boolean(bool5);
      return localBoolean;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject) {
      Boolean localBoolean = (Boolean)paramObject;
      // The list is redrawn only when the task finished uncancelled and changed something.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (owner.recyclerView != null)) {
        RecyclerView.Adapter localAdapter = owner.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
