/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek and skip requests to a bound AudioService as Intents. Broadcasts from
 * that service and from Audio291151_PlaylistManager flow back through the inner receivers to
 * update the title, seek bar, buttons and rows. The activity's playlist field and the service's
 * playlist can hold the same object. isPlaybackOfPlaylist decides whether the controls act on the
 * service or only move the local list. The audio service is bound and the receivers are registered
 * in onStart, and all of these are released in onStop. Setting a track as a ringtone, notification
 * or alarm sound goes through write-settings and storage permission steps before
 * SetRingtoneService is started, and track info is fetched by background tasks whose callbacks
 * fill the fields that onPrepareDialog displays.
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
 * The activity is the click listener for the control buttons wired in onCreate, and it is the
 * PlaylistAdapter's listener for row taps (onTrackClick) and row context menus
 * (onCreateTrackContextMenu). List rows and control buttons therefore both end in methods of this
 * class.
 */
public class Audio291151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // A shared ParentChecker instance.
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // A reference to the service to be used for media playback
    private AudioService audioService;
    /**
     * Reference to the cache service, set in cacheConnection.onServiceConnected. The context menu
     * actions and CacheSyncTask check it for null, and the download and delete actions then fall
     * back to starting AudioCacheService with an Intent.
     */
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    // Receivers for Intents broadcast by the services
    private AudioServiceReceiver audioReceiver;
    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so each start and stop cycle registers it once; audioReceiver and playlistReceiver
     * follow the same pattern.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, save, expand and error broadcasts from Audio291151_PlaylistManager; a loaded
     * or expanded playlist becomes this activity's playlist there.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask syncTask;

    /**
     * Body of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is reset to 0 whenever new track
     * info is filled in, saved in onSaveInstanceState while the dialog shows, and reapplied by a
     * posted scrollTo when the description section is displayed.
     */
    int trackInfoScrollY;
    /**
     * The track info strings here are what DIALOG_TRACK_INFO displays. showTrackInfo or
     * TrackInfoCallback fill them, onSaveInstanceState and onCreate carry them across recreation,
     * and a null or empty value hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line summary of stream status, listener counts and bitrate, built by showTrackInfo
     * from stream metadata; it is empty for tracks that are not live streams.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
     * read by onPrepareDialog to pick the fetch task. It is cleared when info arrives, when the
     * progress dialog is cancelled with a task running, or when an asset cannot be opened.
     * onCreate treats a restored non-null value as saved state when choosing the playlist's
     * maximum age.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info, held so that cancelling the progress dialog or
     * destroying the activity can cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by MetadataResultListener.onError and compared by isNewBadHtml with a live item's
     * uri. On a match onPrepareDialog skips the metadata request and shows the item with empty
     * metadata. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's track arrays. When it is true, the
     * playlist is loaded, expanded and saved through Audio291151_PlaylistManager, and onRestart
     * and onStop act on it. When it is false, onCreate builds a local playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both a playlist and a service are available, in
     * onServiceConnected or refreshTrackList. The flag is then cleared so this happens once.
     */
    private boolean needsPlaylistLoad;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    private static boolean sFirstRun = true;

    /**
     * Looked up in onCreate. playTrack, setShuffleMode, onClick and the receivers call getAdapter
     * on it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefreshAction is true. It stays null until
     * onCreateOptionsMenu runs, which is why showRefreshMenuItem falls back to refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Pending request to expand the refresh action view, recorded while the menu does not exist
     * yet. onCreateOptionsMenu replays it, hideRefreshMenuItem clears it, and it survives
     * recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be visible. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK button and cancel clear it. After recreation it makes
     * onCreate load the saved playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected or setCurrentItem it may be the very
     * object the service holds, so changes made through either reference are seen by both.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession playlistLoader;

    /**
     * These control views are looked up lazily by the methods that use them. onStop sets titleView
     * and seekBar back to null so they are found again after a restart, and playTrack resets
     * titleView to force a fresh title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Background color of the music controls, taken from the toolbar swatch
    private int toolbarColor;

    /**
     * -1 means unset. onCreate replaces it with ResourceHelper.getAppNameResId, and the share
     * fallbacks pass it to ResourceHelper.getAppName.
     */
    int stationColor = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state. The Stopped branch and the now-playing branch compare it
     * with the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * Action waiting on permissions: 1 ringtone, 2 notification sound, 3 alarm sound, as mapped in
     * requestStorageAndSet and onRequestPermissionsResult; -1 means none. With pendingItemIndex it
     * carries the request across the permission dialog, the system settings screen and the
     * permission result. Both are reset to -1 when the request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayerType in each onStart.
     */
    private PlayerType streamSource = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated shuffle and repeat toggles change the text of a
     * single toast.
     */
    private Toast toast = null;

    /**
     * Starting tint values, which applyColorTheme replaces. accentColor tints the active controls
     * and the enabled shuffle or repeat icon; defaultColor tints the icons of modes that are off.
     */
    private int accentColor = -536870913;
    private int defaultColor = -536870913;

    // Boolean flag tells whether service is bound to activity. Set to true when the service
    // connects, and false in onStop().
    private boolean serviceBound = false;
    /**
     * True once a bind has been requested, so onStart and playTrack do not request a second bind
     * before onServiceConnected sets serviceBound. onStop clears it when it unbinds.
     */
    private boolean serviceStarting = false;

    /**
     * These menu flags gate both adding items in onCreateTrackContextMenu and acting on them in
     * onContextItemSelected. shareActionEnabled instead decides whether the toolbar share action
     * is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blinker applies on its next run: true makes the current time visible, false
     * hides it.
     */
    private boolean blinkOn = false;

    /**
     * Constructed with the activity, so it posts to the looper of the thread that creates the
     * activity. showTrackInfo and the info fetch fallbacks post their UI work through it.
     */
    private final Handler handler =	new Handler();

    /**
     * Screen rotation captured in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;

    // A ServiceConnection interface is how we get a reference to the service, which in turn allows
    // us to send commands to the service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The seek bar and buttons are refreshed as soon as the reference exists, because
            // updateSeekBar disables the bar while audioService is null.
            updateSeekBar();
            // A service that is already paused when the activity connects starts the time blink,
            // just as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation needs the activity's list. While that list is still loading,
            // PlaylistManagerReceiver does the handover later through setCurrentItem.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service adopts this activity's playlist from the start, with the resume
                // position reset and auto-play turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    // If nothing in the service's playlist yet, put this one there
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds the same playlist, use its instance.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance makes the activity and the service share
                        // one object, so the current index and shuffle order stay in step; the
                        // adapter is pointed at the same object.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                }
                // Deferred auto-play for a load that finished before the service connected;
                // refreshTrackList leaves the flag set when audioService was still null.
                if (needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                }
            }
            // Now that playlist is established, set the icons.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Once connected, the cache service gets requestPlay with this screen's cache data
            // file name.
            cacheService.requestPlay("Audio291151_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Create a controller to manage hiding the view and making it reappear.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility of the current time, so the time blinks while the
            // blinker runs. Callers that stop the blinker set the view VISIBLE themselves because
            // the last run may have left it hidden.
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
     * Runs on the seek bar's message queue once a second while the service reports playing. When
     * playback stops it does not repost, and updateSeekBar posts it again on the next Playing
     * state.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text shows 0:00
                    // instead of a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling depends on isPlaying at the moment of each run, so a pause ends
                    // the chain after one more update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then artist, album and year in parentheses, then
     * the uri for remote items. Example: title "Song", artist "A", no album, year "1999" and
     * remote uri "u" give "Song (A, 1999) u". An empty title falls back to the uri alone, and a
     * null item gives an empty label. The result is always formatted with listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and commas separate only the parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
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
                // An untitled item shows its uri, so the remote uri is not appended a second time;
                // a null or empty uri leaves the label empty.
                label = item.uri;
                if (label == null || label.length() <= 0) {
                    label = "";
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types used by this screen to display names for the toasts.
     * Other values throw IllegalArgumentException, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Second step of setting a track as a sound, after writing settings is allowed. The code and
     * index go into the pending fields first, because the dialog callbacks and
     * onRequestPermissionsResult read them from there. requestCode is also used as the permission
     * request code, so onRequestPermissionsResult can map 1, 2 and 3 back to sound types.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Ensure that we have external storage permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the user first sees an explanation. OK asks for the
            // permission with pendingRequestCode, and Cancel or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio291151.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        // allow to fall through to default case
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Set these back to their null values again.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Set these back to their null values again.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears at once, and the result arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, so do the operation now.
            switch (requestCode) {
                // Same 1, 2 and 3 mapping as onRequestPermissionsResult.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Set these back to their null values again.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title survives a missing
     * view and activity recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView =	(TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony present when the target is the ringtone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the sound type. Each
     * failure shows a long toast instead.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // Setting a sound requires mounted external storage.
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // Ensure that the clicked item is within valid range
                if (playlist.isValidIndex(itemIndex)) {
                    // Get a reference to the track that the user clicked on
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service process this request
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, so the
     * RecyclerView keeps one adapter. The scroll position saved by savePlaybackState under
     * "listIndex" is restored, with row 0 as the default.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291151));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int restoredScrollPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(restoredScrollPosition);
                }
            }
            // Auto-play on load starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; a service paused on this same playlist keeps its paused
            // track. If the service is not connected yet, the flag stays set for
            // onServiceConnected.
            if (needsPlaylistLoad && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playing the track at position 0.
                    playTrack(0);
                }
                needsPlaylistLoad = false;
            }
        }
    }

    /**
     * The argument is sent as the MAX_AGE_MILLISECS extra, and callers pass 86400000 or 0. The
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistDelayed(long interval) {
        // Asks the PlaylistManager to load the saved playlist, with the given maximum age.
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.action.LOAD", null, this, Audio291151_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291151_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }

    /**
     * Reads the repeat mode stored by setRepeatMode under REPEAT_MODE, with OFF as the default.
     * The fallbacks to the playlist, the service and OFF apply only when getSharedPreferences
     * returns null, because valueOf either returns a constant or throws IllegalArgumentException
     * for an unknown stored name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String repeatModeValue = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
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
     * Same pattern for shuffle under PLAYLIST_MODE, with SEQUENTIAL as the default. Both modes
     * live in a preferences file opened by name, not in the activity-private preferences that hold
     * the scroll position.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String shuffleModeValue = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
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
     * Saves the first fully visible row (row 0 when none is fully visible) to this activity's
     * private preferences. When a playlist exists it also saves the playback state name and the
     * current index. commit writes synchronously, so the values are stored before onPause returns.
     * Nothing is saved before onCreate has created layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when audioService is set, the activity has a playlist and isSamePlaylist matches
     * the two. The controls, the seek bar, prev and next, and AudioServiceReceiver use it to
     * decide whether the service is playing this screen's list.
     */
    private boolean isPlaybackOfPlaylist() {
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        return (audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist));
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio291151.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean okToWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            okToWrite = Settings.System.canWrite(this);
        } else {
            okToWrite = true;
        }
        return okToWrite;
    }

    /**
     * First step of setting a sound when the app may not modify system settings. OK opens the
     * system page for this package, and its result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS_CODE. There the grant is checked again and the stored pair is passed
     * on to requestStorageAndSet. Cancel or dismissal clears the pair.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Ensure that we have WRITE_SETTINGS permission
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent rationaleIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                rationaleIntent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                                startActivityForResult(rationaleIntent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // allow to fall through to default case
                            default:
                                // Set these back to their null values again.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Set these back to their null values again.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Finds the current-time view on first use and caches it; does nothing when the layout lacks
     * it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =	(TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching for the total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =	(TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when the caller reports active playback and the service is
     * playing this screen's list; otherwise the play button shows. Example: with another playlist
     * playing and showPauseButton true, play stays visible, so pressing it hands this list to the
     * service.
     */
    private void updatePlayPauseVisibility(boolean showPauseButton) {
        boolean isPlaybackFromCurrentPlaylist = false;
        if (showPauseButton && isPlaybackOfPlaylist()) {
            isPlaybackFromCurrentPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaybackFromCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaybackFromCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the local list and on the service's list. Switching to SHUFFLE reorders the
     * local list and redraws the rows. The service list is shuffled only when there is no local
     * list or hasSameOrder reports a different order from it. SEQUENTIAL only sets the mode and
     * does not reorder. The mode is persisted under PLAYLIST_MODE, and a toast shows only for
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        shouldShuffle = true;
                    }
                } else {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the service first, then to the local list, then to the icon, and
     * persists it under REPEAT_MODE for loadRepeatMode. Options menu calls pass null text and get
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses the single cached Toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view is what shows its progress.
     */
    private void showRefreshMenuItem() {
        // If Options menu has not been created yet, set a flag that tells onCreateOptionsMenu()
        // to start the progress bar animation when it's called.
        if (refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshMenuItem() {
        // Also clear the flag so onCreateOptionsMenu() does not start the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again on each call. When the service plays this screen's list, it
     * enables the bar, sets max to the duration, and shows position and duration, with -1 shown as
     * 0:00. It then starts seekUpdater if playing and updates play and pause. Before the service
     * is prepared the progress is 0. Otherwise it only disables the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only after titleView was reset, which
                    // playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call that reaches here. Dragging seeks the
                // service only while it still plays this list, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackOfPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * onCreate passes -1, and onToolbarSwatchReady passes the swatch text color. With -1 and an
     * unresolved toolbar_theme, accentColor keeps its old value. defaultColor is a secondary text
     * color derived from the accent, or the accent itself when no toolbar theme exists. Play,
     * pause, prev, next, the title and the times take accentColor; shuffle and repeat take
     * defaultColor until updateShuffleIcon and updateRepeatIcon recolor an active mode.
     */
    private void applyColorTheme(int newColor) {
        // -1 means no color was supplied, so derive it from the toolbar theme.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = newColor;
        }

        defaultColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Update the colors of music control icons
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle drawable in defaultColor. SHUFFLE keeps
     * whatever drawable is set and only tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat drawable in defaultColor, and ONE_TRACK switches to
     * the repeat-one drawable in accentColor. ALL_TRACKS uses the plain repeat drawable in
     * accentColor, so color is what tells ALL_TRACKS apart from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone service. The result hides the ringtone context item and refuses the ringtone target in
     * setAsSound.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Device without telephony radio, so it uses WiFi only
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Marks the position current on the local list before anything else, so the index changes even
     * when no item or service is available. With both available, the service takes this playlist,
     * playback starts by Intent with TRACK_INDEX, and titleView is reset so updateSeekBar fetches
     * the new title. An unbound service is bound with the same Intent, and onServiceConnected then
     * refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Requires recyclerView; adapter.getItem decides whether the position maps to a track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (adapter != null) {
            clickedItem = adapter.getItem(position);
        }
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The user picked a single track from the list.
            audioService.setAutoPlay(false);
            // Start from current track ID.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio291151.this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(intent);
            // Ensure that the text view will be refreshed if service is already playing.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // And then bind to it immediately.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. An expander playlist
     * with the stored modes and this class name is registered first as the manager's current
     * playlist, and the array ids travel in the Intent. The refresh spinner runs until a
     * PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING broadcast or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291151_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio291151/playlist_773949_703316_291151";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio291151_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291151_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291151_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291151_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291151_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291151_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot rather than as an
     * extra; only the file name is put in the Intent. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.action.SAVE", null, this, Audio291151_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291151_playlist.json");
        Audio291151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when html is non-null and differs from lastBadHtml. Example: with lastBadHtml "a", html
     * "b" gives true, "a" gives false and null gives false, so a live item with a null uri goes
     * straight to empty metadata.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Called by MetadataResultListener and by onPrepareDialog. The UI work is posted to the
     * handler: it removes the progress dialog and fills the info fields before showing
     * DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // These should already be null, but just in case ...
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // Metadata that is null, or the same object as StreamMetadata.empty(), counts
                    // as none: the title is the item's title and the stream summary is empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the item title after a blank line;
                            // item title "Radio" and song "Tune" give "Radio", an empty line, then
                            // "Tune".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Build multi-line text
                        String onlineStatus;
                        // A non-zero status counts as online.
                        if (metadata.status != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        String listeningNow = onlineStatus + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = listeningNow;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for streams. Empty strings hide their
                    // sections in onPrepareDialog, so values from an earlier track never appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Always show description, if available.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track if possible.
    private void setCurrentItem(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers pass the activity's own playlist as newList, so an equal service list
                // skips the index search and goes straight to the handover. A service list that is
                // neither equal nor the same playlist ends the method and leaves the service's
                // list untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when newList holds the item actually
                    // playing at that index. Otherwise the playing item is searched for in newList,
                    // first as the item and then by its uri, because a reloaded list can hold new
                    // instances of the same tracks.
                    if (!newList.isValidIndex(index) || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service is at index 3 playing uri u, and in the reloaded
                        // list u sits at index 5; indexOf or indexOfUri finds 5 and it becomes
                        // current. With no match, the loaded list keeps its own index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a list, so the
                // rows show the same state after the swap.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Play hands this playlist to the service and starts at the list's current index (0 without a
     * list) with PLAYER_TYPE 0. Pause and stop go to the service whatever it is playing. Prev and
     * next go to the service when it plays this list; otherwise they only move the local cursor
     * and redraw the rows. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each starting from the stored mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio291151.this, audioService.getClass());
                    // Start from the current track.
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio291151.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio291151.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackOfPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio291151.this, audioService.getClass());
                    startService(intent);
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
                if (isPlaybackOfPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio291151.this, audioService.getClass());
                    startService(intent);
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
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Managed dialog ids used by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Result code for the system write-settings page, kept apart from the permission request codes
     * 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * The write-settings grant is read from canWriteSettings, and resultCode is not consulted. If
     * the grant is there and a request is pending, the flow continues to the storage permission
     * step; otherwise the pair is cleared. Other request codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Set these back to their null values again.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context menu items encode the action in the group id and the track index in the item id.
     * onCreateTrackContextMenu adds them as menu.add(group, index, 0, text). An item id of -1 therefore
     * carries no track and goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean isSaved;
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            // Decides where the sound flow starts: straight to the storage check when writing
            // settings is allowed, otherwise the write-settings dialog.
            boolean canWriteSettings = canWriteSettings();
            int itemGroupId = menuItem.getGroupId();
            // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download with and
            // without auto-play, 13 cancels a download and 19 deletes a cached file. Groups 14 and
            // 15 play, 16 pauses, 17 stops and 18 restarts the track from the beginning.
            switch (itemGroupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings) {
                            requestStorageAndSet(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings) {
                            requestStorageAndSet(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings) {
                            requestStorageAndSet(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String trackLabel = buildTrackLabel(item);
                                if (trackLabel.length() == 0) {
                                    // Last-ditch attempt at just providing some content that allows opening email app.
                                    trackLabel = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Only the item is recorded here; showDialog runs onPrepareDialog,
                            // which starts the fetch.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Only non-live tracks can be cached
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                // The third argument matches the AUTOPLAY extra of the Intent
                                // fallback: true here, false for group 12.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Only non-live tracks can be downloaded
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // isCurrentTrack is declared in this case and reused by cases 17 and 18, since
                    // the switch is one scope. Pause is sent only when the row is the current
                    // track of the list the service plays.
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio291151.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio291151.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isCurrentTrack = true;
                            }
                        }
                        // For the current track the service seeks to 0 and the cached progress for
                        // its uri is reset. Other rows only get their cached progress reset, which
                        // needs the cache service. The rows redraw only when something changed.
                        boolean itemsChanged = false;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            itemsChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                itemsChanged = true;
                            }
                        }
                        if (itemsChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly.
                    return super.onContextItemSelected(menuItem);
            }
            // Handled groups report the item as consumed even when their flag is off or the item
            // is missing.
            isSaved = true;
        } else {
            isSaved = super.onContextItemSelected(menuItem);
        }
        return isSaved;
    }

    /**
     * The order of steps matters. The controls stub is inflated before the buttons are wired, and
     * the RecyclerView and layout manager exist before any path calls refreshTrackList. Saved
     * state is read before deciding how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio291151_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // wire buttons to existing methods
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setOnClickListener(this);
        }

        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }


        // No null check here, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationColor == -1) {
            stationColor = ResourceHelper.getAppNameResId(this);
        }

        boolean receivedASavedState = false;
        if (savedInstanceState != null) {
            // Keys match those written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem counts as received saved state when the playlist's maximum
            // age is chosen below.
            if (pendingItem != null) {
                receivedASavedState = true;
            }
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistLoad = false;
        // While the manager is already loading or expanding, no new request is sent, and the
        // result reaches playlistReceiver once onStart registers it.
        if (!Audio291151_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager and keep a refresh item. Otherwise the
            // playlist is built locally from the four track arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291151_track_types, R.array.Audio291151_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it is less than a day old.
                long elapsedTime = 86400000L;
                if (showingTrackInfo || receivedASavedState) {
                    // Track info is being restored, so use a maximum age of zero.
                    elapsedTime = 0;
                }
                loadPlaylistDelayed(elapsedTime);
            } else {
                // Generate a local playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291151/playlist_773949_703316_291151";
                expander = expander.withResources(this, R.array.Audio291151_track_files,
                        R.array.Audio291151_track_titles, R.array.Audio291151_track_descriptions,
                        R.array.Audio291151_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                // The local list is shown right away, while auto-play and the service handover
                // wait for onServiceConnected.
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh item appears; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291151_track_types, R.array.Audio291151_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio291151_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // add volume slider functionality
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default control colors.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs when first shown for an id. Their contents are filled in
     * onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with a task running cancels the task and removes the dialog, so the
                // next showDialog builds a new one. Without a task, the pending item stays set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel the task currently running
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            case DIALOG_TRACK_INFO:
                // Inflated once per created dialog. showTrackInfo and TrackInfoCallback fill
                // fields that onPrepareDialog copies into this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so the
                                // dialog is neither refilled nor reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When shareActionEnabled is set, the share item is forced into the toolbar with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
     * spin requested earlier is replayed now that the item exists. The superclass's three-argument
     * variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share menu item from the main menu
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, /* allowActivityOverrides */ false);
    }

    /**
     * Cancels a running info fetch and drops the service reference and the pending item; unbinding
     * already happened in onStop. Stopping the blinker ends the toggling of the current time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
    }

    /**
     * Repeat items act only when a playlist exists, and the shuffle items leave isSaved false, so
     * the superclass also sees them. Share builds text from the service's now-playing text when
     * the service is prepared, skipping the no_track string and adding a remote item's uri;
     * otherwise it uses the playlist's current item, with the app name as the last fallback.
     * Refresh saves the list state first and then expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isSaved = false;
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isSaved = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isSaved = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isSaved = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isSaved = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isSaved = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isSaved = false;
                break;
            case R.id.share:
                String trackMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackMessage.length() > 0) {
                            trackMessage = trackMessage + " ";
                        }
                        trackMessage = trackMessage + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackMessage = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (trackMessage.length() == 0) {
                    // Last-ditch attempt at just providing some content that allows opening email app.
                    trackMessage = getString(R.string.listening_to, ResourceHelper.getAppName(this, stationColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                startActivity(intent);
                isSaved = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                // Have the PlaylistManager expand the playlist again.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isSaved = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio291151.this, audioService.getClass());
                    startService(intent);
                }
                isSaved = true;
                break;
            default:
                break;
        }
        // A handled item returns true without calling the superclass.
        return isSaved || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs on each showDialog. For the progress dialog it picks a fetch from the pending item: a
     * missing item posts an error, and a live stream asks for metadata unless its uri matches
     * lastBadHtml. An asset is opened from the app's assets, and anything else is fetched by URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dynamically update the dialog with information
        // before displaying it
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // Only fetch the stream metadata again if the last failed page differs.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.ResultListener callback = new MetadataResultListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // This is an asset
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String assetFilename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder prefixes the asset path: folder "music" and uri
                            // "a.mp3" open "music/a.mp3". A null or empty folder uses the uri
                            // alone.
                            if (folder != null && !"".equals(folder)) {
                                // If there is a folder associated with the playlist, use it.
                                assetFilename = folder + "/" + assetFilename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, no task runs and the handler shows
                            // basic info for the item.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowBasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        pendingTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Only fill in the dialog while track info is being shown.
                if (!showingTrackInfo || trackInfoView == null ) {
                    break;
                }
                // Each of the five sections below shows its heading, divider and text when its
                // string is non-empty, and hides all three otherwise.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = null;
                View line = null;
                View text = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll restore is posted to the ScrollView's queue rather than
                        // applied at once. It happens only when the description section is shown.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Before the menu appears, the checked submenu items are synced to the stored shuffle and
     * repeat modes; an unrecognised repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleSubmenuItemId = -1;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleSubmenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleSubmenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleSubmenuItem = shuffleMenu.findItem(shuffleSubmenuItemId);
                if (shuffleSubmenuItem != null) {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatSubmenuItemId = -1;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatSubmenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatSubmenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubmenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatSubmenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubmenuItem = repeatMenu.findItem(repeatSubmenuItemId);
                if (repeatSubmenuItem != null) {
                    repeatSubmenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSet and use pendingItemIndex rather than a value
     * from the result. A grant sets that item as the sound, and a denial does nothing. Other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the original request code was, now set these back to their null values.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. The ad is refreshed, an EXPANDED status
     * expands again from resources, and a SAVED status reloads the file with the one-day maximum
     * age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291151_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old.
                loadPlaylistDelayed(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. pendingItem is written only when non-null, so a restore
     * sees a fetch in progress only if one existed. The dialog's scroll offset is captured only
     * while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START Intent unless it is already bound or binding, registers
     * the three receivers, and refreshes the seek bar. If the service is not connected yet, the
     * bar stays disabled until onServiceConnected calls updateSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamSource = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, Audio291151.this, AudioService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");

            // An Intent matches only if each of its categories is in the filter, so adding
            // CATEGORY_DEFAULT lets broadcasts that carry it through.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the three receivers and drops the cached views, undoing
     * onStart. hideRefreshMenuItem also clears refreshSpinning.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio291151_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds only when connected, and clears serviceStarting at the same time.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        seekBar = null;

        hideRefreshMenuItem();
    }

    /**
     * An appbar color of -1 leaves the controls' background alone. textColor goes to
     * applyColorTheme, where -1 means deriving the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int appbarColor, int textColor) {
        if (appbarColor != -1) {
            toolbarColor = appbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies audio_main as the content layout; onCreate then expects the music_controls stub and
     * the recycler in it.
     */
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291151_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
    	return sParentChecker.isReachable(this, "material");
	}

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and item ids the row index, matching the decoding in
     * onContextItemSelected. An invalid index adds nothing. The info entry needs a non-null item,
     * and the ringtone entry needs telephony as well as its flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback, off the main
     * thread. It returns whether any record changed so onPostExecute can redraw the rows. It reads
     * the owner activity's playlist, cache service and audio service fields.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio291151 owner;

        @Override
        protected final void onCancelled() {
            // Just exit.
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean contentChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both preferences are read once per run.
                boolean shouldKeepCache = CachePreferences.isCacheEnabled();
                boolean shouldCache = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, each row is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int n = owner.playlist.size();
                    // Cancellation is checked before each row, so a cancelled task stops early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String listUri = listItem.uri;
                            boolean itemIsCurrentTrack = listItem.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(listUri)) {
                                CacheItem listCache = owner.cacheService.getItem(listUri);
                                // Handle item that is marked for auto-clear
                                if (listCache.downloaded) {
                                    // A downloaded mark is kept only when caching is enabled and
                                    // the file at getItemPath exists; otherwise it is cleared.
                                    // Example: with caching turned off, the mark is cleared even
                                    // though the file is present.
                                    if (shouldKeepCache && (owner.cacheService != null && listUri != null && listUri.length() > 0 && (new File(owner.cacheService.getItemPath(listUri))).exists())) {
                                        // We have a valid cache file so no need to clear the auto flag
                                    } else {
                                        // We don't have the file so clear the auto flag
                                        owner.cacheService.setItemDownloaded(listUri, /* downloaded */ false);
                                        contentChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = listCache.state;
                                // Queued items that are cacheable and not live start downloading
                                // when auto-download is enabled.
                                if (shouldCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // If caching is turned on, download the queued track.
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        owner.cacheService.download(listItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // This can be a stale state if playback of the item
                                    // was interrupted for some reason.
                                    if (!isPlaylistPlaying || !itemIsCurrentTrack) {
                                        // PLAYING or STREAMING on a row that is not the current
                                        // track of the playing list is reset to STOPPED.
                                        owner.cacheService.setItemStatus(listUri, CacheItem.CacheState.STOPPED);
                                        contentChanged = true;
                                    }
                                }
                            }
                            // If we're playing this item's media, update the state.
                            if (isPlaylistPlaying && itemIsCurrentTrack) {
                                // A service that is neither playing nor paused leaves the current
                                // row's state unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(listUri, CacheItem.CacheState.STREAMING);
                                        contentChanged = true;
                                    } else {
                                        owner.cacheService.setItemStatus(listUri, CacheItem.CacheState.PLAYING);
                                        contentChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(listUri, CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service.
                    int i = 0;
                    // Without a service, only the downloaded marks are checked.
                    int n = owner.playlist.size();
                    while (i < n && !isCancelled()) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String listUri = listItem.uri;
                            if (owner.cacheService.hasItem(listUri)) {
                                CacheItem listCache = owner.cacheService.getItem(listUri);
                                // Handle item that is marked for auto-clear
                                if (listCache.downloaded) {
                                    if (shouldKeepCache && (owner.cacheService != null && listUri != null && listUri.length() > 0 && (new File(owner.cacheService.getItemPath(listUri))).exists())) {
                                        // We have a valid cache file so no need to clear the auto flag
                                    } else {
                                        // We don't have the file so clear the auto flag
                                        owner.cacheService.setItemDownloaded(listUri, /* downloaded */ false);
                                        contentChanged = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(contentChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean contentChanged = (Boolean) result;
            // A cancelled task leaves the rows as they are.
            if (!isCancelled()) {
                if (contentChanged && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the activity's
     * playlist and takes the stored shuffle and repeat modes. It keeps the service's current track
     * through setCurrentItem and refreshes the rows and icons. A failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes this playlist unless it already holds a different one.
                boolean isPlaylistInService = true;
                // Computed against the previous playlist, before it is replaced. It is true when
                // the service exists and holds no list or the same playlist, and false when the
                // service is missing or holds something else.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaylistInService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio291151_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Preserve the position of the current item, if any.
                    setCurrentItem(playlist);

                    refreshTrackList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is saved back through the manager at once.
                    savePlaylist();

                    if (isPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlaybackOfPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was loaded, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();

            } else if ("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service takes this playlist unless it already holds a different one.
                boolean isPlaylistInService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaylistInService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio291151_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Preserve the position of the current item, if any.
                    setCurrentItem(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (isPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshMenuItem();

            } else if ("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.melnedex.pbdsmguiyw.Audio291151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // for other names; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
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
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Ignores every broadcast while the service plays a different list or is not connected. State
     * changes update the title, play and pause buttons, blink and seek bar, then redraw the rows.
     * Position broadcasts move a cached seek bar, now-playing text sets the title, and errors show
     * their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to broadcasts about this activity's playlist.
            if (isPlaybackOfPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    int playerType = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0/* stream */);
                    // The STATE extra must be the name of a PlaybackState constant. A missing or
                    // unknown name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(playbackStateName);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and resets the time
                        // display to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and time and shows play. It clears the title
                        // unless the title already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateSeekBar, which sets the maximum and restarts
                        // seekUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinker.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    // Uses only the cached seek bar, so without it the position is dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, other text becomes
                    // an empty title unless the title shows no_track; example: stopped with title
                    // "Song A" and new text "Song B" gives an empty title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                     title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // Get the human-readable description of the error from
                    // the broadcast and display it.
                    String error = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Both broadcasts are received without changing anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Passes stream metadata for one item to the activity. Error codes -3 and -1 keep the stream's
     * uri in lastBadHtml, so that stream is not asked again.
     */
    static final class MetadataResultListener implements MetadataTask.ResultListener {
        private final Audio291151 activity;
        private final AudioItem item;

        MetadataResultListener(final Audio291151 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            // Forwards to showTrackInfo, which posts the UI work through the activity's handler.
            this.activity.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onError(String html, int code) {
            // Other error codes leave lastBadHtml unchanged.
            switch(code) {
                case -3:
                case -1:
                    this.activity.lastBadHtml = html;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Listener for the asset and URL info tasks. It fills the activity's info fields and shows
     * DIALOG_TRACK_INFO; a null info empties artist, album and year so those sections hide.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        private final Audio291151 activity;
        private final AudioItem item;

        TrackInfoCallback(final Audio291151 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // The progress dialog goes first, then the fields are set, and showDialog runs last so
            // onPrepareDialog reads the complete values.
            this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.activity.pendingTask = null;
            this.activity.trackInfoTitle = this.item.title;
            if(info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            // The pending item is cleared only after every field is filled.
            this.activity.pendingItem = null;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
