/*
 * Shows one playlist of audio tracks and drives a bound playback service from it: onStart binds
 * the service and registers three broadcast receivers, and onStop saves, unbinds and unregisters.
 * Button taps, list taps and context menu picks become intents sent to the service, whose
 * broadcasts flow back into the title, seek bar, play/pause buttons and list. An expandable
 * playlist is loaded, expanded and saved by a manager service that hands results over through a
 * static setter/getter plus a broadcast. Shuffle and repeat modes persist in shared preferences,
 * and ringtone requests park their target in two pending fields across permission prompts.
 */
package com.melnedex.pbdsmguiyw;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The activity is its own click listener for the transport buttons and its own track click and
 * track menu listener for PlaylistAdapter. Every tap on a button, a row or a row's context menu
 * therefore comes back through onClick, onTrackClick, onCreateTrackContextMenu and
 * onContextItemSelected below.
 */
public class Audio291155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

  /**
   * Sent as the PLAYER_TYPE extra in the play intent built by onClick and in the START intent that
   * onStart binds with; playTrack's play intent does not carry it.
   */
  private static final int PLAYER_TYPE = 0;

  /**
   * Name handed to the cache service's requestPlay as soon as cacheConnection reports the service
   * connected.
   */
  private static final String CACHENAME = "Audio291155_cache.dat";
  /**
   * File the playlist manager reads and writes; the save, load and expand intents all carry it in
   * the FILENAME extra, so all three work on the same stored playlist.
   */
  private static final String FILENAME = "Audio291155_playlist.json";
  /**
   * The three actions are sent with startService to Audio291155_PlaylistManager by savePlaylist,
   * startLoadPlaylist and expandPlaylist respectively.
   */
  private static final String SAVE_PLAYLIST_ACTION = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.action.SAVE";
  private static final String LOAD_PLAYLIST_ACTION = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.action.LOAD";
  private static final String EXPAND_PLAYLIST_ACTION = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.action.EXPAND";
  /**
   * The five broadcast actions are the ones PlaylistManagerReceiver is registered for in onStart;
   * its onReceive branches on exactly these strings.
   */
  private static final String SAVE_PLAYLIST_BC = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String LOAD_PLAYLIST_BC = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_BC = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXPAND_PLAYLIST_BC = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ERR_PLAYLIST_BC = "com.melnedex.pbdsmguiyw.Audio291155.PlaylistManager.broadcast.ERROR";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; passed as the MAX_AGE_MILLISECS extra when
   * loading the saved playlist from onCreate and onRestart.
   */
  private static final int MAX_AGE = 24 * 60 * 60 * 1000;
  private static boolean enabled = true;

  /**
   * Last text given to setTrackTitle. It is saved in the instance state and reapplied in onCreate,
   * and the Stopped and now-playing handlers compare it with the no_track string to decide whether
   * to blank the title.
   */
  private String statusText;

  /**
   * Looked up lazily and cached; updatePlayPauseButtons shows exactly one of the two at a time,
   * and both route taps to onClick.
   */
  private android.widget.ImageButton playButton, pauseButton;
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy; nearly every path
   * checks it for null first because the binding completes asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set by cacheConnection when the cache service connects and cleared when it disconnects.
   */
  private boolean cacheBound = false;
  private AudioCacheService audioCacheService;
  /**
   * Background reconciliation of cache entries against the playlist; onStop cancels it and drops
   * the reference.
   */
  private CacheSyncTask cacheSyncTask;

  // metadata
  private android.view.View trackInfoView;
  /**
   * Scroll offset of the track info dialog's description, captured in onSaveInstanceState and
   * reapplied by onPrepareDialog; dialogScrollReset sets it to 0 for a freshly shown item.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by showTrackInfo, written into the dialog's sections by
   * onPrepareDialog and carried across recreation in the saved instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. It is set before the progress dialog is shown, cleared
   * when the result is shown or the dialog is cancelled, and saved so a recreated activity can
   * prepare the dialog again.
   */
  com.melnedex.pbdsmguiyw.AudioItem pendingItem;
  /**
   * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it and
   * clear the reference.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewHtml against a live stream's URI; when they match, onPrepareDialog skips the
   * metadata task and shows empty metadata. Being volatile, a write made on another thread is seen
   * by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the track arrays need the playlist manager to expand them; it decides between
   * loading and building in onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate; when true, onServiceConnected and setupAdapter start track 0 and
   * clear it.
   */
  private boolean needsInitialPlay;
  /**
   * Raised when the activity hands over a non-configuration instance and lowered again in onPause.
   */
  private boolean retainingConfig;

  protected android.support.v7.widget.RecyclerView recyclerView;
  protected android.support.v7.widget.LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null before the options menu exists or when refresh was removed;
   * showRefreshItem falls back to startProgressWhenReady while it is null.
   */
  private android.view.MenuItem refreshMenuItem;
  /**
   * Remembers a request to animate the refresh item made before the menu was created;
   * onCreateOptionsMenu applies it once the item exists, and it survives recreation through the
   * saved state.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item at all; set for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog is up; the dialog's OK button and cancel listener clear it,
   * and onSaveInstanceState reads the scroll position only while it is set.
   */
  boolean showingTrackInfo;

  /**
   * The playlist the list shows. It is replaced by a loaded or expanded playlist from the manager,
   * or by the service's own copy when onServiceConnected finds the service holds the same
   * playlist.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSession cacheInfo;
  private android.widget.SeekBar seekBar;
  private android.widget.TextView currentTimeView, totalTimeView, titleView;
  /**
   * -1 in either field means no ringtone request is waiting; the permission flow parks the request
   * code and the track index here so the asynchronous result callbacks can finish the job.
   */
  private int pendingRequestCode = -1, pendingTrackIndex = -1;

  private int toolbarColor;
  /**
   * -1 until onCreate fills it from ResourceHelper; the share paths use it to fetch the app name
   * for the fallback text.
   */
  int themeResId = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queuing behind it.
   */
  private android.widget.Toast toast = null;

  /**
   * activeColor and inactiveColor tint the controls; applyThemeColors recomputes both from the
   * toolbar theme or the swatch's font color.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * onStart binds only while both are false; bindingRequested stops a second bind call while the
   * first connection is still pending, and onStop clears both after unbinding.
   */
  private boolean bindingRequested = false, serviceBound = false;

  /**
   * The four flags gate which ringtone, notification, alarm and share entries
   * onCreateTrackContextMenu adds and which picks onContextItemSelected acts on.
   */
  private boolean alarmEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
   */
  private boolean showShareOption = true;

  /**
   * Phase of the blink; toggled by the blinker's runnable after each visibility change.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the looper of the thread constructing the activity; showTrackInfo and the error
   * paths post dialog changes to it so they run on that thread.
   */
  final android.os.Handler handler =  new android.os.Handler();
  /**
   * Each run flips currentTimeView between visible and invisible: starting from false, the first
   * run hides it, the next shows it, and so on. startBlinking and stopBlinking drive it and
   * onDestroy stops it.
   */
  private Blinker blinker = new Blinker(
                                new Runnable() {
                                @Override
                                public void run() {
                                    // currentTimeView is found lazily by setCurrentTime, so a run
                                    // before that lookup does nothing.
                                    if (currentTimeView != null) {
                                      if (blinkVisible) {
                                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                                      } else {
                                        currentTimeView.setVisibility(android.view.View.INVISIBLE);
                                      }
                                      blinkVisible = !blinkVisible;
                                    }
                                }}
        );

  /**
   * Builds the share text for one item. A titled item gives its title plus a parenthesised detail
   * list, such as "Song (Artist, 1999)" when album is empty, followed by its URI for a remote
   * item; an untitled item gives just its URI. The result is wrapped in the listening_to string.
   */
  private String describeItem(com.melnedex.pbdsmguiyw.AudioItem item) {
    String s = "";
    if (item != null) {
      String artist, album, year;
      artist = "";
      album = "";
      year = "";
      s = item.title;
      // No title: fall back to the URI alone, with no artist, album or year, and no second URI
      // appended.
      if (s == null || s.length() <= 0) {
        s = item.uri;
        if (s == null || s.length() <= 0) {
          s = "";
        } else {
          s = item.uri;
        }
      } else {
        artist = item.artist;
        album = item.album;
        year = item.year;
        boolean hasArtist, hasAlbum, hasYear;
        hasArtist = artist != null && artist.length() > 0;
        hasAlbum = album != null && album.length() > 0;
        hasYear = year != null && year.length() > 0;
        // The brackets appear only when at least one detail is non-empty; the branches join
        // present details with ", " so no stray separators appear.
        if (hasArtist || hasAlbum || hasYear) {
          s += " (";
          if (hasArtist) {
            s += artist;
            if (hasAlbum) {
              s += ", " + album;
            }
            if (hasYear) {
              s += ", " + year;
            }
          } else {
            if (hasAlbum) {
              s += album;
              if (hasYear) {
                s += ", " + year;
              }
            } else {
              if (hasYear) {
                s += year;
              }
            }
          }
          s += ")";
        }
        if (item.isRemote()) {
          if (s.length() > 0) {
            s += " ";
          }
          s += item.uri;
        }
      }
    }
    // A null item still reaches here with an empty s and is formatted into the listening_to
    // string.
    return getString(R.string.listening_to, s);
  }

  /**
   * Connection to the playback service, bound in onStart and in playTrack.
   */
  private android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection() {
                                                                  public void onServiceConnected(android.content.ComponentName className, android.os.IBinder binder) {
                                                                    ServiceBinder _serviceBinder = (ServiceBinder)binder;
                                                                    // The binder carries a reference to the service
                                                                    // object, which is read here directly rather than
                                                                    // through an interface.
                                                                    audioService = (AudioService) _serviceBinder.serviceRef.get();
                                                                    serviceBound = true;
                                                                    updateSeekBar();
                                                                    // A paused service leaves the time display steady
                                                                    // instead of blinking.
                                                                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                                                      stopBlinking();
                                                                    }
                                                                    // Reconcile the local playlist with the service's:
                                                                    // an empty service receives ours, while a service
                                                                    // already holding the same playlist keeps its copy
                                                                    // and the adapter is switched to it.
                                                                    if (playlist != null && audioService != null) {
                                                                      Playlist newPlaylist = audioService.getPlaylist();
                                                                      // A service with no playlist, or an empty one, is
                                                                      // given the local playlist with startIndex reset
                                                                      // to 0.
                                                                      if (newPlaylist == null || newPlaylist.size() == 0) {
                                                                        audioService.setPlaylist(playlist);
                                                                        audioService.startIndex = 0;
                                                                        audioService.setAutoPlay(false);
                                                                      } else {
                                                                        // take over the service's copy of this playlist
                                                                        if (playlist.isSamePlaylist(newPlaylist)) {
                                                                          playlist = newPlaylist;
                                                                          audioService.startIndex = 0;
                                                                          audioService.setAutoPlay(false);
                                                                          // The adapter must point at the service's copy so
                                                                          // that list rows reflect the index and state the
                                                                          // service updates.
                                                                          android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                                                          if (adapter != null) {
                                                                            ((PlaylistAdapter)adapter).setPlaylist(newPlaylist);
                                                                          }
                                                                        }
                                                                      }
                                                                      // Only a bound service can play, so a deferred first
                                                                      // play is started here and the flag cleared so it
                                                                      // happens once.
                                                                      if (needsInitialPlay) {
                                                                        playTrack(0);
                                                                        needsInitialPlay = false;
                                                                      }
                                                                    }
                                                                    // Refresh shuffle and repeat indicators from the
                                                                    // stored modes once the service is available as a
                                                                    // fallback source.
                                                                    updateModeIndicators();
                                                                }

                                                                // Only the flag is cleared; audioService keeps its
                                                                // old reference until onDestroy.
                                                                public void onServiceDisconnected(android.content.ComponentName className) {
                                                                    serviceBound = false;
                                                                }
  };

  /**
   * Connection to the cache service; once connected the cache named by CACHENAME is requested for
   * play, and a disconnect drops the cache session.
   */
  private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
                                                                  public void onServiceConnected(android.content.ComponentName className, android.os.IBinder binder) {
                                                                    ServiceBinder _serviceBinder = (ServiceBinder)binder;
                                                                    audioCacheService = (AudioCacheService) _serviceBinder.serviceRef.get();
                                                                    cacheBound = true;
                                                                    audioCacheService.requestPlay(CACHENAME);
                                                                }

                                                                public void onServiceDisconnected(android.content.ComponentName className) {
                                                                    cacheBound = false;
                                                                    cacheInfo = null;
                                                                }
  };

  /**
   * Progress ticker: updates the seek bar and current time from the service position, then
   * reschedules itself every 1000 ms while the service reports playing; a paused or stopped
   * service ends the chain.
   */
  private Runnable progressRunnable  = new Runnable() {
                                        @Override
                                        public void run() {
                                            if ( audioService != null ) {
                                                  if ( seekBar != null ) {
                                                      int ms = audioService.getPosition();
                                                      // A position of -1 puts -1 into the bar and shows
                                                      // "0:00" instead of formatting it.
                                                      if ( ms != -1 ) {
                                                          seekBar.setProgress(ms);
                                                          setCurrentTime(TimeFormatter.format(ms));
                                                      } else {
                                                          seekBar.setProgress(ms);
                                                          setCurrentTime("0:00");
                                                      }
                                                      if ( audioService.isPlaying() ) {
                                                          seekBar.postDelayed(progressRunnable, 1000);
                                                      }
                                                  }
                                            }
                                      }};

  /**
   * Row tap; negative positions are ignored and any other position is played through playTrack.
   */
  @Override
  public void onTrackClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Dispatches each control by view id; the transport actions become intents sent to the service
   * class with startService rather than direct calls.
   */
  @Override
  public void onClick(android.view.View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play hands the service this playlist with startIndex 0 before sending the play intent,
      // which names the playlist's current index, or 0 when there is no playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, Audio291155.this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", PLAYER_TYPE);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, Audio291155.this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, Audio291155.this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // When the service is playing this playlist it moves tracks itself; otherwise only the
        // local playlist's current index moves and the list is redrawn to show it.
        if (isPlayingPlaylist()) {
          android.content.Intent intent = new android.content.Intent(audioService.getPreviousAction(), null, Audio291155.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          android.content.Intent intent = new android.content.Intent(audioService.getNextAction(), null, Audio291155.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches to
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
        // naming the new mode.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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

  /**
   * Builds a row's menu: the item id carries the track index and the group id the action (1
   * ringtone, 2 notification, 3 alarm, 4 share, 6 info), which onContextItemSelected decodes.
   * Nothing is added for an invalid index.
   */
  @Override
  public void onCreateTrackContextMenu(android.view.ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      com.melnedex.pbdsmguiyw.AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone entry is offered only on devices that report telephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reads the track index from the item id and the action from the group id; an id of -1 or an
   * unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    int index = item.getItemId();
    if (index != -1) {
      handled = true;
      switch (item.getGroupId()) {
        // Groups 1 to 3 first need permission to write system settings; when it is already held
        // the flow moves on to the storage permission, otherwise the request is parked and the
        // settings screen is offered.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, index);
            } else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
            }
          }
          break;
        // Share sends a plain-text ACTION_SEND with the item description, falling back to a line
        // naming the app if the description is empty.
        case 4:
          if (shareEnabled) {
            android.content.Intent intent = null;
            com.melnedex.pbdsmguiyw.AudioItem audioItem;
            if (playlist != null) {
              audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String s = describeItem(audioItem);
                if (s.length() == 0) {
                  s = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeResId));
                }
                intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
              } else {
                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
              }
            } else {
              android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          // track info; the lookup runs when the progress dialog is prepared
          if (playlist != null) {
            com.melnedex.pbdsmguiyw.AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        // Groups 11 and 12 download a cacheable, non-live item, starting playback afterwards for
        // 11 and not for 12; a bound cache service is called directly, otherwise the same request
        // goes out as a DOWNLOAD intent.
        case 11:
          if (playlist != null) {
            com.melnedex.pbdsmguiyw.AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              } else {
                android.content.Intent intent = new android.content.Intent(
                    "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null) {
            com.melnedex.pbdsmguiyw.AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              } else {
                android.content.Intent intent = new android.content.Intent(
                    "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it the pick is ignored.
        case 13:
          if (playlist != null && audioCacheService != null) {
            com.melnedex.pbdsmguiyw.AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Groups 14 and 15 both simply play the chosen track.
        case 14:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service is holding; other rows are ignored.
        case 16:
          if ( audioService != null && playlist != null )  {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isCurrentTrack ) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              android.content.Intent  intent = new android.content.Intent(audioService.getPauseAction(), null, Audio291155.this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if ( audioService != null && playlist != null )  {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isCurrentTrack ) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              android.content.Intent  intent = new android.content.Intent(audioService.getStopAction(), null, Audio291155.this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Restart-from-beginning: for the current track the service seeks to 0 and the cached
        // progress is reset; for any other track only the cached progress is reset, and the list
        // is redrawn only when something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean notify = false;
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if ( isCurrentTrack ) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              notify = true;
              if ( audioCacheService != null ) {
                audioCacheService.setItemProgress(playlist.getUri(index), 0);
              }
            } else {
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                notify = true;
              }
            }
            if (notify ) {
              android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Delete the cached file, directly through a bound cache service or by a DELETE intent
        // otherwise.
        case 19:
          if (playlist != null) {
            com.melnedex.pbdsmguiyw.AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                android.content.Intent intent = new android.content.Intent(
                    "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the controls and list, restores saved fields, then either starts loading the playlist
   * through the manager or builds it at once from resource arrays.
   */
  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio291155_activity_title);

    android.view.ViewStub vs;
    // The stub must be inflated before the lookups below, because the transport buttons live in
    // the inflated layout. The inflated root keeps the id from its own layout.
    vs = (android.view.ViewStub)findViewById(R.id.music_controls);
    // Without the stub the lookups below may find nothing, so each one is null-checked.
    if (vs != null) {
      vs.setLayoutResource(R.layout.music_controls);
      vs.setInflatedId(View.NO_ID);
      View inflated = vs.inflate();
      if (inflated == null) {
        vs.setVisibility(android.view.View.GONE);
      }
    }
    // The lookups are guarded because updatePlayPauseButtons may already have filled the fields.
    if(playButton == null) {
      playButton =(android.widget.ImageButton)findViewById(R.id.play);
    }
    if(playButton !=null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
        pauseButton=(android.widget.ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton !=null) {
        pauseButton.setOnClickListener(this);
    }
    android.widget.ImageButton button;
    button=(android.widget.ImageButton)findViewById(R.id.prev);
    if(button !=null) {
        button.setOnClickListener(this);
    }
    button=(android.widget.ImageButton)findViewById(R.id.next);
    if(button !=null) {
        button.setOnClickListener(this);
    }
    button=(android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
    if(button !=null) {
        button.setOnClickListener(this);
    }
    button=(android.widget.ImageButton)findViewById(R.id.indicator_repeat);
    if(button !=null) {
        button.setOnClickListener(this);
    }

    recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Keeps an id that was already set and only looks one up the first time.
    if ( themeResId == -1 ) {
      themeResId = ResourceHelper.getAppNameResId(this);
    }
    // see if we are resuming and, if so, restore data
    boolean restoringTrackInfo = false;
    // Restores track info, title and refresh state; restoringTrackInfo records that a dialog was
    // open or a lookup pending.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO, false);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
      pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      restoringTrackInfo = showingTrackInfo || (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      // Putting the restored title back immediately avoids an empty title until the service
      // reports again.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    needsInitialPlay = false;
    // When the manager is neither loading nor expanding, this activity starts the work; otherwise
    // a run is in progress and its broadcast will deliver the playlist.
    if (!Audio291155_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio291155_track_types, R.array.Audio291155_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // With a track info dialog open or being restored the load is sent with a max age of 0
        // instead of one day.
        startLoadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : MAX_AGE);
      } else {
        // otherwise, we can create the playlist here
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id that expandPlaylist gives its builder, so both ways of building produce
        // playlists carrying one id.
        playlistExpander.id = "Audio291155/playlist_773949_703316_291155";
        playlistExpander = playlistExpander.withResources(this, R.array.Audio291155_track_files,
            R.array.Audio291155_track_titles, R.array.Audio291155_track_descriptions,
            R.array.Audio291155_track_types);
        // Shuffle and repeat come from preferences, so a freshly built playlist keeps the user's
        // last choice.
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        playlist = playlistExpander.build();
        setupAdapter();
      }
    } else {
      // Only a fresh start recomputes expandability; a recreated activity already restored it and
      // the refresh flag from its saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio291155_track_types, R.array.Audio291155_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The refresh spinner is shown for an expansion already running.
      if (Audio291155_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    AdManager.attach(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

    android.view.WindowManager windowManager = (android.view.WindowManager) this.getSystemService(WINDOW_SERVICE);
    android.view.Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // 0xFFFFFFFF is the value applyThemeColors treats as no font color, making it read colors from
    // the toolbar theme.
    applyThemeColors(0xFFFFFFFF);
  }

  /**
   * Inflates the menu, pins share as an always-visible icon or removes it, and keeps refresh only
   * when needed.
   */
  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    android.view.MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareOption) {
      android.view.MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A refresh animation requested before the menu existed is started now through
    // showRefreshItem.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels an info lookup, drops the pending item and service reference, and stops the blinker so
   * its runnable does not keep running after the activity is gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinker.stop();
  }

  /**
   * Handles menu picks; shuffle picks leave handled false, so they also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
        break;
      // Refresh stores the scroll position first, since expansion replaces the adapter's playlist
      // and setupAdapter scrolls back to the stored row.
      case R.id.refresh:
        handled = true;
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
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
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Share prefers the service's now-playing text when it is prepared; the no_track placeholder
      // counts as empty. Otherwise the local playlist's current item is described, and the app
      // name is the last fallback.
      case R.id.share:
        handled = true;
        String s = "";
        com.melnedex.pbdsmguiyw.AudioItem audioItem;
        if ( audioService != null && audioService.isPrepared() ) {
          s = audioService.getNowPlayingText();
          if (s == null || s.length()<= 0 || s.equals(getString(R.string.no_track)) ) {
            s = "";
          } else {
            s = getString(R.string.listening_to, s);
          }
          audioItem = audioService.getCurrentItem();
          // A remote current item also gets its URI, separated by a space when text already
          // exists.
          if (audioItem != null && audioItem.isRemote())  {
            if (s.length() > 0) {
              s += " ";
            }
            s += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          s = describeItem(playlist.getCurrentItem());
        }
        if (s.length() == 0) {
          s = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeResId));
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
        startActivity(intent);
        break;
      case R.id.stop:
        if (audioService != null) {
          android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(), null, Audio291155.this, audioService.getClass());

            startService(stopIntent);
        }
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Stores the list position so setupAdapter can scroll back to it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingConfig = false;
  }

  /**
   * Fills the track info dialog from the stored fields, or starts the lookup behind the progress
   * dialog.
   */
  @Override
  protected void onPrepareDialog(int id, android.app.Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        android.widget.TextView tv = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        // Each section's heading, divider and text are shown together when the value is non-empty
        // and all set GONE otherwise, so no empty heading remains.
        android.view.View heading = trackInfoView.findViewById(R.id.artist_heading),
        line = trackInfoView.findViewById(R.id.artist_line);
        tv = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(android.view.View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(android.view.View.GONE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(android.view.View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(android.view.View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(android.view.View.GONE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.GONE);
          }
          if (tv != null) {
           tv.setVisibility(android.view.View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
           heading.setVisibility(android.view.View.VISIBLE);
          }
          if (line != null) {
           line.setVisibility(android.view.View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(android.view.View.GONE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(android.view.View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(android.view.View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(android.view.View.GONE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(android.view.View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(android.view.View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(android.view.View.VISIBLE);
            // The scroll is posted rather than done at once, so it runs on a later pass of the
            // message queue after the description text set above is applied.
            final android.widget.ScrollView scrollView = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }});
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(android.view.View.GONE);
          }
          if (line != null) {
            line.setVisibility(android.view.View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(android.view.View.GONE);
          }
        }
      }
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      // The item is copied into a final local for the listeners and tasks created below.
      final com.melnedex.pbdsmguiyw.AudioItem item = pendingItem;
      if (item != null)
      {
          if (item.type.isLiveStream())
          {
              // A live stream whose URI equals lastBadHtml skips the network task and shows empty
              // metadata instead.
              if (isNewHtml(item.uri))
              {
                  pendingItem = item;
                  MetadataTask.ResultListener callback = new Audio291155MetadataListener(this, item);
                  MetadataTask task = new MetadataTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
              }
              else
              {
                  showTrackInfo(item, StreamMetadata.empty());
              }
          }
          else
          {
              pendingItem = item;
              TrackInfoListener callback = new Audio291155TrackInfoListener(this, item);

              // Asset items are read through an asset file descriptor, other items by URL.
              if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  trackInfoTask = task;
                  try {
                      String asset = item.uri;
                      String path= playlist != null ? playlist.folder : null;
                      // The playlist folder prefixes the asset name, e.g. folder "music" and uri
                      // "a.mp3" open "music/a.mp3"; a null or empty folder leaves the name
                      // unchanged.
                      if ( path != null && !"".equals(path) ) {
                        asset = path + "/" + asset;
                      }
                      android.content.res.AssetFileDescriptor fd = getAssets().openFd(asset);
                      task.execute(new android.content.res.AssetFileDescriptor[]{fd});
                  } catch (java.io.IOException ex) {
                      // If the asset cannot be opened, the task is never executed. The progress
                      // dialog is removed and the item's own fields are shown through a post to
                      // the handler.
                      ex.printStackTrace();
                      trackInfoTask = null;
                      pendingItem = null;
                      if (handler != null) {
                        handler.post(new Audio291155ShowInfoRunnable(this, item));
                    }
                  }
              }
              else
              {
                  UrlInfoTask task = new UrlInfoTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
              }
          }
      }
      else
      {
          // No pending item, for example after a restore without one, closes the progress dialog
          // with a toast that the track info could not be had.
          if (handler != null) {
            handler.post(new Audio291155ErrorRunnable(this));
          }
      }
    }
  }

  /**
   * Checks the submenu items that match the stored shuffle and repeat modes; an unlisted repeat
   * mode falls to OFF through the default label.
   */
  @Override
  public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    android.view.MenuItem item = menu.findItem(R.id.shuffle_mode);
    if(item != null) {
      android.view.SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id =        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                             ?  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        android.view.MenuItem checkItem = subMenu.findItem(id);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    item =         menu.findItem(R.id.repeat_mode);
    if (item != null) {
      android.view.SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)  {
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        android.view.MenuItem checkItem = subMenu.findItem(id);
        if (checkItem != null) {
            checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The track index comes from the pending field set before the request; a denied or empty result
   * does nothing, and both pending fields are cleared afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // always reset
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Return from the write-settings screen: if the permission is now held the parked request
   * continues to the storage step, otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    if (requestCode == PERMISSION_REQUEST_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * For expandable playlists a restart checks the manager's status: an expanded playlist is
   * expanded again, a saved one reloaded with the one-day limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio291155_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startLoadPlaylist(MAX_AGE);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(android.os.Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Flags that a configuration change is retaining state before handing the object to the
   * superclass.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the pending item only when non-null; the scroll offset is read from the live dialog
   * view only while it is showing, so otherwise the earlier value is not written.
   */
  @Override
  public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }
    savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    android.view.View scrollView;
    if (showingTrackInfo && trackInfoView != null) {
      scrollView = trackInfoView.findViewById(R.id.scrollview);
      if ( scrollView != null ) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds to the service once, registers the three receivers, then syncs the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding goes through a START intent carrying PLAYER_TYPE, with BIND_AUTO_CREATE so the
    // service is created when not running.
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      android.content.Intent intent =  new android.content.Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", PLAYER_TYPE);
      bindService( intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only when its field is null, so a second onStart without onStop
    // does not register it twice.
    if (audioServiceReceiver == null) {
      android.content.IntentFilter intentFilter;
      intentFilter = new android.content.IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      android.content.IntentFilter intentFilter = new android.content.IntentFilter(LOAD_PLAYLIST_BC);
      intentFilter.addAction(PLAYLIST_NOT_LOADED_BC);
      intentFilter.addAction(SAVE_PLAYLIST_BC);
      intentFilter.addAction(EXPAND_PLAYLIST_BC);
      intentFilter.addAction(ERR_PLAYLIST_BC);
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updateSeekBar();
  }

  /**
   * Releases what onStart acquired, in reverse, after saving an expandable playlist.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is saving or expanding, since that run writes the file
    // itself.
    if (playlistExpandable && !Audio291155_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding clears both flags so the next onStart binds again.
    if (serviceBound) {
      unbindService( serviceConnection );
      serviceBound = false;
      bindingRequested = false;
    }
    if (audioServiceReceiver != null ) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached views makes the next updateSeekBar look them up again and reset the
    // title from the service.
    titleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * A white background is not applied to the controls; any other color becomes the control bar's
   * background, and the font color is applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int bkgrndColor, int fontColor) {
    if (bkgrndColor != 0xFFFFFFFF) {
      toolbarColor = bkgrndColor;
      android.widget.LinearLayout linearLayout = (android.widget.LinearLayout) findViewById(R.id.music_controls);
      if ( linearLayout != null ) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(fontColor);
  }

  @Override
  protected void onUserLeaveHint() { }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio291155_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The info dialog's view is kept in trackInfoView because onPrepareDialog and
   * onSaveInstanceState reach into it later.
   */
  @Override
  protected Dialog onCreateDialog( int id ) {
    android.app.Dialog dialog;
    LayoutInflater inflater;
    android.support.v7.app.AlertDialog.Builder builder;
    switch (id) {
      case TRACK_INFO_DIALOG:
        inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                          public void onCancel(android.content.DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
        break;
      case GETTING_TRACK_INFO_DIALOG:
        // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
        // showDialog builds a fresh one.
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        public void onCancel(android.content.DialogInterface dialog)   {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }});
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private int rotation = -1;

  /**
   * Applies the mode to the local playlist and the service's copy, updates the indicator, persists
   * the mode and shows msg when non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist currPlaylist = null;
    if (audioService != null) {
      currPlaylist = audioService.getPlaylist();
    }
    if (currPlaylist != null) {
      currPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service copy is shuffled only when its order differs from the local playlist's; if
        // both are one object, the shuffle above already reordered it and a second shuffle would
        // change the order again.
        if (playlist == null || !currPlaylist.hasSameOrder(playlist)) {
          currPlaylist.shuffle();
        }
      }
    }
    setShuffleIndicator(mode);
    android.content.SharedPreferences prefs;
    prefs = getSharedPreferences( PREFS_FILE, android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // commit writes synchronously, so a getShuffleMode right after reads the new value.
          editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name() );
          editor.commit();
        }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Reads the mode from preferences with SEQUENTIAL as default; an unknown stored name makes
   * valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only when preferences come
   * back null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    android.content.SharedPreferences prefs;
    prefs = getSharedPreferences(PREFS_FILE, android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
        mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  /**
   * Sets the mode on the service and local playlist, updates the indicator, persists it and toasts
   * msg when non-empty; menu picks pass null to stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    setRepeatIndicator(mode);
    android.content.SharedPreferences prefs;
    prefs = getSharedPreferences(PREFS_FILE, android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
          editor.commit();
        }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Stored repeat mode with OFF as default; the other sources apply only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    android.content.SharedPreferences prefs;
    prefs = getSharedPreferences(PREFS_FILE, android.content.Context.MODE_PRIVATE);
    if (prefs!=null)  {
        mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if ( mode == null ) {
      if ( playlist != null ) {
        mode = playlist.repeatMode;
      } else if ( audioService != null ) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private void updateModeIndicators() {
    setShuffleIndicator(getShuffleMode());
    setRepeatIndicator(getRepeatMode());
  }

  /**
   * SEQUENTIAL restores the shuffle icon and dims it; SHUFFLE keeps the current drawable and only
   * tints it active.
   */
  private void setShuffleIndicator(Playlist.ShuffleMode mode) {
    android.widget.ImageButton button = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)  {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Only ONE_TRACK swaps in the repeat-one icon; the other modes use the plain repeat icon, tinted
   * active for ALL_TRACKS and dim for OFF.
   */
  private void setRepeatIndicator(Playlist.RepeatMode mode) {
    android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
        switch(mode) {
          case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
          case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
          case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
          default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            break;
        }
    }
  }

  /**
   * 0xFFFFFFFF means no font color, so the text color of the toolbar theme is used; inactiveColor
   * starts equal to activeColor and becomes the theme's secondary color when a toolbar theme
   * resolves.
   */
  private void applyThemeColors(int fontColor)    {
    if (fontColor == 0xFFFFFFFF) {
      int nonThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (nonThemeId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, nonThemeId));
      }
    } else {
      activeColor = fontColor;
    }
    inactiveColor = activeColor;
    int nonThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (nonThemeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, nonThemeId), activeColor);
    }
    android.widget.ImageView imageView;
    imageView = (android.widget.ImageView) findViewById( R.id.play );
    if ( imageView != null ) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (android.widget.ImageView) findViewById( R.id.pause );
    if (imageView != null) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    android.widget.TextView textView;
    textView = (android.widget.TextView) findViewById( R.id.track_title );
    if ( textView != null ) {
      textView.setTextColor(activeColor);
    }
    textView = (android.widget.TextView) findViewById( R.id.time_current );
    if ( textView != null ) {
      textView.setTextColor(activeColor);
    }
    imageView = (android.widget.ImageView) findViewById( R.id.prev );
    if ( imageView != null ) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (android.widget.ImageView) findViewById( R.id.next );
    if ( imageView != null ) {
      imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat are dimmed here; the indicator setters re-tint them for an active mode.
    imageView = (android.widget.ImageView) findViewById( R.id.indicator_shuffle );
    if ( imageView != null ) {
      imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (android.widget.ImageView) findViewById( R.id.indicator_repeat );
    if ( imageView != null ) {
      imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById( R.id.time_total );
    if ( textView != null ) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Pause is shown and play hidden only when enablePlay holds and the service holds this playlist;
   * otherwise play is shown.
   */
  private void updatePlayPauseButtons(boolean enablePlay) {
    boolean isPlayingThis = enablePlay && isPlayingPlaylist();
    if ( playButton == null ) {
      playButton = (android.widget.ImageButton) findViewById(R.id.play);
    }
    if ( playButton != null ) {
      if ( isPlayingThis  ) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if ( pauseButton == null ) {
      pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
    }
    if ( pauseButton != null ) {
      if ( isPlayingThis  ) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * viewLayoutId carries the track index from onContextItemSelected. Without storage permission
   * the request is asked for, with an explanation first when the platform suggests one, and
   * finishes in onRequestPermissionsResult; with it, the sound is set now and the pending fields
   * cleared.
   */
  private void setRingtoneWithPermission( int requestCode,int viewLayoutId ) {
    // ensure when called back with permission, we know what to do
    pendingRequestCode = requestCode;
    pendingTrackIndex = viewLayoutId;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                          // The dialog passes pendingRequestCode, which still equals requestCode
                          // unless another request was parked meanwhile.
                          android.support.v4.app.ActivityCompat.requestPermissions(Audio291155.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                        default:
                          // tap into this callback if user didn't grant permission
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener() {
              public void onCancel(android.content.DialogInterface dialog) {
                // tap into this callback if user didn't grant permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }});
      } else {
        // no explanation needed; request the permission
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      switch (requestCode) {
        case PERMISSION_REQUEST_ALARM:
          setRingtone(viewLayoutId, android.media.RingtoneManager.TYPE_ALARM );
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          setRingtone(viewLayoutId, android.media.RingtoneManager.TYPE_NOTIFICATION );
          break;
        case PERMISSION_REQUEST_RINGTONE:
          setRingtone(viewLayoutId, android.media.RingtoneManager.TYPE_RINGTONE );
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One listener serves both buttons, telling them apart by the which argument.
   */
  private void showConfirmDialog( String msg, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener ) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Parks the request and offers the system screen for writing settings; its result arrives in
   * onActivityResult under PERMISSION_REQUEST_SETTINGS.
   */
  private void requestWriteSettingsPermission( int requestCode, int viewLayoutId ) {
    // ensure when called back with permission, we know what to do
    pendingRequestCode = requestCode;
    pendingTrackIndex = viewLayoutId;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
                                                                                   public void onClick(android.content.DialogInterface dialog, int which)
                                                                                   {
                                                                                     switch (which) {
                                                                                       case android.content.DialogInterface.BUTTON_POSITIVE:
                                                                                         android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                                                         // The package URI opens the settings screen for this
                                                                                         // app directly.
                                                                                         intent.setData(android.net.Uri.parse("package:com.melnedex.pbdsmguiyw"));
                                                                                         startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS );
                                                                                         break;
                                                                                       case android.content.DialogInterface.BUTTON_NEGATIVE:
                                                                                         // tap into this callback if user didn't grant permission
                                                                                         pendingRequestCode = -1;
                                                                                         pendingTrackIndex = -1;
                                                                                         break;
                                                                                       default:
                                                                                         // tap into this callback if user didn't grant permission
                                                                                         pendingRequestCode = -1;
                                                                                         pendingTrackIndex = -1;
                                                                                         break;
                                                                                     }
                                                                                 }},
                                                                                 new android.content.DialogInterface.OnCancelListener() {
                                                                                   public void onCancel(android.content.DialogInterface dialog) {
                                                                                     // tap into this callback if user didn't grant permission
                                                                                     pendingRequestCode = -1;
                                                                                     pendingTrackIndex = -1;
                                                                                 }});

  }

  /**
   * Before API 23 the permission is granted at install, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if ( android.os.Build.VERSION.SDK_INT >= 23/* Build.VERSION_CODES.M */ ) {
      result = android.provider.Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * The playlist is handed to the manager through a static setter before the intent is sent, so
   * the service finds it there.
   */
  private void savePlaylist() {
    android.content.Intent intent = new android.content.Intent(SAVE_PLAYLIST_ACTION, null, this, Audio291155_PlaylistManager.class);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", FILENAME);
    Audio291155_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load the saved file, giving the max age in milliseconds.
   */
  private void startLoadPlaylist(long age) {
    android.content.Intent intent = new android.content.Intent(LOAD_PLAYLIST_ACTION, null, this, Audio291155_PlaylistManager.class);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", FILENAME);
    intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
    startService(intent);
  }

  /**
   * Hands the manager a playlist carrying the id, source, modes and class name, sends the resource
   * array ids to expand from, asks it to save afterwards, and shows the refresh spinner.
   */
  private void expandPlaylist() {
    android.content.Intent intent = new android.content.Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Audio291155_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.id = "Audio291155/playlist_773949_703316_291155";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.className = getClass().getName();
    Audio291155_PlaylistManager.setPlaylist(pe.build());
    intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291155_track_files );
    intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291155_track_titles );
    intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291155_track_descriptions );
    intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291155_track_types );
    intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", FILENAME);
    intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Stores the first fully visible row, or 0 when none is (-1), plus the playlist's playback state
   * and current index. getPreferences uses a file private to this activity, separate from
   * PREFS_FILE.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int selectedId = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (selectedId == -1) {
        selectedId = 0;
      }
      android.content.SharedPreferences prefs;
      prefs = getPreferences(android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
          android.content.SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            editor.putInt(PREF_KEY_LIST_INDEX, selectedId);
            if (playlist != null) {
              editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name() );
              editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex() );
            }
            editor.commit();
          }
        }
    }
  }

  /**
   * Creates the adapter or switches the existing one to the current playlist, scrolls back to the
   * stored row, and starts a deferred first play.
   */
  private void setupAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291155));
      } else {
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
      }
      android.content.SharedPreferences prefs;
      prefs = getPreferences(android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
        int selectedId = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(selectedId);
        }
      }
      if (needsInitialPlay) {
        if (playlist != null && audioService != null) {
          boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // && binds tighter than ||: play when the service is stopped, or when it is paused on a
          // different playlist.
          if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
            playTrack(0);
          }
          // The flag is cleared only once a playlist and service both exist, so a later call can
          // still start the first play.
          needsInitialPlay = false;
        }
      }
    }
  }

  /**
   * Looked up on first use, since the controls come from the inflated stub.
   */
  private void setCurrentTime(String s) {
    if (currentTimeView == null) {
      currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(s);
    }
  }

  private void setTotalTime(String s) {
    if (totalTimeView == null) {
      totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }

  /**
   * Resets the bar and time display to zero after a stop.
   */
  private void resetProgress() {
    if ( seekBar == null ) {
      seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
    }
    if ( seekBar != null ) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Re-finds the seek bar each time, enables it only while the service holds this playlist, then
   * copies duration, position and title from a prepared service and replaces the seek listener.
   */
  private void updateSeekBar() {
    seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
    if ( seekBar != null ) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is reset from the service only when titleView was dropped, as after
          // playTrack or onStop.
          if ( titleView == null ) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int ms = audioService.getPosition();
          if (ms != -1) {
            seekBar.setProgress( ms );
            setCurrentTime(TimeFormatter.format(ms));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          ms = audioService.getDuration();
          if (ms != -1) {
            setTotalTime(TimeFormatter.format(ms));
          } else {
            setTotalTime("0:00");
          }
          // While playing, the progress ticker is scheduled one second out.
          if ( audioService.isPlaying() ) {
            seekBar.postDelayed(progressRunnable, 1000 );
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(android.widget.SeekBar seek, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service holds this playlist; the time label
            // follows the drag either way.
            if (fromUser) {
              if ( audioService != null ) {
                if ( isPlayingPlaylist() ) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

          }

          @Override
          public void onStartTrackingTouch(android.widget.SeekBar seek) {
          }

          @Override
          public void onStopTrackingTouch(android.widget.SeekBar seek) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Marks the index current, checks the adapter has an item there, and asks the service to play
   * it; with no item or no service nothing is sent.
   */
  private void playTrack(int index) {
    if ( playlist != null ) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    com.melnedex.pbdsmguiyw.AudioItem item = adapter != null ? (com.melnedex.pbdsmguiyw.AudioItem)adapter.getItem(index) : null;
    if (item != null) {
      if ( audioService != null ) {
        // The service is given this playlist with startIndex 0 and auto-play off before the play
        // intent is sent.
        audioService.setPlaylist(playlist);
        // This ordering leaves the service on the index named in the intent's TRACK_INDEX rather
        // than an old start index or an automatic start.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // request the audio service start streaming
        android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
              startService(intent);
          // Dropping titleView makes the next updateSeekBar fetch the new track's title.
          titleView = null;
        // An unbound service is bound with the same intent, and the connection callback syncs the
        // UI; a bound one is synced now.
        if (!serviceBound) {
          bindingRequested = true;
          bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Lower-cases the type name, giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Needs the time view already found; it is forced visible as the blink starts.
   */
  private void startBlinking() {
    if ( blinker != null && currentTimeView != null ) {
      blinker.start();
      currentTimeView.setVisibility(android.view.View.VISIBLE);
    }
  }

  private void stopBlinking() {
    if ( blinker != null ) {
      blinker.stop();
    }
  }

  /**
   * True only when a service is bound, a local playlist exists and the service holds the same
   * playlist.
   */
  private boolean isPlayingPlaylist() {
    return  audioService != null &&
            playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Records the text in statusText before showing it, so it survives recreation even if the view
   * is missing.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (titleView == null) {
      titleView = (android.widget.TextView)findViewById(R.id.track_title);
    }
    if ( titleView != null ) {
      titleView.setText(s);
    }
  }

  /**
   * Gives the service a newly loaded playlist while keeping its current track and playback state.
   * If the service's playlist is a different one altogether it is left alone.
   */
  private void attachPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        int trackIndex = -1;
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // keep the service's current track, looking it up by item or by URI
          // in the new playlist when the index no longer points at it
          trackIndex = servicePlaylist.getCurrentIndex();
          // Example: the service is on index 3 playing item X, but the new playlist has X at 5;
          // the index check fails, indexOf finds 5 and that index is set. If X is found neither by
          // item nor by URI, the index stays -1 and the current index is left as it was.
          if (!newPlaylist.isValidIndex(trackIndex) || !com.melnedex.pbdsmguiyw.AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            com.melnedex.pbdsmguiyw.AudioItem audioItem = audioService.getCurrentItem();
            if ( audioItem != null ) {
              trackIndex = newPlaylist.indexOf(audioItem);
              if ( trackIndex == -1 ) {
                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The playback state is copied only when the service already had a playlist; one that had
        // none simply receives the new playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Ignores null and empty text.
   */
  void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * False for a null URI or one equal to the last bad one.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * May be called from a lookup callback, so the fields are cleared now and all dialog work is
   * posted to the handler.
   */
  void showTrackInfo(final com.melnedex.pbdsmguiyw.AudioItem item, final StreamMetadata data)   {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          String separator = System.getProperty("line.separator");
          // The identity check against StreamMetadata.empty() separates real metadata from the
          // empty marker.
          if (data != null && data != StreamMetadata.empty()) {
            if (data.getSongTitle().length() > 0) {
              // A stream reporting a song title shows it under the item title after a blank line,
              // e.g. "Radio\n\nSong".
              trackInfoTitle = item.title + separator +
                               separator + data.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // The stream block lists online or offline status (non-zero status means online),
            // listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = "" +
                      (
                        data.status != 0
                              ? getString(R.string.metadata_status_online)
                              : getString(R.string.metadata_status_offline)
                      ) + separator +
                    getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, data.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, data.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, data.bitrate);

          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream and file info here carry no artist, album or year, so those sections are
          // hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          dialogScrollReset();
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewHtml(item.uri);
        }});
    }
  }

  /**
   * Called before a new item's dialog opens so it starts at the top.
   */
  void dialogScrollReset() {
    trackInfoScrollY = 0;
  }

  /**
   * Expands the refresh item's action view when present; otherwise stores the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh item and drops any stored request, since either nothing is running or
   * the menu is gone.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // either we no longer want to, or no longer can, start the animation
    startProgressWhenReady = false;
  }

  /**
   * A missing TelephonyManager counts as having telephony; otherwise a phone type other than NONE
   * does.
   */
  private boolean hasTelephony() {
    boolean result = false;
    android.telephony.TelephonyManager telephonyManager =
        (android.telephony.TelephonyManager)getSystemService(TELEPHONY_SERVICE);

    if ( telephonyManager == null ) {
      result = true;
    } else {
      result = telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    return result;
  }

  /**
   * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
   * ringtones are refused without telephony. Otherwise SetRingtoneService receives the item, the
   * folder and the type.
   */
  private void setRingtone(int index, int type) {
    // check prerequisites
    if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
      if (playlist != null) {
        com.melnedex.pbdsmguiyw.AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
          } else {
            android.content.Intent intent = new android.content.Intent(this, SetRingtoneService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
        }
      } else {
        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
      }
    } else {
      android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have a name; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int id;
    switch (type) {
      case android.media.RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case android.media.RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case android.media.RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type );
    }
    return getString( id );
  }
  /**
   * Shared preferences file for the shuffle and repeat modes; list position and playback state go
   * to the activity's own getPreferences file.
   */
  static final String PREFS_FILE = "com.melnedex.pbdsmguiyw.AudioActivity";
  static final String PREF_KEY_LIST_INDEX = "listIndex";

  static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

  static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
  static final String PREF_KEY_PLAYER_STATE = "playerState";
  static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
  /**
   * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * Keys for the fields onSaveInstanceState writes and onCreate reads back.
   */
  static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  static final String LAST_BAD_7_HTML = "LastBad7Html";
  static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  static final String TRACK_INFO_YEAR = "TrackInfoYear";
  static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  static final String STATUS_TEXT = "StatusText";
  /**
   * Codes 1 to 3 serve both as runtime permission request codes and as the sound type selector in
   * setRingtoneWithPermission; 50 marks the return from the settings screen.
   */
  public static final int PERMISSION_REQUEST_RINGTONE = 1;
  public static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  public static final int PERMISSION_REQUEST_ALARM = 3;
  public static final int PERMISSION_REQUEST_SETTINGS = 50;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Handles broadcasts from the playback service, all dropped unless the service is holding this
   * playlist.
   */
  public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action;
            action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name. Anything else,
                    // null included, is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
                    if (playbackState == null) {
                        return;
                    }
                    // Preparing and Playing start the blink, Paused stops it, Stopped resets
                    // progress and blanks a title other than the no_track placeholder; the list is
                    // then redrawn for any recognised state.
                    switch (playbackState) {
                        case Preparing:
                            if ( audioService != null ) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if ( seekBar != null ) {
                              seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                              setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    // The bar and time follow the position sent by the service, 0 when the extra
                    // is absent.
                    if ( seekBar != null ) {
                        int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));

                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder; while the service is stopped, a
                    // title other than the placeholder is blanked instead.
                    String text = intent
                          .getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                          text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage =
                          intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if ( errorMessage != null ) {
                      setTrackTitle( errorMessage );
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
      @Override
      public void onReceive(android.content.Context context, android.content.Intent intent) {
      }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
      @Override
      public void onReceive(android.content.Context context,
                                 android.content.Intent intent) {
        String action = intent.getAction();
        if ( "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals( action )) {
        }  else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }

  /**
   * Handles the playlist manager's broadcasts: a load or expand result replaces the local
   * playlist, a failed load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();
      if (LOAD_PLAYLIST_BC.equals(action)) {
        // update adapter for (potentially) new playlist
        // (if this is the first playlist, make sure that we preserve the
        // repeat and shuffle modes)
        boolean isThisPlaylist = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // isThisPlaylist is taken above against the old playlist, before it is replaced; the
        // stored modes are read now and copied onto the loaded playlist so the file's modes do not
        // override them.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio291155_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The loaded playlist goes to the service, the adapter, the indicators and back to the
          // file.
          attachPlaylist(playlist);
          setupAdapter();
          updateModeIndicators();
          savePlaylist();
          if (isThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              stopBlinking();
            }
          }
        }
      } else if (PLAYLIST_NOT_LOADED_BC.equals(action)) {
        expandPlaylist();
      } else if (EXPAND_PLAYLIST_BC.equals(action)) {
        // update adapter for new playlist
        // (if this is the first playlist, make sure that we preserve the
        // repeat and shuffle modes)
        boolean isThisPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Same as the load branch, but without saving, since expansion was requested with
        // SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist arrived.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio291155_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          setupAdapter();
          updateModeIndicators();
          if (isThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshItem();
      } else if (SAVE_PLAYLIST_BC.equals(action)) {
      } else if (ERR_PLAYLIST_BC.equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; only
        // ERROR_EXPANDING stops the spinner.
        String status = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache entries with the playlist and current playback through
   * owner, returning whether any entry changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends android.os.AsyncTask {

    Audio291155 owner;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean addedCacheItem = false;
      if ( owner.playlist != null && owner.audioCacheService != null ) {
        // Read once up front: whether cached files may be used and whether queued items may
        // download automatically.
        boolean useStorage = CachePreferences.isCacheEnabled();
        boolean useDataNetwork = CachePreferences.isAutoDownloadEnabled();
        if ( owner.audioService != null ) {
          boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service is on another playlist, the empty item stands in so no row counts as
          // the playing track.
          com.melnedex.pbdsmguiyw.AudioItem playingItem =  playingThis
              ? owner.audioService.getCurrentItem()
              : AudioItem.empty();
          int i, count = owner.playlist.size();
          for (i = 0; i < count && !isCancelled(); ++i) {
            CacheItem.CacheState cacheState;
            com.melnedex.pbdsmguiyw.AudioItem audioItem;
            audioItem = owner.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean playingTrack = audioItem.isSameAs(playingItem);
              if (owner.audioCacheService.hasItem(url)) {
                CacheItem item = owner.audioCacheService.getItem(url);
                // A downloaded entry is marked not downloaded when storage is off or its file is
                // gone. Example: storage on and file missing gives exists false, so the comparison
                // with false is true and the flag is reset.
                if (item.downloaded && (!useStorage || (owner.audioCacheService == null || url == null|| url.length() == 0
                              ? false
                              : new java.io.File(owner.audioCacheService.getItemPath(url)).exists()) == false)) {
                  owner.audioCacheService.setItemDownloaded(url, false);
                  addedCacheItem = true;
                }
                cacheState = item.state;
                // A queued, cacheable, non-live item starts downloading without autoplay when
                // automatic download is allowed.
                if (useDataNetwork  && cacheState == CacheItem.CacheState.QUEUED ) {
                  if ( audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                    owner.audioCacheService.download(audioItem.uri, false, false);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!playingThis || !playingTrack) {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    addedCacheItem = true;
                  }
                }
              }
              // The current track's entry is marked STREAMING or PLAYING while the service plays,
              // PAUSED while it is paused.
              if (playingThis && playingTrack) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                    addedCacheItem = true;
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                    addedCacheItem = true;
                  }
                } else {
                  if ( owner.audioService.isPaused() ) {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                    addedCacheItem = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are checked.
          int i, count = owner.playlist.size();
          for (i = 0; i < count && !isCancelled(); ++i) {
            com.melnedex.pbdsmguiyw.AudioItem audioItem;
            audioItem = owner.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (owner.audioCacheService.hasItem(url)) {
                CacheItem item = owner.audioCacheService.getItem(url);
                if (item.downloaded && (!useStorage || (owner.audioCacheService == null || url == null|| url.length() == 0
                    ? false
                    : new java.io.File(owner.audioCacheService.getItemPath(url)).exists()) == false)) {
                  owner.audioCacheService.setItemDownloaded(url, false);
                  addedCacheItem = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(addedCacheItem);
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task leaves the list as it is; otherwise it is redrawn only when an entry
      // changed.
      boolean addedCacheItem = ((Boolean)result).booleanValue();
      if (!isCancelled()) {
        if ( addedCacheItem ) {
          if ( owner.recyclerView != null ) {
            android.support.v7.widget.RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

  }
}
