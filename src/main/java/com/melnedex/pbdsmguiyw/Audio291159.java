/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, a seek bar and shuffle and repeat indicators, plus a track info dialog. Playback
 * happens in the bound AudioService: the activity hands it a Playlist, sends it play, pause, stop,
 * previous and next intents, and follows it through STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. The playlist is either built directly from
 * resource arrays or, when those arrays need expanding, loaded or expanded by
 * Audio291159_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the activity's and the service's playlist. onCreate starts the playlist work, onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters.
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
 * The activity is its own click listener for the control bar and its own track click and track
 * menu listener; refreshPlaylistView passes it three times to the PlaylistAdapter it creates.
 * Context menu entries carry the action in their group id and the track index in their item id,
 * and onContextItemSelected decodes both.
 */
public class Audio291159 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
   private Audio291159.CacheSyncTask metadataTask;
   /**
    * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills its
    * rows and onSaveInstanceState reads the scroll position from it.
    */
   View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
    * live scroll view, onCreate restores it, and onPrepareDialog scrolls back to it after layout;
    * each path that shows fresh info resets it to 0.
    */
   int trackInfoScrollY;
   /**
    * Title, album, artist, year, stream statistics and description shown in dialog 2. They are
    * filled before showDialog(2) so that onPrepareDialog can copy them, and saved one by one so
    * the dialog can be rebuilt after recreation; a null or empty value hides its row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is in flight. Non-null means the result is still wanted: the result
    * callbacks open the info dialog only while it is set, and cancelling the progress dialog or
    * destroying the activity clears it, so a late result only removes dialog 3. Saved under
    * "GettingTrackInfo".
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
    * cleared by each result callback before it posts its UI work.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared with item uris by isNewInfoHtml to decide whether a live stream needs a metadata
    * request. It is volatile because MetadataResultListener.onError writes it directly rather than
    * through the handler; it is saved and restored under the "LastBad7Html" key.
    */
   volatile String lastInfoHtml;
   /**
    * True when Playlist.isExpandable reports that the resource arrays need expanding. Only then is
    * the playlist loaded or expanded through Audio291159_PlaylistManager, saved in onStop and
    * reloaded in onRestart; otherwise onCreate builds it directly from the arrays.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track starts as soon as both a playlist and the service are present,
    * from onServiceConnected or refreshPlaylistView, and the flag is then cleared so that playback
    * starts once.
    */
   private boolean autoPlayPending;
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action whose action view is expanded while an expansion runs. It is null until the
    * options menu is built and stays null when needRefresh is false, in which case
    * startRefreshAnimation only records the request.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a refresh animation request made while refreshMenuItem was null; onCreateOptionsMenu
    * replays it once the item exists. Saved across recreation under
    * "StartProgressWhenActionReady".
    */
   private boolean refreshPending;
   /**
    * Whether the refresh item stays in the options menu; it follows playlistExpandable.
    */
   private boolean needRefresh;
   /**
    * True while track info dialog 2 is shown; its OK button and cancel clear it. When it is
    * restored as true, onCreate loads the playlist with a maximum age of 0 instead of one day.
    */
   boolean showingTrackInfo;
   private static boolean firstLaunch;
   /**
    * The activity's playlist. onServiceConnected may replace it with the service's own instance
    * when both describe the same playlist, after which changes made through either side land on
    * one shared object.
    */
   private Playlist playlist;
   private CacheSession cacheSession;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing so that it can be
    * saved and restored. The Stopped state and the now-playing broadcast compare it with the
    * no_track string before blanking the title.
    */
   private String statusText;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Background colour from the toolbar swatch, applied to the control bar.
    */
   private int toolbarColor;
   /**
    * Starts at -1; onCreate replaces it with the value of ResourceHelper.getAppNameResId, and the
    * share actions pass it to ResourceHelper.getAppName for their fallback text.
    */
   int fallbackColor;
   /**
    * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission; -1
    * means nothing is pending. They survive the trip to the system settings screen and the
    * permission dialogs, and the outcomes of those steps reset both to -1.
    */
   private int pendingType;
   private int pendingIndex;
   private PlayerType playerMode;
   /**
    * A single Toast reused by showToast, so a new shuffle or repeat message updates the same toast
    * instead of creating another.
    */
   private Toast toast;
   /**
    * Shared by all instances of this activity; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker;
   /**
    * accentColor tints the main controls and active shuffle or repeat indicators, iconColor the
    * inactive indicators. The constructor values are replaced by applyThemeColors in onCreate and
    * again when the toolbar swatch is ready.
    */
   private int accentColor;
   private int iconColor;
   /**
    * serviceBound is set by the connection callback; serviceStarting is set as soon as a bind is
    * requested. Together they keep onStart and playTrackAt from binding twice, and onStop clears
    * both after unbinding.
    */
   private boolean serviceBound;
   private boolean serviceStarting;
   /**
    * Non-null while registered: onStart registers a receiver only when its field is null, and
    * onStop unregisters it and nulls the field, so a second onStart does not register it again.
    */
   private Audio291159.AudioServiceReceiver audioServiceReceiver;
   private Audio291159.SetRingtoneReceiver ringtoneReceiver;
   /**
    * Each flag gates one context menu entry and its branch in onContextItemSelected;
    * shareActionEnabled decides whether the share item is pinned to the toolbar or removed.
    */
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareMenuEnabled;
   private boolean shareActionEnabled;
   /**
    * Visibility the blinker applies to the current time text on its next tick.
    */
   private boolean blinkVisible;
   /**
    * Blinks the current time while playback is paused; started on Paused and stopped when playback
    * prepares, plays or stops, and in onDestroy.
    */
   private Blinker blinker;
   /**
    * Created in the constructor, which runs on the main thread, so runnables the info callbacks
    * post to it run where dialogs and views may be touched.
    */
   private final Handler handler;
   private int screenRotation;
   /**
    * Refreshes the seek bar and time once a second; it reposts itself only while the service
    * reports playing, so a pause ends the loop until updateSeekBar starts it again.
    */
   private Runnable progressUpdater;
   private Audio291159.PlaylistManagerReceiver playlistReceiver;
   private ServiceConnection playerConnection;
   /**
    * Null while no cache service is connected; the cache menu actions then fall back to starting
    * AudioCacheService with an intent.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private ServiceConnection cacheConnection;
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy; most controls check it
    * for null before acting.
    */
   private AudioService audioService;

   static {
      // Static state shared by all instances, set once when the class loads.
      Audio291159.firstLaunch = true;
      Audio291159.parentChecker = new AndromoActivity.ParentChecker();
   }

   /**
    * Fields start at idle values: -1 for no fallback, no pending permission request and no known
    * rotation, the STREAM player mode, all menu entries enabled and no service bound. The
    * constructor also builds the two service connections, the blinker and the progress loop.
    */
   public Audio291159() {
      this.fallbackColor = -1;
      this.pendingType = -1;
      this.pendingIndex = -1;
      this.playerMode = PlayerType.STREAM;
      this.toast = null;
      this.accentColor = -536870913;
      this.iconColor = -536870913;
      this.serviceBound = false;
      this.serviceStarting = false;
      this.ringtoneMenuEnabled = true;
      this.notificationMenuEnabled = true;
      this.alarmMenuEnabled = true;
      this.shareMenuEnabled = true;
      this.shareActionEnabled = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.screenRotation = -1;
      this.playerConnection = new ServiceConnection() {
         // Reconciles the two playlists once the service is bound. A non-empty service playlist
         // that isSamePlaylist with ours is adopted, so activity and service share one instance
         // and the rows show the service's current track; an empty or absent service playlist is
         // replaced by ours; a different non-empty playlist stays in the service untouched.
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio291159.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio291159.this.serviceBound = true;
            // updateSeekBar needs audioService, so it runs only after the field is set; it enables
            // the bar, shows position and duration, and starts the progress loop when playing.
            Audio291159.this.updateSeekBar();
            // A service found paused on binding starts the blinking time right away.
            if(Audio291159.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio291159.this.blinker != null) {
               Audio291159.this.blinker.start();
            }

            if(Audio291159.this.playlist != null && Audio291159.this.audioService != null) {
               Playlist servicePlaylist = Audio291159.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio291159.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Audio291159.this.playlist = servicePlaylist;
                     // Each hand-over of a playlist to the service in this class is followed by
                     // startIndex = 0; here auto-play is switched off as well.
                     Audio291159.this.audioService.startIndex = 0;
                     Audio291159.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio291159.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio291159.this.audioService.setPlaylist(Audio291159.this.playlist);
                  Audio291159.this.audioService.startIndex = 0;
                  Audio291159.this.audioService.setAutoPlay(false);
               }

               // A pending auto-play can only run once both the playlist and the service exist,
               // which this point guarantees.
               if(Audio291159.this.autoPlayPending) {
                  Audio291159.this.playTrackAt(0);
                  Audio291159.this.autoPlayPending = false;
               }
            }

            // The indicators are read through getShuffleMode and getRepeatMode, which take the
            // saved preferences first.
            Audio291159.this.updateShuffleIndicator(Audio291159.this.getShuffleMode());
            Audio291159.this.updateRepeatIndicator(Audio291159.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            Audio291159.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio291159.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio291159.this.cacheBound = true;
            Audio291159.this.cacheService.requestPlay("Audio291159_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio291159.this.cacheBound = false;
            Audio291159.this.cacheSession = null;
         }
      };
      this.blinker = new Blinker(new Runnable() {
         @Override
         public final void run() {
            // nextVisible is the inverse of blinkVisible: from false, this tick hides the text and
            // stores true; the next tick shows it and stores false, so one on-off cycle takes two
            // ticks.
            boolean nextVisible = false;
            if(Audio291159.this.currentTimeView != null) {
               // Each tick flips the current-time text between VISIBLE and INVISIBLE.
               // INVISIBLE keeps the view's space, so the other controls do not shift while it
               // blinks.
               if(Audio291159.this.blinkVisible) {
                  Audio291159.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio291159.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               if(!Audio291159.this.blinkVisible) {
                  nextVisible = true;
               }

               Audio291159.this.blinkVisible = nextVisible;
            }

         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio291159.this.audioService != null) {
               if(Audio291159.this.seekBar != null) {
                  int position = Audio291159.this.audioService.getPosition();
                  // -1 marks an unknown position; the bar receives -1 directly, which ProgressBar
                  // clamps to its minimum, while the text shows 0:00.
                  if(position != -1) {
                     Audio291159.this.seekBar.setProgress(position);
                     Audio291159.this.setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                     Audio291159.this.seekBar.setProgress(position);
                     Audio291159.this.setCurrentTimeText("0:00");
                  }

                  if(Audio291159.this.audioService.isPlaying()) {
                     // Posting on the seek bar runs the next tick on the UI thread; the loop stops
                     // once isPlaying is false and updateSeekBar starts it again.
                     Audio291159.this.seekBar.postDelayed(Audio291159.this.progressUpdater, 1000L);
                  }

               }
            }
         }
      };
   }

   /**
    * Builds the share text "title (artist, album, year)" from the non-empty parts, appends the uri
    * for remote items and wraps the result in the listening_to string. For title "Song", artist
    * "A" and year "1999" with no album the inner text is "Song (A, 1999)". Without a title the uri
    * alone is used, or "" when it is empty too; a null item also gives "".
    */
   private String buildNowPlayingText(AudioItem item) {
      String text;
      if(item != null) {
         text = item.title;
         if(text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            // Parts are joined with ", " and the bracket is added only when at least one part
            // exists, so a title alone stays bare: "Song".
            if(hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            // A non-empty text is separated from the uri by one space, giving for example "Song
            // (A, 1999) " followed by the uri.
            if(item.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            String url = item.uri;
            if(url != null && url.length() > 0) {
               text = item.uri;
            } else {
               text = "";
            }
         }
      } else {
         text = "";
      }

      // The text always goes through listening_to, even when it is empty.
      return this.getString(R.string.listening_to, text);
   }

   /**
    * Second permission step for setting a sound, reached once the write-settings right is present.
    * It stores the request as pending, then either sets the sound at once when storage writing is
    * already granted or asks for that permission; when the system says a rationale is due, a
    * dialog explains first and only its OK button sends the request.
    */
   private void ensureStorageThenSet(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      // A result other than PERMISSION_GRANTED means storage writes still need the user's
      // consent.
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // The negative button, and any button other than the positive one, abandons the
                  // pending request.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio291159.this.pendingType = -1;
                     Audio291159.this.pendingIndex = -1;
                     break;
                  // pendingType (1, 2 or 3) doubles as the request
                  // code, and onRequestPermissionsResult maps it back to a sound type.
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio291159.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio291159.this.pendingType);
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio291159.this.pendingType = -1;
                  Audio291159.this.pendingIndex = -1;
               }
            });
         } else {
            // The request code is the sound type, so onRequestPermissionsResult can tell which
            // sound was asked for; the index waits in pendingIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Already granted: types 1, 2 and 3 map to the RingtoneManager constants, and the pending
         // request is cleared. Any other type sets nothing but is still cleared.
         switch(type) {
         case 1:
            this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(index, RingtoneManager.TYPE_ALARM);
         }

         this.pendingType = -1;
         this.pendingIndex = -1;
      }

   }

   /**
    * Asks Audio291159_PlaylistManager, as a started service, to load the saved
    * "Audio291159_playlist.json". The answer comes back as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
    * playlist from resources. Callers pass 86400000 ms, one day (24 × 60 × 60 × 1000), or 0.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.LOAD", null, this, Audio291159_PlaylistManager.class);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291159_playlist.json");
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Shows live stream info in dialog 2. The task and pending item are cleared at once on the
    * calling thread; the dialog work is posted to the handler, where progress dialog 3 is removed,
    * the fields are filled and dialog 2 is shown.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio291159.this.removeDialog(3);
               // StreamMetadata.empty() is compared by identity, so only that instance or null
               // counts as no data; it yields the bare item title and no statistics row.
               if(metadata != null && metadata != StreamMetadata.empty()) {
                  String separator = System.getProperty("line.separator");
                  if(metadata.getSongTitle().length() > 0) {
                     // The current song follows the station title after a blank line: title
                     // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
                     Audio291159.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                  } else {
                     Audio291159.this.trackInfoTitle = item.title;
                  }

                  String status;
                  // A non-zero status reads as online and zero as offline; the status line heads
                  // the listener, peak, maximum and bitrate lines, one per line.
                  if(metadata.status != 0) {
                     status = Audio291159.this.getString(R.string.metadata_status_online);
                  } else {
                     status = Audio291159.this.getString(R.string.metadata_status_offline);
                  }

                  Audio291159.this.trackInfoShoutcast = new StringBuilder().append(status).append(separator)
                     .append(Audio291159.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                     .append(Audio291159.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                     .append(Audio291159.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                     .append(Audio291159.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
               } else {
                  Audio291159.this.trackInfoTitle = item.title;
                  Audio291159.this.trackInfoShoutcast = "";
               }

               // Stream info has no tags, so artist, album and year are blanked and their rows
               // hidden; only the item's own description is added.
               Audio291159.this.trackInfoArtist = "";
               Audio291159.this.trackInfoAlbum = "";
               Audio291159.this.trackInfoYear = "";
               Audio291159.this.trackInfoDescription = item.description;
               Audio291159.this.trackInfoScrollY = 0;
               // The fields must be set before showDialog(2), because showDialog runs
               // onPrepareDialog, which copies them into the view.
               Audio291159.this.showingTrackInfo = true;
               Audio291159.this.showDialog(2);
               Audio291159.this.isNewInfoHtml(item.uri);
            }
         });
      }

   }

   /**
    * SHUFFLE only tints the current drawable with the accent colour; any other mode resets the
    * shuffle drawable and uses the inactive icon colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
    * the saved preference, then shows the message if one is given. Switching to SHUFFLE reorders
    * the activity's list at once and redraws the rows; switching to SEQUENTIAL only changes the
    * mode field here.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list is shuffled only when its order differs from the activity's list, or
         // when the activity has no list at all.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // Stored under PLAYLIST_MODE in the "com.melnedex.pbdsmguiyw.AudioActivity" preferences,
      // where getShuffleMode reads it back; commit writes it synchronously before returning.
      SharedPreferences preferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // The options menu passes null, so only the indicator button produces a toast.
      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
    * drawable, the active modes in the accent colour and OFF in the inactive icon colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Unlike shuffle, repeat is pushed to the service through setRepeatMode and only set on the
    * activity's playlist; the mode is saved under REPEAT_MODE for getRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One click listener serves both buttons, and callers tell them apart by the which argument;
    * back or an outside touch goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button shows only when playing is true and the service holds this activity's
    * playlist; otherwise the play button shows. One of them is visible and the other GONE, and
    * both views are looked up once and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isCurrentPlaylistPlaying()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True only when a cache service is connected, the url is non-empty and the cached file for it
    * exists on disk.
    */
   private boolean hasCachedFile(String url) {
      return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getItemPath(url)).exists();
   }

   /**
    * True for a non-null url that differs from lastInfoHtml. With lastInfoHtml null, any non-null
    * url counts as new; a null url never does.
    */
   private boolean isNewInfoHtml(String url) {
      boolean isNew;
      if(url != null && !url.equals(this.lastInfoHtml)) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

   /**
    * First permission step, used when the app may not write system settings. It stores the request
    * and explains why; OK opens the system's write-settings screen for this package with request
    * code 50, and onActivityResult carries on from there.
    */
   private void ensureSettingsThenSet(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               Audio291159.this.pendingType = -1;
               Audio291159.this.pendingIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               // The "package:" uri points the settings screen at this app's own entry.
               intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
               Audio291159.this.startActivityForResult(intent, 50);
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio291159.this.pendingType = -1;
            Audio291159.this.pendingIndex = -1;
         }
      });
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new playlist. When the service has no playlist, the
      // new one is handed over as it is.
      if(this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.checkState();
            // If the service still holds the activity's current playlist, the new list is handed
            // over without moving its index. A service holding some other playlist keeps it: the
            // method returns before setPlaylist.
            if(!current.isEqualTo(this.playlist)) {
               if(!current.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // Example: the service plays the item at index 3, and in the new list that item
               // sits at 5. Index 3 fails the check, indexOf returns 5 and 5 becomes current. When
               // the item is found neither as an item nor by uri, index is -1 and the new list
               // keeps its own current index.
               int index = current.getCurrentIndex();
               // The current index is trusted only if the new playlist holds the playing item
               // there. Otherwise the item is looked up in the new playlist, first as an item
               // and then by url.
               if(!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Reached whenever the service has a playlist, including when the index was kept.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }

   }

   /**
    * Empty or null messages show nothing. The toast is created once with an empty text and then
    * has its text replaced, so repeated calls update one toast.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Derives the two control colours and tints the control bar. A colour of -1 means none was
    * supplied: the accent then comes from the toolbar theme's text colour, and stays as it was
    * when toolbar_theme does not resolve. Play, pause, previous, next, the title and both time
    * texts take the accent; the shuffle and repeat indicators take the icon colour until their
    * update methods choose otherwise.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(theme != 0) {
            this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
         }
      } else {
         this.accentColor = color;
      }

      // The icon colour defaults to the accent and is replaced by the theme's secondary text
      // colour only when a toolbar theme resolves.
      this.iconColor = this.accentColor;
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(theme != 0) {
         this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView)this.findViewById(R.id.track_title);
      if(titleText != null) {
         titleText.setTextColor(this.accentColor);
      }

      TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeText != null) {
         currentTimeText.setTextColor(this.accentColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeText != null) {
         totalTimeText.setTextColor(this.accentColor);
      }

   }

   /**
    * Checks, in order, that external storage is mounted, that there is a playlist, that the index
    * names an item, that the item is not a live stream, and that a ringtone is not requested on a
    * device whose phone type is NONE. Only then does it start SetRingtoneService with the item,
    * the playlist folder and the RingtoneManager type; each failed check shows its own long toast.
    */
   private void setAsSound(int index, int ringtoneType) {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if(!this.isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The view is looked up on first use and cached; onStop does not clear this cache.
    */
   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Starts the track at index: the activity's playlist moves its cursor there, the whole playlist
    * is handed to the service and a play intent carrying the index is sent. The item comes from
    * the adapter, so nothing is sent when the adapter has no item there or no service reference
    * exists yet; the cursor moves either way.
    */
   private void playTrackAt(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing titleView makes the next updateSeekBar look the view up again and fill it with
         // the service's now-playing text.
         this.titleView = null;
         // When unbound, the same intent is used to bind, and serviceStarting keeps onStart from
         // binding again; otherwise the seek bar is refreshed at once.
         if(!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Returns "audio_event".
    */
   private static String getEventSuffix() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Names the sound type for messages; only the three RingtoneManager types used by the menus are
    * accepted, and any other value throws IllegalArgumentException.
    */
   private String getSoundTypeName(int ringtoneType) {
      String name;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         name = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         name = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   /**
    * statusText is updated even when the title view is missing, so onSaveInstanceState keeps the
    * latest text either way.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Rebuilds the playlist from resources in the manager service. A playlist built from an
    * expander carrying the id, source, current modes and class name, but no resource arrays, is
    * published through the manager's static setCurrentPlaylist; the intent names the arrays to
    * fill it from and the file to save it to. The refresh animation runs until a PLAYLIST_EXPANDED
    * or ERROR_EXPANDING broadcast stops it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio291159_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      // The same id is used when onCreate builds the playlist directly.
      expander.id = "Audio291159/playlist_773949_703316_291159";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.className = this.getClass().getName();
      Audio291159_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291159_track_files);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291159_track_titles);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291159_track_descriptions);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291159_track_types);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291159_playlist.json");
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls to the
    * "listIndex" stored in this activity's private preferences by savePlaylistState, and handles a
    * pending auto-play.
    */
   private void refreshPlaylistView() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio291159));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.autoPlayPending && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Reads as isStopped() || (isPaused() && !samePlaylist): playback starts from track 0
            // when the service is stopped, or paused on some other playlist; a pause on this same
            // playlist is left alone. The flag clears either way.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Returns the repeat mode saved under REPEAT_MODE, or OFF when nothing is saved. Enum.valueOf
    * throws for an unknown name rather than returning null, so the playlist and service fallbacks
    * run only if getSharedPreferences returned null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same scheme as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row under "listIndex" for refreshPlaylistView to scroll back
    * to; with a playlist, its playback state name and current index are stored as well.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) for an
         // empty list or one with no fully visible row, which is stored as 0.
         if(position == -1) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True whenever the service holds a playlist that isSamePlaylist with the activity's, whether
    * it is playing, paused or stopped; false without a service or playlist.
    */
   private boolean isCurrentPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Settings.System.canWrite exists from API 23; before that there is no runtime check for this
    * right, so true is returned.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * This returns true when there is no telephony manager, or when the phone type is anything
    * other than PHONE_TYPE_NONE.
    */
   private boolean isNonGsmPhone() {
      // "phone" is the value of Context.TELEPHONY_SERVICE. A false result drops the ringtone entry
      // from the track menu and blocks setting a ringtone in setAsSound.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view when the item exists; otherwise the request waits in
    * refreshPending for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshPending = false;
      } else {
         this.refreshPending = true;
      }

   }

   /**
    * refreshPending is cleared in both cases, so a stop that arrives before the menu exists also
    * cancels a queued start.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshPending = false;
   }

   /**
    * Looks the seek bar up again on each call. The bar is enabled only while the service holds
    * this playlist; when a track is prepared, its maximum becomes the duration, position and total
    * time are shown, the title is filled if not cached and the progress loop starts when playing.
    * An unprepared track leaves the bar at 0, and no matching playlist disables it.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.titleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               // -1 means the service has no position yet, shown as 0 and 0:00; a duration of -1
               // likewise shows 0:00.
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A fresh listener is installed on each call. Only user drags act, and they seek only
            // while this playlist is in the service, though the time text follows the thumb either
            // way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio291159.this.audioService != null) {
                     if(Audio291159.this.isCurrentPlaylistPlaying()) {
                        Audio291159.this.audioService.seekTo(progress);
                     }

                     Audio291159.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Publishes the activity's playlist through the manager's static setCurrentPlaylist and asks
    * the manager to save it to "Audio291159_playlist.json"; PlaylistManagerReceiver takes no
    * action on the PLAYLIST_SAVED answer.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.action.SAVE", null, this, Audio291159_PlaylistManager.class);
      intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291159_playlist.json");
      Audio291159_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Negative indexes are ignored; any other click plays the track through playTrackAt.
    */
   @Override
   public final void onTrackClick(int index) {
      if(index >= 0) {
         this.playTrackAt(index);
         getEventSuffix();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Offers actions only for a valid index. The group id names the action (6 info, 1 ringtone, 2
    * notification, 3 alarm, 4 share) and the item id carries the track index. The ringtone entry
    * also needs isNonGsmPhone; a null item gets the generic header and no info entry.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.isNonGsmPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio291159_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by ensureSettingsThenSet. With the right
    * granted and a request pending, the storage permission step follows; without it, the pending
    * request is dropped. Every result also reaches the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingType != -1 && this.pendingIndex != -1) {
               this.ensureStorageThenSet(this.pendingType, this.pendingIndex);
            }
         } else {
            this.pendingType = -1;
            this.pendingIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Control bar buttons. Play hands the playlist to the service with PLAYER_TYPE 0 but, unlike
    * playTrackAt, does not bind. Previous and next go to the service only while it holds this
    * playlist; otherwise they just move the activity's cursor and redraw the rows, and without a
    * playlist they show an error.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // The activity playlist's current index picks the track, or 0 without a playlist.
               intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventSuffix();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with its own toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch(mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Dispatches on the menu group, with the item id as track index; an item id of -1 goes straight
    * to the superclass. Each listed group returns true even when its checks led to no action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled;
      if(itemId != -1) {
         switch(menuItem.getGroupId()) {
         // Ringtone, notification and alarm share one path: without the write-settings right,
         // ensureSettingsThenSet asks for it first; with it, ensureStorageThenSet handles the
         // storage permission. The break inside the if leaves the switch and skips the settings
         // step.
         case 1:
            if(this.ringtoneMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStorageThenSet(1, itemId);
                  break;
               }

               this.ensureSettingsThenSet(1, itemId);
            }
            break;
         case 2:
            if(this.notificationMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStorageThenSet(2, itemId);
                  break;
               }

               this.ensureSettingsThenSet(2, itemId);
            }
            break;
         case 3:
            if(this.alarmMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStorageThenSet(3, itemId);
                  break;
               }

               this.ensureSettingsThenSet(3, itemId);
            }
            break;
         case 4:
            if(this.shareMenuEnabled) {
               Intent intent;
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if(item != null) {
                     String text = this.buildNowPlayingText(item);
                     // Share text for one track; the app name fills listening_to when the built
                     // text is empty.
                     String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.fallbackColor)) : text;
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  intent = null;
               }

               if(intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  item.type.isLiveStream();
                  // The lookup itself starts in onPrepareDialog(3), which showDialog runs;
                  // pendingTrackInfoItem tells it which item to look up.
                  this.pendingTrackInfoItem = item;
                  this.showDialog(3);
               }
            }
            break;
         // Groups 11 and 12 download a cacheable, non-live item, 11 with auto-play and 12 without,
         // through the connected cache service or else a DOWNLOAD intent to AudioCacheService.
         case 11:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(item.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                     intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getEventSuffix();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(item.uri, false, false);
                     break;
                  }

                  Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                  intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                  this.startService(intent);
               }
            }
            break;
         // 13 cancels a download and needs a connected cache service; 14 and 15 both play the
         // track.
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  this.cacheService.cancelDownload(item.uri);
               }
            }
            break;
         case 14:
            this.playTrackAt(itemId);
            getEventSuffix();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrackAt(itemId);
            getEventSuffix();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause (16) and stop (17) act only on the service's current track of this playlist;
            // other rows do nothing.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         // 18 restarts a track: the current track of the service's playlist seeks to 0, and the
         // cache's stored progress for the uri is reset when a cache service is connected; the
         // rows redraw only if one of these happened.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // 19 deletes the cached file, directly or through a DELETE intent to AudioCacheService.
         case 19:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteCachedFile(item.uri);
                     break;
                  }

                  Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                  this.startService(intent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * Sets up views and starts getting a playlist. The control stub is inflated and its buttons get
    * this activity as listener; the RecyclerView gets a vertical LinearLayoutManager. Saved state
    * restores the info dialog fields, title text and refresh flags. Then the playlist path is
    * chosen, the volume stream set, ads attached, the rotation recorded and theme colours applied.
    */
   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      this.setToolbarTitle(R.string.Audio291159_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID leaves the inflated root with the id from its own layout.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that adapter changes do not alter the list view's own
      // size.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.fallbackColor == -1) {
         this.fallbackColor = ResourceHelper.getAppNameResId(this);
      }

      // A saved pending item or an open info dialog counts as pending track info.
      boolean trackInfoPending;
      if(savedState != null) {
         this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
         this.lastInfoHtml = savedState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            trackInfoPending = true;
         } else {
            trackInfoPending = this.showingTrackInfo;
         }

         this.trackInfoTitle = savedState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedState.getString("TrackInfoArtist");
         this.trackInfoYear = savedState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedState.getString("TrackInfoDescription");
         // 0 when the key is absent.
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      this.autoPlayPending = false;
      // When the manager is not already loading: an expandable playlist is loaded from its saved
      // file with a maximum age of one day, or 0 while track info is showing or pending; a plain
      // playlist is built at once.
      if(!Audio291159_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291159_track_types, R.array.Audio291159_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            long maxAgeMillis;
            if(!this.showingTrackInfo && !trackInfoPending) {
               maxAgeMillis = 86400000L;
            } else {
               maxAgeMillis = 0L;
            }

            this.loadPlaylist(maxAgeMillis);
         } else {
            // The plain path builds the playlist with the same id from the four resource arrays,
            // so refreshPlaylistView can show it without the manager.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio291159/playlist_773949_703316_291159";
            expander = expander.withResources(this, R.array.Audio291159_track_files, R.array.Audio291159_track_titles, R.array.Audio291159_track_descriptions, R.array.Audio291159_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.className = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshPlaylistView();
         }
      } else {
         // A load already in progress is not restarted; only a fresh start recomputes the flags,
         // and a running expansion resumes the refresh animation.
         if(savedState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291159_track_types, R.array.Audio291159_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         if(Audio291159_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // The hardware volume keys adjust media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // "window" is the value of Context.WINDOW_SERVICE.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.screenRotation = display.getRotation();
      }

      // -1 makes applyThemeColors take the accent from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Managed dialogs: 2 is the track info dialog, 3 the progress dialog shown during a lookup. OK
    * and cancel on dialog 2 both clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio291159.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio291159.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the task and clears the pending item, so a later
         // result only removes dialog 3; removeDialog discards the instance so the next lookup
         // gets a fresh one. With no task running, nothing is cleared.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio291159.this.trackInfoTask != null) {
                  Audio291159.this.trackInfoTask.cancel(true);
                  Audio291159.this.trackInfoTask = null;
                  Audio291159.this.pendingTrackInfoItem = null;
                  Audio291159.this.removeDialog(3);
               }

            }
         });
         dialog = progressDialog;
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * The share item is pinned to the toolbar with its icon, or removed when the share action is
    * off. The refresh item is kept only when needRefresh is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // refreshMenuItem is set only here, so a refresh requested earlier starts now.
         if(this.refreshPending) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any lookup, drops the pending item so late results open no info dialog, forgets the
    * service and stops the blinker.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      this.blinker.stop();
   }

   /**
    * Toolbar actions. Refresh saves the scroll position and expands the playlist again. Repeat
    * items need a playlist; the shuffle items return false after acting, so the superclass also
    * sees them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistState();
         this.expandPlaylist();
         getEventSuffix();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      // The share text comes from the service when it has a prepared track: listening_to with the
      // now-playing text unless that equals no_track, plus the uri for a remote item. Otherwise
      // the playlist's current item is used, and an empty result shares the app name instead.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.isPrepared()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, title);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.fallbackColor)) : text;
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   protected void onPause() {
      // Saves the scroll position on each pause so refreshPlaylistView can restore it.
      super.onPause();
      this.savePlaylistState();
      this.retainingConfig = false;
   }

   /**
    * showDialog runs this each time a dialog is shown. For dialog 2 it copies the info fields into
    * the view; for dialog 3 it starts the lookup for pendingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Each field fills its heading, divider and value row. An empty or null field hides all
         // three with GONE, so no gap is left.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoArtist);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoAlbum);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoYear);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoShoutcast);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoDescription);
                  valueText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted because the content may not be laid out yet;
                     // ScrollView.scrollTo clamps to the content size, so an immediate call could
                     // stop at 0.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio291159.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingTrackInfoItem;
         if(item != null) {
            // Live streams get a metadata request only when isNewInfoHtml accepts the uri;
            // otherwise empty metadata is shown right away, which gives a title-only dialog.
            if(item.type.isLiveStream()) {
               if(this.isNewInfoHtml(item.uri)) {
                  this.pendingTrackInfoItem = item;
                  MetadataTask task = new MetadataTask(new MetadataResultListener(this, item));
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, StreamMetadata.empty());
               }
            } else {
               // Other items report through a TrackInfoCallback: assets through an AssetInfoTask
               // on an asset file descriptor, anything else through a UrlInfoTask on the uri.
               this.pendingTrackInfoItem = item;
               TrackInfoCallback listener = new TrackInfoCallback(this, item);
               if(item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  this.trackInfoTask = task;

                  try {
                     String url = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // The asset path is the item uri under the playlist folder: folder "tracks"
                     // and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new ShowTrackInfoRunnable(this, item));
                     }
                  }
               } else {
                  UrlInfoTask task = new UrlInfoTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new TrackInfoErrorRunnable(this));
         }
      }

   }

   /**
    * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
    * shown; an unexpected repeat mode checks OFF.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int itemId;
            switch(mode) {
            case OFF:
               itemId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               itemId = R.id.repeat_mode_off;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the sound type from ensureStorageThenSet; a grant sets the sound for
      // pendingIndex. The pending request is cleared afterwards whatever the outcome, and other
      // codes go to the superclass.
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingType = -1;
      this.pendingIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // On coming back from stopped, an expandable playlist follows the manager's saved status:
      // EXPANDED expands again, SAVED reloads the file with a one-day maximum age, other statuses
      // do nothing. Ads refresh only on this path.
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio291159_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back, under the same keys. The scroll offset is read from the live
    * dialog only while it is showing; otherwise no offset is stored and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastInfoHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      // Binds AudioService with a START intent unless bound or binding. BIND_AUTO_CREATE creates
      // the service if needed; the connection callback arrives later, so with no service reference
      // yet the final updateSeekBar only disables the bar.
      if(!this.serviceBound && !this.serviceStarting) {
         this.serviceStarting = true;
         // The same playerConnection is reused by playTrackAt and released in onStop.
         Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only if its field is null, so repeated starts do not register
      // it twice.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
         filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio291159.AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Audio291159.SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Audio291159.PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving, cancels the metadata task,
    * unbinds and unregisters the receivers, forgets the cached title and seek bar views so they
    * are looked up again, and stops the refresh animation.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio291159_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceStarting = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * -1 means no background colour was found, so the control bar keeps its colour; the foreground
    * colour, possibly -1, goes to applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Applies the manager's answers. For a loaded or expanded playlist it takes the published
    * playlist, restores the saved modes, lets syncServicePlaylist carry the service's current
    * track over, redraws the list and indicators and, when the service held the old playlist or
    * none, hands the new one over.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;
         String action = intent.getAction();
         if("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before this.playlist is replaced, so it tests the old playlist: the service
            // is updated only when it exists and holds no playlist or the same one. The null test
            // also keeps the later setPlaylist from reaching a null service.
            if(Audio291159.this.audioService == null || Audio291159.this.audioService.getPlaylist() != null && !Audio291159.this.audioService.getPlaylist().isSamePlaylist(Audio291159.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio291159.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio291159.this.getShuffleMode();
            Playlist loaded = Audio291159_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Audio291159.this.playlist = loaded;
               Audio291159.this.playlist.repeatMode = repeatMode;
               Audio291159.this.playlist.shuffleMode = shuffleMode;
               Audio291159.this.syncServicePlaylist(Audio291159.this.playlist);
               Audio291159.this.refreshPlaylistView();
               Audio291159.this.updateShuffleIndicator(Audio291159.this.getShuffleMode());
               Audio291159.this.updateRepeatIndicator(Audio291159.this.getRepeatMode());
               // A loaded playlist is saved again right away.
               Audio291159.this.savePlaylist();
               if(updateService) {
                  Audio291159.this.audioService.setPlaylist(Audio291159.this.playlist);
                  Audio291159.this.audioService.startIndex = 0;
               }

               Audio291159.this.updateSeekBar();
               // Restarts the blink when the reloaded list belongs to a paused service.
               if(Audio291159.this.audioService != null && Audio291159.this.isCurrentPlaylistPlaying() && Audio291159.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio291159.this.blinker != null) {
                  Audio291159.this.blinker.start();
               }
            }
         } else if("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist: build it again from resources.
            Audio291159.this.expandPlaylist();
         } else if("com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio291159.this.audioService == null || Audio291159.this.audioService.getPlaylist() != null && !Audio291159.this.audioService.getPlaylist().isSamePlaylist(Audio291159.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio291159.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio291159.this.getShuffleMode();
            Playlist expanded = Audio291159_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Audio291159.this.playlist = expanded;
               Audio291159.this.playlist.repeatMode = repeatMode;
               Audio291159.this.playlist.shuffleMode = shuffleMode;
               Audio291159.this.syncServicePlaylist(Audio291159.this.playlist);
               Audio291159.this.refreshPlaylistView();
               Audio291159.this.updateShuffleIndicator(Audio291159.this.getShuffleMode());
               Audio291159.this.updateRepeatIndicator(Audio291159.this.getRepeatMode());
               if(updateService) {
                  Audio291159.this.audioService.setPlaylist(Audio291159.this.playlist);
                  Audio291159.this.audioService.startIndex = 0;
               }
            }

            // Stops the animation even when the manager published no playlist.
            Audio291159.this.stopRefreshAnimation();
         } else if(!"com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.melnedex.pbdsmguiyw.Audio291159.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_EXPANDING:
                  Audio291159.this.stopRefreshAnimation();
                  break;
               default:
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
    * Mirrors the service's broadcasts in the control bar, but only while the service holds this
    * activity's playlist; other broadcasts are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio291159.this.isCurrentPlaylistPlaying()) {
            if("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
               intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
               // An unknown state name ends handling here, before the rows redraw.
               if(playbackState == null) {
                  return;
               }

               switch(playbackState) {
               // Preparing resets bar and time to zero, shows the pause button and the new title,
               // and stops any blink.
               case Preparing:
                  if(Audio291159.this.audioService != null) {
                     Audio291159.this.setTrackTitle(Audio291159.this.audioService.getNowPlayingText());
                  }

                  Audio291159.this.updatePlayPauseButtons(true);
                  if(Audio291159.this.blinker != null && Audio291159.this.currentTimeView != null) {
                     Audio291159.this.blinker.stop();
                     Audio291159.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if(Audio291159.this.seekBar != null) {
                     Audio291159.this.seekBar.setProgress(0);
                  }

                  Audio291159.this.setCurrentTimeText("0:00");
                  break;
               // Stopped resets the bar, shows play, stops the blink and blanks the title unless
               // it already reads no_track.
               case Stopped:
                  if(Audio291159.this.seekBar == null) {
                     Audio291159.this.seekBar = (SeekBar)Audio291159.this.findViewById(R.id.seekbar);
                  }

                  if(Audio291159.this.seekBar != null) {
                     Audio291159.this.seekBar.setProgress(0);
                  }

                  Audio291159.this.setCurrentTimeText("0:00");
                  Audio291159.this.updatePlayPauseButtons(false);
                  if(Audio291159.this.blinker != null && Audio291159.this.currentTimeView != null) {
                     Audio291159.this.blinker.stop();
                     Audio291159.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if(Audio291159.this.statusText != null && !Audio291159.this.statusText.equals(Audio291159.this.getString(R.string.no_track))) {
                     Audio291159.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  // updateSeekBar reads the new duration and restarts the progress loop.
                  Audio291159.this.updateSeekBar();
                  Audio291159.this.updatePlayPauseButtons(true);
                  if(Audio291159.this.blinker != null && Audio291159.this.currentTimeView != null) {
                     Audio291159.this.blinker.stop();
                     Audio291159.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  // Paused shows play and starts the blink.
                  Audio291159.this.updatePlayPauseButtons(false);
                  if(Audio291159.this.blinker != null) {
                     Audio291159.this.blinker.start();
                  }
                  break;
               default:
                  break;
               }

               // Rows redraw after each known state so they reflect it.
               RecyclerView.Adapter adapter = Audio291159.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio291159.this.seekBar != null) {
                  int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                  Audio291159.this.seekBar.setProgress(position);
                  Audio291159.this.setCurrentTimeText(TimeFormatter.format(position));
               }
            } else if("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
               // An empty text becomes no_track. A non-empty text while the service is stopped is
               // blanked unless the title already reads no_track.
               if(text != null && text.length() != 0) {
                  if(Audio291159.this.audioService != null && Audio291159.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio291159.this.statusText != null && !Audio291159.this.statusText.equals(Audio291159.this.getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = Audio291159.this.getString(R.string.no_track);
               }

               Audio291159.this.setTrackTitle(text);
            } else if(!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action) && "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
               if(message != null) {
                  Audio291159.this.setTrackTitle(message);
               }
            }
         }

      }
   }

   /**
    * Background pass that reconciles the cache service's records with files on disk and with the
    * service's current track, returning whether any record changed. Without the audio service it
    * only fixes download flags. It checks isCancelled before each item, and on completion redraws
    * the rows only when something changed and the task was not cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio291159 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if(this.activity.playlist != null && this.activity.cacheService != null) {
            boolean deleteStale = CachePreferences.isCacheEnabled();
            boolean prefetch = CachePreferences.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               // For each item with a record: a downloaded record is marked not downloaded when
               // CachePreferences.isCacheEnabled is false or its file is absent; a queued item is
               // downloaded when auto-download is on and it is cacheable and not live; a PLAYING
               // or STREAMING record that is not the service's current track is set to STOPPED.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String url = item.uri;
                     boolean isCurrentTrack = item.isSameAs(currentItem);
                     if(this.activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(url);
                        if(cacheItem.downloaded && !(deleteStale && this.activity.hasCachedFile(url))) {
                           this.activity.cacheService.setItemDownloaded(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if(prefetch && state == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              this.activity.cacheService.download(item.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                           this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused, unchanged when stopped.
                     if(isCurrentPlaylist && isCurrentTrack) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               int count = this.activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if(item != null) {
                     String url = item.uri;
                     if(this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).downloaded && !(deleteStale && this.activity.hasCachedFile(url))) {
                        this.activity.cacheService.setItemDownloaded(url, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            if(this.activity.playlist != null) {
               AudioCacheService service = this.activity.cacheService;
            }

            changed = false;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Passes metadata for one item to its owner and stores the HTML on the owner only for certain
    * status codes; other HTML is dropped. An error also ends the lookup: the progress dialog is
    * removed and the error's text shown, so that the empty metadata which follows opens no dialog.
    */
   static final class MetadataResultListener implements MetadataTask.ResultListener {

      MetadataResultListener(Audio291159 activity, AudioItem audioItem) {

         owner = activity;
         item = audioItem;

         return;
      }

      // The metadata callback first clears trackInfoTask and then posts the UI work to the
      // handler. The dialog calls then run on the handler's thread, whichever thread calls the
      // listener.
      @Override
      public final void onMetadata(final StreamMetadata metadata) {

         owner.trackInfoTask = null;
         owner.handler.post(new Runnable() {
            @Override
            public final void run() {
               // A null pending item means the lookup was cancelled or abandoned, so only the
               // progress dialog goes away.
               if(owner.pendingTrackInfoItem != null) {
                  owner.pendingTrackInfoItem = null;
                  owner.showTrackInfo(item, metadata);
               } else {
                  owner.removeDialog(3);
               }

            }
         });

         return;
      }

      @Override
      public final void onError(final String html, int status) {

         // the HTML is kept only for these two status codes
         switch(status) {
            case -3:
            case -1:
               // Later isNewInfoHtml calls compare item uris with this stored value.
               owner.lastInfoHtml = html;
               break;
            default:
               break;
         }

         owner.trackInfoTask = null;
         owner.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Clearing the pending item first makes any later metadata for this lookup remove
               // dialog 3 instead of opening the info dialog.
               owner.pendingTrackInfoItem = null;
               owner.removeDialog(3);
               if(html != null && html.length() > 0) {
                  Toast.makeText(owner, html, Toast.LENGTH_LONG).show();
               }

            }
         });

         return;

      }

      /**
       * The activity to update and the item looked up; the item's title heads the dialog.
       */
      final Audio291159 owner;
      final AudioItem item;
   }

   /**
    * Callback after getting track info: shows the file's tags with the item's title and
    * description in dialog 2. A null info means that the lookup failed, and opens no dialog.
    */
   static final class TrackInfoCallback implements TrackInfoListener {

      TrackInfoCallback(Audio291159 activity, AudioItem audioItem) {
         owner = activity;
         item = audioItem;
      }

      /**
       * The title and description always come from the item, never from info. On a null info the
       * pending item is cleared, dialog 3 removed and a toast shown.
       */
      @Override
      public final void onTrackInfo(final TrackInfo info) {

         // Cleared on the calling thread before posting, as in MetadataResultListener.
         owner.trackInfoTask = null;
         owner.handler.post(new Runnable() {
            @Override
            public final void run() {
               // A null info is a failed lookup. Otherwise this is the same drop rule as for
               // live streams. A result that arrives after the progress dialog was cancelled
               // must not open the info dialog.
               if(info == null) {
                  owner.pendingTrackInfoItem = null;
                  owner.removeDialog(3);
                  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
               } else if(owner.pendingTrackInfoItem != null) {
                  owner.removeDialog(3);
                  owner.trackInfoTitle = item.title;
                  owner.trackInfoArtist = info.artist;
                  owner.trackInfoAlbum = info.album;
                  owner.trackInfoYear = info.year;
                  owner.trackInfoShoutcast = "";
                  owner.trackInfoDescription = item.description;
                  owner.trackInfoScrollY = 0;
                  owner.showingTrackInfo = true;
                  // Cleared once the fields are set, so onSaveInstanceState no longer saves the
                  // item as pending.
                  owner.pendingTrackInfoItem = null;
                  owner.showDialog(2);
               } else {
                  owner.removeDialog(3);
               }

            }
         });

         return;
      }

      final Audio291159 owner;
      final AudioItem item;
   }

   /**
    * Shows the track info dialog with only the item's own title and description, when the asset
    * cannot be opened.
    */
   static final class ShowTrackInfoRunnable implements Runnable {

      ShowTrackInfoRunnable(Audio291159 activity, AudioItem audioItem) {
         owner = activity;
         item = audioItem;
      }

      /**
       * Same fields as TrackInfoCallback shows, with artist, album and year blank; the pending
       * task and item are cleared before the fields are set.
       */
      @Override
      public final void run() {

         owner.removeDialog(3);
         owner.trackInfoTask = null;
         owner.pendingTrackInfoItem = null;
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         owner.trackInfoScrollY = 0;
         owner.showingTrackInfo = true;
         // showDialog(2) runs onPrepareDialog, which reads the fields just set.
         owner.showDialog(2);

         return;
      }

      final Audio291159 owner;
      final AudioItem item;
   }

   /**
    * Posted from onPrepareDialog(3) when no pending item exists: removes the progress dialog and
    * shows the failure toast.
    */
   static final class TrackInfoErrorRunnable implements Runnable {

      TrackInfoErrorRunnable(Audio291159 activity) { owner = activity; }

      @Override
      public final void run() {
         owner.removeDialog(3);
         Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

         return;
      }

      final Audio291159 owner;
   }
}
