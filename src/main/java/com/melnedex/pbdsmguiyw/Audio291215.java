/*
 * Shows an audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls and a seek bar that follow a bound AudioService. The playlist is either built at once
 * from resource arrays or, when those arrays describe an expandable list, loaded, expanded and
 * saved by Audio291215_PlaylistManager. The manager reports back by broadcast, and
 * PlaylistManagerReceiver then installs the result, reconciles it with the service's playlist and
 * redraws the list. Shuffle and repeat modes are stored in SharedPreferences and read from there
 * before the playlist or service is asked. A row's context menu sets a track as ringtone,
 * notification or alarm sound through a permission flow ending in SetRingtoneService, shares it,
 * or fetches track info through async tasks into two managed dialogs. onStart binds the service
 * and registers receivers, and onStop undoes both.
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
 * The activity is its own click listener for the player buttons and the adapter's row-click and
 * context-menu listener; refreshList passes this instance to PlaylistAdapter in all three roles.
 */
public class Audio291215 extends AndromoActivity implements View.OnClickListener,
   PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
   /**
    * Keys in the AUDIO_ACTIVITY_PREFERENCES file; REPEAT_MODE and PLAYLIST_MODE store enum names,
    * so renaming an enum constant makes Enum.valueOf throw IllegalArgumentException when an older
    * stored value is read back.
    */
   private static final String REPEAT_MODE = "REPEAT_MODE";
   /**
    * Ids for the managed dialogs: 2 is the track-info view and 3 the spinner shown while the info
    * is fetched; onCreateDialog and onPrepareDialog switch on them.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Each code is stored in pendingRequest and also used as the requestCode of requestPermissions,
    * so onRequestPermissionsResult can map it back to a RingtoneManager type.
    */
   private static final int STORAGE_PERMISSION_RINGTONE = 1;
   private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
   private static final int STORAGE_PERMISSION_ALARM = 3;
   /**
    * Request code for startActivityForResult to the system write-settings screen; onActivityResult
    * matches on it.
    */
   private static final int WRITE_SETTINGS_PERMISSION = 50;
   /**
    * Group ids for context-menu entries; onCreateTrackContextMenu uses them as the group id with
    * the row position as item id, so every value must be distinct for onContextItemSelected's
    * switch to pick the right action.
    */
   private static final int MENU_RINGTONE = 1;
   private static final int MENU_NOTIFICATION = 2;
   private static final int MENU_ALARM = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_TRACK_INFO = 6;
   private static final int MENU_CACHE = 11;
   private static final int MENU_CACHE_TRACK_ONLY = 12;
   private static final int MENU_STOP_CACHING = 13;
   private static final int MENU_PLAY_TRACK_FROM_BEGINNING = 14;
   private static final int MENU_PLAY_TRACK_FROM_BEGINNING_WITHOUT_CACHE = 15;
   private static final int MENU_PLAY_PLAYLIST_FROM_BEGINNING = 16;
   private static final int MENU_PLAY_PLAYLIST_FROM_BEGINNING_WITHOUT_CACHE = 17;
   private static final int MENU_RESET_CACHED_TRACK_POSITION = 18;
   private static final int MENU_RESET_CACHED_TRACK = 19;
   /**
    * Name of the shared preferences file that holds the shuffle and repeat modes, separate from
    * the activity's own getPreferences store.
    */
   private static final String AUDIO_ACTIVITY_PREFERENCES = "com.melnedex.pbdsmguiyw.AudioActivity";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   /**
    * Saved-state key for lastBadHtml, so a stream that already failed is not fetched again after
    * recreation.
    */
   private static final String LAST_BAD_HTML = "LastBad" + "7" + "Html";
   /**
    * Saved-state keys that let onCreate restore the track-info dialog text, scroll offset, status
    * line and menu flags after the activity is recreated.
    */
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATUS_TEXT = "StatusText";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
   /**
    * Keys written by saveListPosition into getPreferences, the per-activity store, not into
    * AUDIO_ACTIVITY_PREFERENCES.
    */
   private static final String LIST_INDEX = "listIndex";
   private static final String PLAYER_STATE = "playerState";
   private static final String CURRENT_TRACK = "currentTrack";
   /**
    * Id assigned to each playlist built here, used by isSamePlaylist comparisons between this
    * activity's list and the service's.
    */
   private static final String PLAYLIST_NAME = "Audio291215/playlist_773949_703316_291215";
   /**
    * File the playlist manager loads from and saves to; every load, expand and save intent carries
    * it as EXTRA_FILENAME.
    */
   private static final String PLAYLIST_FILENAME = "Audio291215_playlist.json";
   private static final String CACHE_FILENAME = "Audio291215_cache.dat";
   /**
    * Extra keys shared with the services; EXTRA_TRACK_INDEX tells the audio service which row to
    * play.
    */
   private static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_TRACK_INDEX = "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE";
   private static final String EXTRA_FROM_URI = "com.melnedex.pbdsmguiyw.extra.FROM_URI";
   private static final String EXTRA_AUTOPLAY = "com.melnedex.pbdsmguiyw.extra.AUTOPLAY";
   /**
    * Actions sent straight to AudioCacheService by startService when no cacheService instance is
    * bound.
    */
   private static final String ACTION_CACHE_DOWNLOAD = "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD";
   private static final String ACTION_CACHE_DELETE = "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE";
   /**
    * Broadcasts from the audio service, handled by AudioServiceReceiver while the activity is
    * started.
    */
   private static final String ACTION_STATE_CHANGED = "com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED";
   private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
      "com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String ACTION_POSITION_CHANGED = "com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED";
   private static final String ACTION_TRACK_CHANGED = "com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED";
   private static final String ACTION_ERROR = "com.melnedex.pbdsmguiyw.broadcast.ERROR";
   /**
    * Broadcasts from SetRingtoneService, received by SetRingtoneReceiver.
    */
   private static final String ACTION_RINGTONE_SET = "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET";
   private static final String ACTION_RINGTONE_ERROR = "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR";
   /**
    * Broadcasts from the playlist manager, handled by PlaylistManagerReceiver.
    */
   private static final String ACTION_PLAYLIST_LOADED =
      "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_SAVED =
      "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_PLAYLIST_EXPANDED =
      "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_ERROR =
      "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.ERROR";
   /**
    * One checker shared by every instance of this activity; isParentReachable asks it whether the
    * parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   /**
    * Set when audioConnection connects and cleared only in onDestroy, so it can still be set after
    * onStop unbinds; most methods test it for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Filled by cacheConnection; cacheService is the instance CacheSyncTask and the cache menu
    * actions call directly.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Background reconciliation of cache entries, cancelled in onStop through stopCacheSyncTask.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Text of the track-info dialog, written by showTrackInfo, FileInfoListener or
    * AssetErrorRunnable, read by onPrepareDialog and kept across recreation by
    * onSaveInstanceState; package-private so the static nested classes can write it.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; non-null from the menu choice until a result or error
    * arrives, and saved so that onCreate knows a lookup was in progress.
    */
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * URL of the last stream whose metadata lookup failed with code -1 or -3; isNewHtml compares
    * against it so that stream is not fetched again. Being volatile, a write made on another
    * thread is visible to the main thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays describe a playlist that the manager must expand; decides in
    * onCreate between loading and building directly, and drives saving in onStop and reloading in
    * onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true, refreshList or onServiceConnected starts track 0 and clears it.
    */
   private boolean refreshPending;
   /**
    * Set while the activity is being retained across a configuration change and cleared again in
    * onPause.
    */
   private boolean retaining;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Menu item whose action view is expanded as the refresh animation; null before
    * onCreateOptionsMenu runs or when the refresh entry is removed.
    */
   private MenuItem refreshItem;
   /**
    * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays it
    * once refreshItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh entry; true only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is showing; the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * The list shown by the adapter; onServiceConnected may replace it with the service's own
    * instance so both share one object.
    */
   private Playlist playlist;
   private CacheSession cacheSession;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 until onCreate resolves the app-name resource used as the fallback share text.
    */
   int defaultTitleId = -1;
   /**
    * Ringtone type and row waiting for a permission answer; -1 means nothing is pending, and every
    * answer path resets both to -1.
    */
   private int pendingRequest = -1;
   private int pendingPosition = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast so a new notice replaces the current one instead of queueing
    * behind it.
    */
   private Toast toast = null;
   /**
    * Start as white with alpha 0xdf until applyToolbarColor sets them from the theme or toolbar
    * swatch.
    */
   private int accentColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * serviceBound follows the connection; bindRequested stops a second bindService call while a
    * bind is still on its way, and both are cleared together in onStop.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Switches for which entries onCreateTrackContextMenu offers and onContextItemSelected acts on.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   /**
    * Flipped on every blinker tick to alternate the current-time label between visible and
    * invisible.
    */
   private boolean blinkOn = false;
   /**
    * Created when the activity is constructed on the main thread, so posted runnables run on the
    * UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Screen rotation read in onCreate.
    */
   private int displayRotation = -1;

   /**
    * Gives "audio_event": "Audio".toLowerCase() is "audio", then "_event" is appended.
    */
   private static String eventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to the localized name used in toasts; any other value throws
    * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
    */
   private String typeName(int type) {
      String name = "";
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

   /**
    * The stored preference wins, with OFF as the default for a missing key; since valueOf never
    * returns null, the playlist and service fallbacks are reached only when the preferences object
    * is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
      if (prefs != null) {
         String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(modeString);
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown
    * stored name makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
      if (prefs != null) {
         String modeString = prefs.getString(PLAYLIST_MODE,
            Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, plus the playback state and current track when a playlist
    * exists; refreshList scrolls back to LIST_INDEX.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION comes back for an empty list or when no row is fully visible; 0 is stored
         // instead so the restore scroll stays in range.
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX, index);
               if (playlist != null) {
                  editor.putString(PLAYER_STATE, playlist.playbackState.name());
                  editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the position is on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is bound and plays the same playlist as this screen; the controls
    * and receivers use it to decide whether to talk to the service or only move the local
    * selection.
    */
   private boolean isPlayingCurrent() {
      return audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * The seek bar is looked up again on each call because onStop clears the field. When the
    * service plays this list it is enabled and filled from the service; otherwise it is disabled.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // titleView is null after playTrack or onStop, so the now-playing text is written
               // once and setTitle caches the view again.
               if (titleView == null) {
                  setTitle(audioService.getNowPlayingText());
               }
               int currentPosition = audioService.getPosition();
               // -1 means the service has no position yet; the bar and label fall back to 0 and
               // "0:00".
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               } else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  // Starts the one-second refresh loop that seekRunnable keeps going by itself
                  // while the service reports playing.
                  seekBar.postDelayed(seekRunnable, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Only user drags seek the service; progress set by code arrives with fromUser false
            // and is ignored, so refreshes from seekRunnable do not seek back. The time label
            // follows the drag even when another list is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrent()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Shows the pause button while the service is playing this list and the play button
            // otherwise.
            updateControls(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Before API 23 the write-settings permission is granted at install time, so true is returned
    * without asking.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   /**
    * A device is treated as a phone unless TelephonyManager reports PHONE_TYPE_NONE; if the
    * manager is unavailable, true is kept.
    */
   private boolean hasPhone() {
      boolean hasPhone = true;
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
         hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return hasPhone;
   }

   /**
    * Both buttons share one listener, which tells them apart by the button id; dismissing with
    * back or outside the dialog goes to cancelListener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Stores the pending type and row, then asks the user to open the system write-settings screen.
    * The answer returns through onActivityResult with WRITE_SETTINGS_PERMISSION, which continues
    * to the storage check; declining or cancelling clears the pending values.
    */
   private void requestWriteSettingsPermission(final int type, final int position) {
      pendingRequest = type;
      pendingPosition = position;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
               switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI makes the settings screen open this app's own toggle.
                     intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                     startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                     break;
                  default:
                     pendingRequest = -1;
                     pendingPosition = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequest = -1;
               pendingPosition = -1;
            }
         });
   }

   /**
    * Three paths: with storage permission granted the ringtone is set at once; when a rationale
    * should be shown a dialog comes first; otherwise the system prompt is shown directly. Both
    * prompt paths use the type as request code, and the answer lands in onRequestPermissionsResult
    * with pendingPosition still set.
    */
   private void checkStoragePermissionAndSet(int type, int position) {
      pendingRequest = type;
      pendingPosition = position;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int button) {
                     switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio291215.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequest);
                           break;
                        default:
                           pendingRequest = -1;
                           pendingPosition = -1;
                           break;
                     }
                  }
               }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequest = -1;
                     pendingPosition = -1;
                  }
               });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      } else {
         // A type other than the three storage codes sets nothing, but the pending values are
         // still cleared below.
         switch (type) {
            case STORAGE_PERMISSION_RINGTONE:
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case STORAGE_PERMISSION_NOTIFICATION:
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case STORAGE_PERMISSION_ALARM:
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequest = -1;
         pendingPosition = -1;
      }
   }

   /**
    * Checks, in this order, that external storage is mounted, a playlist exists, the index is
    * valid, the item is not a live stream and, for ringtones only, that the device has a phone;
    * each failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
    * folder and the type.
    */
   private void setRingtone(int index, int type) {
      String extStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               // A live stream has no fixed file to install as a sound, so it is refused for every
               // type.
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     typeName(type)), Toast.LENGTH_LONG).show();
               } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                  // The service reports back through the ACTION_RINGTONE_SET or
                  // ACTION_RINGTONE_ERROR broadcast.
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, typeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * On connect the service is stored, the seek bar refreshed and the blinker started if playback
    * is paused. The playlists are then reconciled: an empty or missing service list receives this
    * one without autoplay, while a matching one replaces this activity's instance so both share
    * the current index and state.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The cast assumes the service returns a ServiceBinder from onBind; serviceRef.get()
         // gives the service object itself.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updateSeekBar();
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         Playlist servicePlaylist = null;
         if (playlist != null && audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            } else {
               // Adopting the service's instance means later index changes made by the service
               // show up in this list, so the adapter is pointed at it too.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  final PlaylistAdapter adapter =
                     (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            if (refreshPending) {
               playTrack(0);
               refreshPending = false;
            }
         }

         // Icons come from the stored modes, which take precedence over the playlist and service.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * On connect the cache service is stored and asked to play from CACHE_FILENAME; on disconnect
    * the session is dropped.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         cacheService.requestPlay(CACHE_FILENAME);
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         cacheBound = false;
         cacheSession = null;
      }
   };

   /**
    * Each tick toggles the current-time label so the time blinks while paused; the blinker is
    * started on Paused and stopped, with the label forced visible, on Preparing, Stopped and
    * Playing, and in onDestroy.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Refreshes the seek bar and time label once, then posts itself again after 1000 ms while the
    * service reports playing, so the loop ends by itself on pause or stop.
    */
   private Runnable seekRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int currentPosition = audioService.getPosition();
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime("0:00");
               }
               // Stops reposting once playback is no longer running; updateSeekBar starts a new
               // loop when playback resumes.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Entries use the action constant as group id and the row position as item id. The track-info
    * entry needs a readable item, and the ringtone entry also needs a phone.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
               if (hasPhone()) {
                  menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
               }
            }
            if (notificationEnabled) {
               menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
               menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
               menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAgeMillisecs; onCreate passes
    * one day or 0 and onRestart one day. PlaylistManagerReceiver reacts to PLAYLIST_LOADED, and to
    * PLAYLIST_NOT_LOADED by starting an expansion.
    */
   private void startLoadPlaylist(long maxAgeMillisecs) {
      Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.action.LOAD", null,
         this, Audio291215_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Builds an empty playlist descriptor with the id, stored modes and class name and hands it to
    * the manager, then asks it to expand from the four resource arrays and save the result. The
    * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    */
   private void startExpand() {
      Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio291215_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.id = PLAYLIST_NAME;
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.className = getClass().getName();
      // The descriptor travels through the manager's static setter, set before startService,
      // because the intent itself carries only resource ids, the file name and flags.
      Audio291215_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio291215_track_files);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio291215_track_titles);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio291215_track_descriptions);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio291215_track_types);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Passes the current playlist through the manager's static slot before starting the save, since
    * the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.action.SAVE", null,
         this, Audio291215_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
      Audio291215_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
    * the row saved by saveListPosition.
    */
   private void refreshList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
               playlist, R.layout.audio_list_row_audio291215));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }
         // With a pending refresh and a bound service, track 0 starts when the service is stopped,
         // or paused on a different list; the flag is cleared only once the service is available.
         if (refreshPending) {
            if (playlist != null && audioService != null) {
               boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                  playTrack(0);
               }
               refreshPending = false;
            }
         }
      }
   }

   /**
    * Marks the row as current, then, when the service is bound, gives it this playlist and sends
    * the play action with the row index. recyclerView must already exist, so this works only after
    * onCreate.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(index);
      }
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Started as well as bound, so playback keeps running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new
            // now-playing text.
            titleView = null;
            // Also bind to the service if it isn't bound yet
            if (!serviceBound) {
               // The play intent doubles as the bind intent when no connection exists yet;
               // onServiceConnected then refreshes the seek bar.
               bindRequested = true;
               bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateSeekBar();
            }
         }
      }
   }

   /**
    * Negative rows, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public void onTrackClick(int rowIndex) {
      if (rowIndex >= 0) {
         playTrack(rowIndex);
         eventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Overloads Activity.setTitle, and a String argument picks this version, so the toolbar title
    * is untouched; the text lands in the track_title view and in statusText, which is saved and
    * compared against the no_track placeholder.
    */
   private void setTitle(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Redraws both indicators from the stored modes.
    */
   private void updateIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
    * other mode reset the drawable and tint it with the inactive color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to this playlist, shuffling it and redrawing the list when shuffle is
    * switched on, then to the service's playlist, then stores the mode and shows the notice.
    * Switching shuffle off changes only the mode field here.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notice) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
      // The service's list is shuffled only if its order differs from this one. After
      // onServiceConnected both fields hold the same object, so hasSameOrder is true and that
      // object is not shuffled a second time.
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist != null) {
               if (!servicePlaylist.hasSameOrder(playlist)) {
                  servicePlaylist.shuffle();
               }
            } else {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(shuffleMode);
      // Stored so getShuffleMode returns this mode on later calls and in new instances.
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }
      if (notice != null && notice.length() > 0) {
         showToast(notice);
      }
   }

   /**
    * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent tint, and
    * OFF or any other value uses the inactive tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         switch (repeatMode) {
            case OFF:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Updates the service first so playback follows the new mode even without a local playlist,
    * then the playlist, icon and stored preference.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if (notice != null && notice.length() > 0) {
         showToast(notice);
      }
   }

   /**
    * Null or empty messages show nothing; otherwise the single reused Toast is given the new text
    * and shown.
    */
   private void showToast(String message) {
      if (message != null) {
         if (message.length() > 0) {
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Without a menu yet, the request is remembered in startProgressWhenReady and replayed by
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Clears the remembered request as well, so a menu built later does not restart the animation.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Takes the accent from the toolbar theme's text color when color is -1, otherwise from the
    * color given; the inactive color is the theme's secondary text color derived from that accent,
    * or the accent itself without a toolbar theme. Both are then applied to every control.
    */
   private void applyToolbarColor(int color) {
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         accentColor = color;
      }
      inactiveColor = accentColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(accentColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(accentColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(accentColor);
      }
   }

   /**
    * False without a bound cache service or for a null or empty uri; otherwise true when the file
    * at the service's path for that uri exists.
    */
   private boolean cachedFileExists(String uri) {
      return cacheService != null && uri != null && uri.length() > 0 &&
         new File(cacheService.getItemPath(uri)).exists();
   }

   // Hands the new playlist to the service, keeping the service's current track selected.
   private void setPlaylistOnService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            // Nothing is reconciled when the service already holds a list equal to this.playlist.
            // A different playlist on the service is left alone, and the method returns without
            // replacing it.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is kept when it still points at the playing item. Example:
               // the service is at index 4 on track X and the new list has one track inserted
               // before it, so index 4 now holds another item; indexOf finds X at 5 and 5 becomes
               // current.
               int index = servicePlaylist.getCurrentIndex();
               if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     // When identity lookup fails, the uri is tried; if both fail, index stays -1
                     // and the current index is left unchanged.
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
            // The playing or paused state is copied so the new list reflects what the service is
            // doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Clears the pending lookup, then does the dialog work through the main-thread handler, so it
    * runs on the UI thread whichever thread delivers the metadata. The title gains the stream's
    * song title after two line breaks when one is reported.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               // The != check compares references, so only the object returned by
               // StreamMetadata.empty(), as passed by onPrepareDialog for a known-bad stream,
               // counts as no metadata and leaves the stream section empty.
               if (metadata != null && metadata != StreamMetadata.empty()) {
                  String separator = System.getProperty("line.separator");
                  if (metadata.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A status of 0 selects the offline text, and any other value the online text.
                  String statusUnknown = metadata.status != 0 ?
                     getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                  trackInfoShoutcast = new StringBuilder()
                     .append(statusUnknown).append(separator)
                     .append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                        metadata.uniqueListeners)).append(separator)
                     .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append
                        (separator)
                     .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                     .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                     .toString();
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * True when uri is non-null and differs from lastBadHtml; a null uri gives false. Example:
    * after a failure on stream "a", isNewHtml("a") is false, so onPrepareDialog shows the info
    * without fetching again.
    */
   private boolean isNewHtml(String uri) {
      boolean isNew = false;
      if (uri != null) {
         if (!uri.equals(lastBadHtml)) {
            isNew = true;
         }
      }
      return isNew;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio291215_activity_title);

      // The control bar is inflated before any button is looked up, because play, pause and the
      // rest exist only after inflation; without this step the lookups below return null and no
      // listeners are set.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id declared in the inflated layout instead of giving the root a new
         // one.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }
      ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      // No null check: the layout must contain R.id.recycler or onCreate throws.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Adapter changes never resize the RecyclerView itself, which lets it skip a full relayout
      // on updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultTitleId == -1) {
         defaultTitleId = ResourceHelper.getAppNameResId(this);
      }

      boolean gotTrackInfo = false;
      // Restores dialog text, flags and status after recreation; gotTrackInfo becomes true when
      // the info dialog was showing or a lookup was still running.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
         trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         gotTrackInfo = showingTrackInfo;
         if (trackInfoItem != null) {
            gotTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) {
            setTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
      }
      // Cleared before any playlist is built, so refreshList below does not start playback.
      refreshPending = false;
      // Skips a new load while the manager is still loading, for example one started by a previous
      // instance of this activity.
      if (!Audio291215_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio291215_track_types,
            R.array.Audio291215_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A saved playlist may be 86,400,000 ms old (1000 x 60 x 60 x 24) in the normal case;
            // when the info dialog was open or its lookup was running, 0 is passed instead.
            long maxAgeMillisecs;
            if (!showingTrackInfo && !gotTrackInfo) {
               maxAgeMillisecs = 1000L * 60L * 60L * 24L; // One day
            } else {
               maxAgeMillisecs = 0L;
            }
            startLoadPlaylist(maxAgeMillisecs);
         } else {
            // A non-expandable list is built synchronously from the four resource arrays and shown
            // at once, without the manager.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.id = PLAYLIST_NAME;
            Playlist.PlaylistExpander expander =
               playlistExpander.withResources(this, R.array.Audio291215_track_files,
                  R.array.Audio291215_track_titles,
                  R.array.Audio291215_track_descriptions,
                  R.array.Audio291215_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      } else {
         // With saved state the flags were restored above; without it they are recomputed here.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291215_track_types,
               R.array.Audio291215_track_files);
            needRefreshAction = playlistExpandable;
         }
         // An expansion already running gets its animation back; with no menu yet it is remembered
         // for onCreateOptionsMenu.
         if (Audio291215_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // Allow the volume to be controlled by this activity.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // The ad manager places its content into contentAdLayout.
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.attach(this, contentAdLayout);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
      applyToolbarColor(-1);
   }

   /**
    * Managed dialogs are built once per id and reused by showDialog until removeDialog drops them.
    * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
    * onSaveInstanceState.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // Cancelling the spinner stops a running lookup and drops the cached dialog,
                     // so the next showDialog builds it again and onPrepareDialog starts a fresh
                     // lookup.
                     if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               });
            break;
         }
         // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving the
         // scroll offset.
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  showingTrackInfo = false;
               }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            });
            dialog = builder.create();
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Runs before each showing. For the info dialog it fills the text; for the spinner it is where
    * the lookup starts, with the task chosen by the item's kind.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Artist, album, year, stream and description sections appear only when their text is
      // non-empty, and each heading and divider is hidden with its text; an empty title shows the
      // no-title string.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (trackTitle != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     trackTitle.setText(trackInfoTitle);
                  } else {
                     trackTitle.setText(getString(R.string.track_has_no_title));
                  }
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (trackArtist != null) {
                     trackArtist.setText(trackInfoArtist);
                     trackArtist.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (trackArtist != null) {
                     trackArtist.setVisibility(View.GONE);
                  }
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (trackAlbum != null) {
                     trackAlbum.setText(trackInfoAlbum);
                     trackAlbum.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (trackAlbum != null) {
                     trackAlbum.setVisibility(View.GONE);
                  }
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (trackYear != null) {
                     trackYear.setText(trackInfoYear);
                     trackYear.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (trackYear != null) {
                     trackYear.setVisibility(View.GONE);
                  }
               }
               View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutCastSong = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutCastHeading != null) {
                     shoutCastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutCastLine != null) {
                     shoutCastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutCastSong != null) {
                     shoutCastSong.setText(trackInfoShoutcast);
                     shoutCastSong.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutCastHeading != null) {
                     shoutCastHeading.setVisibility(View.GONE);
                  }
                  if (shoutCastLine != null) {
                     shoutCastLine.setVisibility(View.GONE);
                  }
                  if (shoutCastSong != null) {
                     shoutCastSong.setVisibility(View.GONE);
                  }
               }
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (trackDescription != null) {
                     trackDescription.setText(trackInfoDescription);
                     trackDescription.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                        R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted rather than done directly so it runs after the new
                        // text is set up; trackInfoScrollY is 0 for a fresh lookup and the saved
                        // offset after recreation.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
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
                  if (trackDescription != null) {
                     trackDescription.setVisibility(View.GONE);
                  }
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         // Live streams not known to have failed are fetched by MetadataTask; a known-bad stream
         // goes straight to showTrackInfo with empty metadata, so only title and description show.
         AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (isNewHtml(item.uri)) {
                  trackInfoItem = item;
                  StreamInfoListener trackInfoListener = new StreamInfoListener(this, item);
                  MetadataTask task = new MetadataTask(trackInfoListener);
                  trackInfoTask = task;
                  task.execute(item.uri);
               } else {
                  showTrackInfo(item, StreamMetadata.empty());
               }
            } else {
               trackInfoItem = item;
               FileInfoListener trackInfoListener = new FileInfoListener(this, item);
               // Assets are read through a descriptor from the app's assets; other items are
               // fetched by UrlInfoTask from their uri.
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                  trackInfoTask = task;
                  try {
                     String uri = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // Joins the playlist folder and uri when the folder is set. Example: folder
                     // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens
                     // "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                     task.execute(assetFileDescriptor);
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     // An unreadable asset still gets a dialog: AssetErrorRunnable shows the
                     // item's own title and description.
                     if (handler != null) {
                        handler.post(new AssetErrorRunnable(this, item));
                     }
                  }
               } else {
                  UrlInfoTask task = new UrlInfoTask(trackInfoListener);
                  trackInfoTask = task;
                  task.execute(item.uri);
               }
            }
         } else {
            // Posted so it runs after showDialog returns, removing the spinner that is being shown
            // and telling the user no info is available.
            if (handler != null) {
               handler.post(new NoTrackRunnable(this));
            }
         }
      }
   }

   /**
    * Cancels with interruption allowed and drops the reference, so a later sync starts a new task.
    */
   private void stopCacheSyncTask() {
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
   }

   /**
    * Reconciles cache entries with the playlist and the service's playback state in the background
    * and returns whether rows changed; onPostExecute redraws on the UI thread. The loops test
    * isCancelled on each row so cancel stops them early.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
      /**
       * Must be set before execute; every access in doInBackground goes through it.
       */
      Audio291215 activity;

      @Override
      protected final Boolean doInBackground(Object... params) {
         boolean refreshNeeded;
         // Without a playlist or bound cache service there is nothing to reconcile and false is
         // returned.
         if (activity.playlist != null && activity.cacheService != null) {
            boolean doCache = CachePreferences.isCacheEnabled();
            boolean doDownload = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean hitMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another playlist, an empty placeholder is used so no row
               // counts as current.
               AudioItem currentAudioItem = (hitMatch ?
                  activity.audioService.getCurrentItem() : AudioItem.empty());
               int size = activity.playlist.size();
               refreshNeeded = false;
               for (int index = 0; index < size && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     boolean current = item.isSameAs(currentAudioItem);
                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem currentItem = activity.cacheService.getItem(uri);
                        // The downloaded flag is cleared unless caching is on and the cached file
                        // is still on disk. For example, with caching off, every downloaded entry
                        // is marked not downloaded.
                        if (currentItem.downloaded && !(doCache && activity.cachedFileExists(uri))) {
                           activity.cacheService.setItemDownloaded(uri, false);
                           refreshNeeded = true;
                        }
                        CacheItem.CacheState state = currentItem.state;
                        // With auto-download on, queued entries are downloaded, but only for
                        // cacheable items that are not live streams.
                        if (doDownload && (state == CacheItem.CacheState.QUEUED)) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.cacheService.download(item.uri, false, false);
                           }
                        } else if (((state == CacheItem.CacheState.PLAYING) ||
                           (state == CacheItem.CacheState.STREAMING)) && (!hitMatch || !current)) {
                           // Any row still marked PLAYING or STREAMING that is not the service's
                           // current track on this list is reset. Example: row 2 was left PLAYING
                           // and row 5 now plays, so row 2 becomes STOPPED and row 5 PLAYING.
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           refreshNeeded = true;
                        }
                     }
                     // The current row takes STREAMING or PLAYING from the service, or PAUSED; a
                     // stopped service leaves its status unchanged.
                     if (hitMatch && current) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           refreshNeeded = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           refreshNeeded = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the downloaded-flag check runs.
               int size = activity.playlist.size();
               refreshNeeded = false;
               for (int index = 0; index < size && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                        && !(doCache && activity.cachedFileExists(uri))) {
                        activity.cacheService.setItemDownloaded(uri, false);
                        refreshNeeded = true;
                     }
                  }
               }
            }
         } else {
            refreshNeeded = false;
         }
         return new Boolean(refreshNeeded);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * A cancelled task never redraws, even when its result said rows changed.
       */
      @Override
      protected final void onPostExecute(Boolean refreshNeeded) {
         if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Builds "title (artist, album, year)" from the non-empty parts, adds a space and the uri for
    * remote items, or uses the uri when there is no title; the result is always wrapped in the
    * listening_to string.
    */
   private String trackLabel(AudioItem item) {
      String label = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = false;
            if (artist != null) {
               if (artist.length() > 0) {
                  hasArtist = true;
               }
            }
            boolean hasAlbum = false;
            if (album != null) {
               if (album.length() > 0) {
                  hasAlbum = true;
               }
            }
            boolean hasYear = false;
            if (year != null) {
               if (year.length() > 0) {
                  hasYear = true;
               }
            }
            // Example: title "Song", no artist, album "Live" and year "1999" give "Song (Live,
            // 1999)"; with none of the three the title stays bare.
            if (hasArtist || hasAlbum || hasYear) {
               StringBuilder sb = new StringBuilder();
               sb.append(title).append(" (");
               if (hasArtist) {
                  sb.append(artist);
                  if (hasAlbum) {
                     sb.append(", ").append(album);
                  }
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               } else if (hasAlbum) {
                  sb.append(album);
                  if (hasYear) {
                     sb.append(", ").append(year);
                  }
               } else if (hasYear) {
                  sb.append(year);
               }
               sb.append(")");
               title = sb.toString();
            }
            if (item.isRemote()) {
               StringBuilder sb = new StringBuilder();
               if (title.length() > 0) {
                  sb.append(title).append(" ");
               }
               sb.append(item.uri);
               title = sb.toString();
            }
            label = title;
         } else {
            // With no title and an empty uri, label stays empty but is still formatted into
            // listening_to below.
            String uri = item.uri;
            if (uri != null) {
               if (uri.length() > 0) {
                  label = item.uri;
               }
            }
         }
      }
      return getString(R.string.listening_to, label);
   }

   /**
    * The request code is the ringtone type stored when asking; only the first result is checked
    * because a single permission was requested. A denial sets nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case STORAGE_PERMISSION_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case STORAGE_PERMISSION_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case STORAGE_PERMISSION_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Pending values are cleared for every request code, including those handed to super.
      pendingRequest = -1;
      pendingPosition = -1;
   }

   /**
    * On return from the write-settings screen the grant is read again with canWriteSettings rather
    * than taken from resultCode; when granted, the stored type and row continue to the storage
    * check.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
               if (pendingRequest != -1 && pendingPosition != -1) {
                  checkStoragePermissionAndSet(pendingRequest, pendingPosition);
               }
            } else {
               pendingRequest = -1;
               pendingPosition = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Saves the track-info state and flags for onCreate; the scroll offset is read from the live
    * dialog only while it is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      if (trackInfoItem != null) {
         savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
      }
      savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
      savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      // Outside a showing dialog no TRACK_INFO_SCROLL_Y is written, and onCreate reads 0 for it.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
               trackInfoScrollY = view.getScrollY();
               savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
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
      savedInstanceState.putBoolean(IS_EXPANDABLE, playlistExpandable);
      savedInstanceState.putString(STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Saves the scroll row so refreshList can return to it.
    */
   @Override
   protected void onPause() {
      super.onPause();
      saveListPosition();
      retaining = false;
   }

   /**
    * Runs only when the activity is recreated for a configuration change, which is when retaining
    * is set.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Cancels a running info lookup and stops the blinker so no callback touches this instance
    * afterwards.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      // Dropped only here; onStop unbinds but keeps the reference.
      audioService = null;
      blinker.stop();
   }

   /**
    * Saves an expandable playlist unless a save is already running, cancels cache sync, unbinds
    * the service, unregisters all three receivers and clears cached views.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable) {
         if (!Audio291215_PlaylistManager.isSaving(this)) {
            savePlaylist();
         }
      }
      stopCacheSyncTask();
      // Unbinding leaves a service started by playTrack running; bindRequested is reset so onStart
      // binds again.
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // Unregistered so no broadcasts reach the activity while stopped; onStart registers new
      // instances.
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
      // Cleared so setTitle and updateSeekBar look the views up again after restart.
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * Binds the audio service once, registers the three receivers and refreshes the seek bar. When
    * audioService is still set from before onStop, the controls refresh at once; otherwise
    * onServiceConnected does it.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // bindRequested keeps a second bind from starting until onStop resets it.
      if (!serviceBound) {
         if (!bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this,
               AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
         filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(ACTION_POSITION_CHANGED);
         filter.addAction(ACTION_TRACK_CHANGED);
         filter.addAction(ACTION_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
         filter.addAction(ACTION_RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
         filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
         filter.addAction(ACTION_PLAYLIST_SAVED);
         filter.addAction(ACTION_PLAYLIST_EXPANDED);
         filter.addAction(ACTION_PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }

      updateSeekBar();
   }

   /**
    * For expandable playlists it refreshes the ad and rereads the manager's status: EXPANDED
    * starts a new expansion, SAVED reloads with a one-day limit, and any other status does
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio291215_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            startExpand();
         } else if (status == PlaylistStatus.SAVED) {
            startLoadPlaylist(1000L * 60L * 60L * 24L);
         }
      }
   }

   /**
    * A background of -1 leaves the control bar's background unchanged; the foreground is passed
    * on, where -1 means theme colors.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColor(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Checks the submenu entries that match the stored modes; any shuffle mode other than
    * SEQUENTIAL checks the "on" entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem settings = menu.findItem(R.id.shuffle_mode);
      if (settings != null) {
         SubMenu subMenu = settings.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int id = R.id.shuffle_mode_on;
            switch (shuffleMode) {
               case SEQUENTIAL:
                  id = R.id.shuffle_mode_off;
                  break;
            }
            MenuItem item = subMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      MenuItem repeat = menu.findItem(R.id.repeat_mode);
      if (repeat != null) {
         SubMenu subMenu = repeat.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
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
            MenuItem item = subMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The share entry is pinned to the toolbar or removed. The refresh entry is kept only for
    * expandable playlists, and an animation requested before the menu existed is started now that
    * refreshItem is known.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Returns true for handled entries; others, including the two shuffle entries, fall through to
    * super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
         // Saves the scroll row first so refreshList returns to it after the expanded list
         // arrives.
         case R.id.refresh:
            saveListPosition();
            startExpand();
            eventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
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
         // Share text comes from the service's now-playing text while it is prepared, skipping the
         // no_track placeholder and adding the uri for remote items; otherwise from the playlist's
         // current item through trackLabel; with nothing found, it names the app.
         case R.id.share:
            String label = "";
            if (audioService != null && audioService.isPrepared()) {
               String serviceTitle = audioService.getNowPlayingText();
               if (serviceTitle != null) {
                  if (serviceTitle.length() > 0 &&
                     !serviceTitle.equals(getString(R.string.no_track))) {
                     label = getString(R.string.listening_to, serviceTitle);
                  }
               }
               AudioItem current = audioService.getCurrentItem();
               if (current != null) {
                  if (current.isRemote()) {
                     StringBuilder sb = new StringBuilder();
                     if (label.length() > 0) {
                        sb.append(label).append(" ");
                     }
                     sb.append(current.uri);
                     label = sb.toString();
                  }
               }
            } else if (playlist != null) {
               if (playlist.getCurrentIndex() != -1) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  label = trackLabel(currentItem);
               }
            }
            if (label.length() == 0) {
               label = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultTitleId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
            startActivity(shareIntent);
            result = true;
            break;
      }
      result = result || super.onOptionsItemSelected(item);
      return result;
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // onCreateTrackContextMenu stores the row position as the item id and the action as the group id.
      int position = menuItem.getItemId();
      boolean result;
      AudioItem item = null;
      if (position != -1) {
         switch (menuItem.getGroupId()) {
            // For each sound type, write-settings permission is requested first when missing, and
            // the storage check follows either at once or after onActivityResult; the row travels
            // in pendingPosition.
            case MENU_RINGTONE:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermissionAndSet(STORAGE_PERMISSION_RINGTONE, position);
                  } else {
                     requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, position);
                  }
               }
               break;
            case MENU_NOTIFICATION:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermissionAndSet(STORAGE_PERMISSION_NOTIFICATION, position);
                  } else {
                     requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, position);
                  }
               }
               break;
            case MENU_ALARM:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     checkStoragePermissionAndSet(STORAGE_PERMISSION_ALARM, position);
                  } else {
                     requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM, position);
                  }
               }
               break;
            // Shares the chosen row's label through a plain-text ACTION_SEND intent; missing
            // playlist or item show an error toast instead.
            case MENU_SHARE:
               if (shareEnabled) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     item = playlist.getItem(position);
                     if (item != null) {
                        String label = trackLabel(item);
                        if (label.length() == 0) {
                           label = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultTitleId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            // Setting trackInfoItem before showDialog lets onPrepareDialog start the lookup for
            // this row.
            case MENU_TRACK_INFO:
               if (playlist != null) {
                  item = playlist.getItem(position);
                  if (item != null) {
                     item.type.isLiveStream();
                     trackInfoItem = item;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            // Cacheable, non-live items are downloaded by the bound cache service, or by starting
            // AudioCacheService with the uri; MENU_CACHE requests autoplay and
            // MENU_CACHE_TRACK_ONLY does not.
            case MENU_CACHE:
               if (playlist != null) {
                  item = playlist.getItem(position);
                  if (item != null) {
                     if (item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                           cacheService.download(item.uri, false, true);
                        } else {
                           Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
                              AudioCacheService.class);
                           intent.putExtra(EXTRA_FROM_URI, item.uri);
                           intent.putExtra(EXTRA_AUTOPLAY, true);
                           startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                     }
                  }
               }
               break;
            case MENU_CACHE_TRACK_ONLY:
               if (playlist != null) {
                  item = playlist.getItem(position);
                  if (item != null) {
                     if (item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                           cacheService.download(item.uri, false, false);
                        } else {
                           Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
                              AudioCacheService.class);
                           intent.putExtra(EXTRA_FROM_URI, item.uri);
                           intent.putExtra(EXTRA_AUTOPLAY, false);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case MENU_STOP_CACHING:
               if (playlist != null) {
                  if (cacheService != null) {
                     item = playlist.getItem(position);
                     if (item != null) {
                        cacheService.cancelDownload(item.uri);
                     }
                  }
               }
               break;
            case MENU_RESET_CACHED_TRACK:
               if (playlist != null) {
                  item = playlist.getItem(position);
                  if (item != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(item.uri);
                     } else {
                        Intent intent = new Intent(ACTION_CACHE_DELETE, null,
                           getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, item.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            // When the row is the service's current track on this list, playback seeks to 0 as
            // well as resetting stored progress; other rows only have their stored progress reset,
            // which needs the cache service.
            case MENU_RESET_CACHED_TRACK_POSITION:
               if (audioService != null && playlist != null) {
                  boolean needRefresh = false;
                  boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (matchingPlaylist && playlist.isCurrentIndex(position)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        String uri = playlist.getUri(position);
                        cacheService.setItemProgress(uri, 0);
                     }
                     needRefresh = true;
                  } else if (cacheService != null) {
                     String uri = playlist.getUri(position);
                     cacheService.setItemProgress(uri, 0);
                     needRefresh = true;
                  }
                  if (needRefresh) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case MENU_PLAY_TRACK_FROM_BEGINNING:
               playTrack(position);
               eventName();
               getActivityTitleForAnalytics();
               break;
            case MENU_PLAY_TRACK_FROM_BEGINNING_WITHOUT_CACHE:
               playTrack(position);
               eventName();
               getActivityTitleForAnalytics();
               break;
            case MENU_PLAY_PLAYLIST_FROM_BEGINNING:
               if (audioService != null) {
                  if (playlist != null) {
                     boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                     if (matchingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                           audioService.getClass()));
                     }
                  }
               }
               break;
            case MENU_PLAY_PLAYLIST_FROM_BEGINNING_WITHOUT_CACHE:
               if (audioService != null) {
                  if (playlist != null) {
                     boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                     if (matchingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                           audioService.getClass()));
                     }
                  }
               }
               break;
            // Unknown groups return super's answer directly; every handled group returns true.
            default:
               return super.onContextItemSelected(menuItem);
         }
         result = true;
      } else {
         result = super.onContextItemSelected(menuItem);
      }

      return result;
   }

   /**
    * Play hands this playlist to the service and starts the current row, or 0 without a playlist.
    * Previous and next go to the service when it plays this list and otherwise only move the local
    * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
               intent.putExtra(EXTRA_PLAYER_TYPE, 0);
               startService(intent);
               eventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // While another list plays, the buttons move only this list's selection, leaving the
            // service's playback unchanged.
            if (isPlayingCurrent()) {
               startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
               startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step in the cycle and shows the matching toast.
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
            }
         }
      }
   }

   /**
    * Type and title reported to the base class for analytics.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio291215_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Parent screens come from a string-array resource, and isParentReachable asks the shared
    * checker.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Ignores every broadcast unless the service plays this playlist. State changes update the
    * buttons, seek bar and blinker and then redraw the list; position, now-playing text and error
    * broadcasts update the seek bar or title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingCurrent()) {
            if (ACTION_STATE_CHANGED.equals(action)) {
               String stateString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
               intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
               // An unknown state name returns early, before the list redraw at the end.
               AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateString);
               if (state == null) {
                  return;
               }
               switch (state) {
                  // The title is set from the service, the pause button shows, and the time resets
                  // to "0:00" with the blinker stopped.
                  case Preparing:
                     if (audioService != null) {
                        setTitle(audioService.getNowPlayingText());
                     }
                     updateControls(true);
                     if (blinker != null) {
                        if (currentTimeView != null) {
                           blinker.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     break;
                  // The seek bar is looked up again here because onStop may have cleared the
                  // field.
                  case Stopped:
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     updateControls(false);
                     if (blinker != null) {
                        if (currentTimeView != null) {
                           blinker.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     // A late state message must not overwrite an error message.
                     if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                           setTitle("");
                        }
                     }
                     break;
                  // updateSeekBar sets duration and position and restarts the one-second refresh
                  // loop.
                  case Playing:
                     updateSeekBar();
                     updateControls(true);
                     if (blinker != null) {
                        if (currentTimeView != null) {
                           blinker.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     break;
                  // Shows the play button and starts blinking the time until playback changes
                  // again.
                  case Paused:
                     updateControls(false);
                     if (blinker != null) {
                        blinker.start();
                     }
                     break;
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
               if (seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
               String nowPlaying = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
               // A null or empty text becomes the no_track placeholder. Otherwise, while the
               // service is stopped and the status line holds anything other than that
               // placeholder, the title is cleared instead.
               if (nowPlaying == null) {
                  nowPlaying = getString(R.string.no_track);
               } else if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.no_track);
               } else if (audioService != null) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                           nowPlaying = "";
                        }
                     }
                  }
               }
               setTitle(nowPlaying);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
               // Error text goes into the title line, and from there into statusText.
               String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
               if (message != null) {
                  setTitle(message);
               }
            }
         }
      }
   }

   /**
    * Both time setters find their view once and cache it; a missing view leaves the text unset.
    */
   private void setCurrentTime(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTime(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Exactly one of play and pause is visible: pause only when fromPlayer is true and the service
    * plays this list, play in every other case.
    */
   private void updateControls(boolean fromPlayer) {
      boolean showPause = false;
      if (fromPlayer) {
         showPause = isPlayingCurrent();
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Registered in onStart for the two SetRingtoneService broadcasts while the activity is
    * started.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (ACTION_RINGTONE_SET.equals(action)) {
         } else if (ACTION_RINGTONE_ERROR.equals(action)) {
         }
      }
   }

   /**
    * LOADED and EXPANDED install the manager's playlist with the stored modes, reconcile it with
    * the service and redraw; NOT_LOADED starts an expansion; ERROR_EXPANDING stops the refresh
    * animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (ACTION_PLAYLIST_LOADED.equals(action)) {
            // Computed before the playlist is replaced, so it compares the service's list with the
            // old one; a service without a list also counts.
            boolean playingCurrentList = audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager's static slot holds the result; null leaves the current list in place.
            Playlist loadedPlaylist = Audio291215_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               setPlaylistOnService(playlist);
               refreshList();
               updateIcons();
               savePlaylist();
               if (playingCurrentList) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();
               if (audioService != null) {
                  if (isPlayingCurrent()) {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                           blinker.start();
                        }
                     }
                  }
               }
            }
         } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
            // With no usable saved copy the list is rebuilt from the resource arrays.
            startExpand();
         } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
            // Same install steps as a load, without the explicit save, and the refresh animation
            // stops in every case.
            boolean playingCurrentList = audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio291215_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               setPlaylistOnService(playlist);
               refreshList();
               updateIcons();
               if (playingCurrentList) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAnimation();
         } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
         } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
            String statusString = intent.getStringExtra(
               "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws IllegalArgumentException for a status name that PlaylistStatus
               // does not define.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Stream metadata listener for one item: the result goes to showTrackInfo, and error codes -1
    * and -3 keep the text in lastBadHtml.
    */
   static final class StreamInfoListener implements MetadataTask.ResultListener {

      private final Audio291215 activity;
      private final AudioItem item;

      StreamInfoListener(Audio291215 owner, AudioItem audioItem) {
         activity = owner;
         item = audioItem;
      }

      /**
       * Passes the result straight on; showTrackInfo moves the dialog work onto the main thread.
       */
      @Override
      public final void onMetadata(StreamMetadata metadata) {
         activity.showTrackInfo(item, metadata);
      }

      @Override
      public final void onError(String url, int code) {
         // Codes -1 and -3 both keep the url in lastBadHtml. Any other code is ignored.
         switch (code) {
            case -1:
               activity.lastBadHtml = url;
               break;

            case -3:
               activity.lastBadHtml = url;
               break;
         }
      }
   }

   /**
    * Tag listener for one asset or file item: fills the track info fields and shows dialog 2.
    */
   static final class FileInfoListener implements TrackInfoListener {

      private final Audio291215 activity;
      private final AudioItem item;

      FileInfoListener(Audio291215 owner, AudioItem audioItem) {
         activity = owner;
         item = audioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo info) {
         // Dialog 3 is removed and the lookup cleared before the fields are reset, and dialog 2 is
         // shown only after the scroll position is reset. A null info leaves artist, album
         // and year blank.
         activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
         activity.trackInfoTask = null;
         activity.trackInfoItem = null;
         activity.trackInfoTitle = item.title;
         if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
         } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
         }
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;
         activity.trackInfoScrollY = 0;
         activity.showingTrackInfo = true;
         activity.showDialog(DIALOG_TRACK_INFO);
      }
   }

   /**
    * Posted when an asset cannot be opened: shows the item's own title and description.
    */
   static final class AssetErrorRunnable implements Runnable {

      private final Audio291215 activity;
      private final AudioItem item;

      AssetErrorRunnable(Audio291215 owner, AudioItem audioItem) {
         activity = owner;
         item = audioItem;
      }

      /**
       * Same field reset as FileInfoListener with no tags, so the dialog still opens with the
       * item's title and description.
       */
      @Override
      public final void run() {
         activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
         activity.trackInfoTask = null;
         activity.trackInfoItem = null;
         activity.trackInfoTitle = item.title;
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;
         activity.trackInfoScrollY = 0;
         activity.showingTrackInfo = true;
         activity.showDialog(DIALOG_TRACK_INFO);
      }
   }

   /**
    * Posted when the progress dialog opens with no item: drops it and shows the no-info toast.
    */
   static final class NoTrackRunnable implements Runnable {

      private final Audio291215 activity;

      NoTrackRunnable(Audio291215 owner) {
         activity = owner;
      }

      @Override
      public final void run() {
         activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
