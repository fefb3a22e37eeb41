/*
 * Shows a playlist in a RecyclerView and controls playback of it through a bound AudioService,
 * which it drives by sending play, pause, stop, previous and next intents. The playlist is built
 * in onCreate straight from resource arrays. When it is expandable, it comes instead from the
 * Audio291143_PlaylistManager service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts hand
 * it to PlaylistManagerReceiver, which syncs it into the playback service. AudioServiceReceiver
 * turns the service's state, position and now-playing broadcasts into seek bar, time, title and
 * play/pause updates, but only while the service plays this same playlist. Shuffle and repeat
 * modes live in shared preferences and are mirrored into both the local and the service playlist.
 * The binding and the receivers are set up in onStart and released in onStop. Long-press actions
 * set a track as a ringtone, notification or alarm sound after the needed permissions, share it,
 * or fetch its track info into dialogs 3 and 2.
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
import android.content.res.Resources;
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
 * Activity that shows a playlist of audio tracks together with the playback controls.
 */
public class Audio291143 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    //
    // Preferences
    //
    private static boolean enabled = true;
    /**
     * setShuffleMode stores the shuffle mode's enum name under this key in the
     * com.melnedex.pbdsmguiyw.AudioActivity preferences file. getShuffleMode reads it back with
     * Playlist.ShuffleMode.valueOf, so the stored value must stay a constant name of that enum.
     */
    private final static String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
    /**
     * Same scheme as the shuffle key, for Playlist.RepeatMode: setRepeatMode writes the name and
     * getRepeatMode parses it with valueOf.
     */
    private final static String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    //
    // Pending permission request codes
    //
    private static final int RINGTONE = 1;
    /**
     * Together with RINGTONE these are the request codes of the storage permission request, since
     * setAsWithPermission passes the pending type as the code. onRequestPermissionsResult maps 1,
     * 2 and 3 back to the matching RingtoneManager type and hands any other code to the
     * superclass.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    //
    // Context menu IDs
    //
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The context menu values are used as menu group ids, not item ids. onCreateTrackContextMenu
     * puts the action in the group and the list position in the item id, and onContextItemSelected
     * switches on getGroupId().
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles the values 11 to 19 in the same switch as the track actions.
     * Each acts on the cache service or the playback service for the item at the menu's position.
     */
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_SAVE = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_QUEUE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_PROGRESS_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19;

    //
    // Static preferences
    //
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Member variables
    //
    private int toolbarColor;                       // Default color of the toolbar
    /**
     * setTrackTitle writes this field and onSaveInstanceState saves it, so that onCreate can put
     * the title back after recreation. The Stopped and now-playing handlers compare it with
     * R.string.no_track.
     */
    private String statusText;                      // The current playback status text
    private AudioService audioService;              // Reference to the audio playback service
    private AudioServiceReceiver audioServiceReceiver; // BroadcastReceiver for playback messages from AudioService
    private boolean cacheBound;                     // Is the audio cache service bound?
    /**
     * When this is null, the cache menu actions fall back to sending intents to AudioCacheService.
     * CacheSyncTask does nothing with the cache unless it is set.
     */
    private AudioCacheService cacheService;        // Reference to the audio cache service
    private SetRingtoneReceiver ringtoneReceiver;   // BroadcastReceiver for ringtone actions
    private PlaylistManagerReceiver playlistReceiver;       // BroadcastReceiver for playlist manager actions
    private CacheSyncTask cacheSyncTask;            // AsyncTask for syncing the status of the cache items
    /**
     * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll view to keep the reading position.
     */
    private View trackInfoView;
    /**
     * Saved and restored across recreation. onRestart and onStop act on the playlist manager only
     * when this is true.
     */
    private boolean playlistExpandable;             // Can the playlist be expanded?
    private boolean needsRefresh;                   // Should the first track be played automatically when loaded?
    private boolean retainingInstance;              // Retaining the activity's non-configuration instance?
    protected RecyclerView recyclerView;            // The list view to display the audio items
    protected LinearLayoutManager layoutManager;    // Layout manager for the list view
    private MenuItem refreshItem;                   // Refresh action in action bar
    private boolean startProgressWhenReady;         // Start the refresh animation when the action bar is ready?
    /**
     * Read by onCreateOptionsMenu to keep or remove the refresh item, and saved in the instance
     * state so a recreated menu keeps it.
     */
    private boolean needRefreshAction;              // Is the refresh action needed in the action bar?
    private Playlist playlist;                      // The playlist
    private CacheSession cacheSession;              // Session with the audio cache service
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1. onCreate replaces it with ResourceHelper.getAppNameResId, and the share
     * actions pass it to ResourceHelper.getAppName to build the fallback text.
     */
    int customColor = -1;
    /**
     * -1 in this field and in pendingPosition means no request is pending. Both are set together
     * before any permission step and reset to -1 on cancel, denial or completion, so they survive
     * only the trip through a permission dialog or the write-settings screen.
     */
    private int pendingType = -1;                   // Type of ringtone requested
    private int pendingPosition = -1;               // Index of ringtone requested
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only. applyToolbarColor, called from onCreate and onToolbarSwatchReady,
     * overwrites this field and indicatorOffColor before the controls are tinted.
     */
    private int controlColor = -536870913;          // Color of the player controls
    private int indicatorOffColor = -536870913;     // Color of the shuffle/repeat indicators when off
    /**
     * serviceBound is set only by the connection callbacks. serviceStarted is set as soon as a
     * bind is requested, so onStart does not bind a second time while the first bind is still
     * connecting.
     */
    private boolean serviceBound = false;           // Is the audio playback service bound?
    private boolean serviceStarted = false;         // Is the audio playback service started?
    private boolean ringtoneEnabled = true;         // Is setting the ringtone enabled?
    private boolean notificationEnabled = true;     // Is setting the notification enabled?
    private boolean alarmEnabled = true;            // Is setting the alarm enabled?
    private boolean shareEnabled = true;            // Is sharing an audio track enabled?
    private boolean showShareAction = true;         // Is the share action supported in the action bar?
    private boolean blinkOn = false;                // Is the blink state on?
    /**
     * Taken from the default display in onCreate.
     */
    private int lastRotation = -1;                  // Display rotation when the activity was created

    // Handler for posting to UI thread
    private final Handler handler = new Handler();

    //
    // Track info state
    //
    int trackInfoScrollY;                           // Scrolling position of the track info text view
    /**
     * setTrackInfo fills the trackInfo strings and onPrepareDialog shows them in dialog 2, where a
     * null or empty field hides its heading, line and text. onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    String trackInfoTitle;                          // Track info title
    String trackInfoAlbum;                          // Track info album
    String trackInfoArtist;                         // Track info artist
    String trackInfoYear;                           // Track info year
    String trackInfoShoutcast;                      // Track info Shoutcast status & metadata
    String trackInfoDescription;                    // Track info description
    /**
     * Non-null while a track info fetch is pending for this item. It is set before showDialog(3)
     * and saved as a parcelable, so a recreated activity restarts the fetch in onPrepareDialog. It
     * is cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;                    // Task for getting track info
    /**
     * isNewHtml compares a stream URL with this field. When they match, onPrepareDialog skips the
     * metadata fetch and shows the info with empty metadata.
     */
    volatile String lastBad7Html;                   // Last html that returned an error or no metadata
    boolean showingTrackInfo;                       // Is track info showing?

    /**
     * On connect it adopts or hands over a playlist so that the UI and the service agree, then
     * syncs the progress and mode indicators. On disconnect it clears only the bound flag;
     * audioService keeps its last reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is always a ServiceBinder handed out by the service in this process, so the
            // service object is reached directly without IPC.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is assigned, because updateProgress does nothing without it
            // and checks isPlayingThisPlaylist.
            updateProgress();
            // A service that is already paused when the connection comes in gets the blinking time
            // display, just as a Paused broadcast would give it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty playlist that is the same playlist, the activity
            // takes over the service's object so both share one current index and state. If it
            // holds a different non-empty playlist, nothing changes and it keeps playing that one.
            // If it holds none or an empty one, it gets the local playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Continue with the playlist the service is already using
                        playlist = servicePlaylist;
                        // Same reset as at every other hand-over in this class: start index 0 and
                        // autoplay off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // needsRefresh requests playback of the first track once a playlist is present; it
                // is cleared so the request runs only once.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // The indicators are drawn from the stored preferences through getShuffleMode and
            // getRepeatMode, not from the service's own modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Keeps a direct reference to the cache service while connected. That reference switches the
     * cache menu actions from intents to direct calls and lets CacheSyncTask run. Disconnect
     * clears the flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder pattern as the playback connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Passes this activity's cache data file name to the service as soon as it is
            // reachable.
            cacheService.requestPlay("Audio291143_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips blinkOn and shows or hides the current time, so two runs make one
            // blink cycle. stopBlinking forces the view back to VISIBLE in case the blinker stops
            // on the hidden half.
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

    // Updates the seekbar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms, but only while the service reports playing, so the
            // loop ends by itself after a pause or stop. updateProgress starts it again, including
            // when a Playing broadcast arrives.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. SeekBar clamps the -1 to its minimum
                    // while the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio291143.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns a formatted now playing message based on the audio track passed in.
     *
     * @param audioItem the audio track
     * @return the formatted now playing message
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Starts from the title. If any of album, artist or year is set, it appends them in
        // brackets, separated by commas and in that order, and remote items also get their URI. An
        // item with no title falls back to its URI alone. A null item leaves an empty title. The
        // result is always wrapped in R.string.listening_to.
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                // Store individual fields
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // See if any of the metadata fields have data
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With only a year set it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Build up text composed of audio track title and all the fields
                    title = itemTitle + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the URI follows after a space, so the shared text carries the
                // stream or file link as well.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // With no title but a URI, the bracketed fields are skipped and the URI stands
                // alone.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of the set-as flow, after the write-settings check. With storage permission
     * granted, setAs runs at once and the pending pair is cleared. Otherwise the pair is kept and
     * the type doubles as the request code, so onRequestPermissionsResult can finish the job with
     * pendingPosition.
     */
    private void setAsWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the dialog comes first, and only its OK button
            // leads to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio291143.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system permission prompt is shown directly, with
                // the type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps the local request types 1 to 3 onto the RingtoneManager constants that setAs
            // and SetRingtoneService expect. Any other type does nothing but still clears the
            // pending pair.
            switch (type) {
                case RINGTONE:
                    setAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file. onCreate passes a
     * maximum age of 0 when track info is showing or being restored, and otherwise 86,400,000 ms
     * (one day), the value onRestart also uses. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.action.LOAD", null, this,
                Audio291143_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291143_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * With real stream metadata, the title gets the stream's current song after a blank line, and
     * the shoutcast text lists status, listeners, peak, maximum and bitrate on separate lines.
     * Otherwise only the item title is used and the shoutcast text is empty, which hides that
     * section. Artist, album and year are always cleared here, so dialog 2 hides them.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Identity comparison: only the exact object returned by StreamMetadata.empty() counts as
        // empty here.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Takes the fetch result. It clears the pending-fetch fields at once so that a later cancel or
     * save sees nothing pending. It then posts the dialog switch through handler so the dialog
     * calls run on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 drops its cached instance, so the next showDialog(3)
                    // builds and prepares it afresh. setTrackInfo must run before showDialog(2)
                    // because onPrepareDialog reads the trackInfo fields, and the scroll position
                    // restarts at the top.
                    removeDialog(3);    // ID_PROGRESS_TRACK_INFO
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);      // ID_TRACK_INFO_DIALOG
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the control color. SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with the off color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the
     * indicator, stores the mode and shows the message. Turning shuffle on reshuffles and redraws
     * the local list. The service's list is shuffled only when there is no local playlist or
     * hasSameOrder reports a different order from it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes the preferences synchronously, so getShuffleMode sees the new value right
        // after this call. Its return value is not checked.
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        // The options-menu callers pass null, so picking a mode there shows no toast; the
        // indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are the "on" states and end tinted with the control color;
     * ONE_TRACK uses the repeat-one icon. OFF and any other value use the plain repeat icon in the
     * off color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, this reaches the service through setRepeatMode rather than through
     * its playlist. The local playlist, the indicator and the stored preference are then brought
     * in line.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by `which`. Back or an
     * outside touch goes to the cancel listener instead, and each caller clears the pending pair
     * there.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing and only when the service plays this playlist; otherwise
     * play is shown. When both views are found, exactly one of them is visible after the call. The
     * views are looked up once and kept in the fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True only when the cache service is connected, the URL is non-empty and the path the service
     * gives for it exists on disk. CacheSyncTask uses it to clear downloaded flags whose files are
     * gone.
     */
    private boolean isCachedFileOk(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * False for a null URL and for the URL recorded in lastBad7Html. equals with a null
     * lastBad7Html returns false, so any non-null URL counts as new then.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * First step when the app may not write system settings (only checked on API 23 and up). It
     * keeps the pending pair, explains the need, and on OK opens the system screen for this
     * package with request code 50. onActivityResult then continues with setAsWithPermission if
     * the grant was made.
     */
    private void setAsWithWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, keeping the currently playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected. When the service has no playlist yet, the
        // new one is handed over directly without any index transfer.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The receiver assigns the new list to playlist before calling this method, so
                // this compares the service's list with the new one. When they are equal, the
                // index step is skipped. When the service's list is not the same playlist at all,
                // the method returns and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to set the playlist index the same if playing the same track
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only when the new playlist holds the playing item at
                    // that index. Otherwise the playing item is looked up in the new playlist,
                    // first as the same item and then by URL. Example: the service plays item X at
                    // index 3 and the new list holds X at index 5, so index 5 becomes current.
                    if (!newPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Try to find the current playing item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, from a lost item or an empty list, leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the new list before the hand-over, so
                // the list shows the same play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Keeps one Toast and reuses it, so quick repeated taps replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If that theme attribute resolves
     * to 0, the control color keeps its previous value. The off color is a secondary color derived
     * from the themed context and the control color, and it stays equal to the control color when
     * there is no toolbar theme. onCreate calls this with -1 and onToolbarSwatchReady calls it
     * with the swatch text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = color;
        }
        indicatorOffColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorOffColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Runs the checks in order: external storage mounted, a playlist present, a valid position,
     * not a live stream, and a phone radio for ringtones. It then starts SetRingtoneService with
     * the item, the playlist folder and the type. Each failed check shows a long toast instead.
     */
    private void setAs(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getTypeName throws for any type other than the three RingtoneManager
                        // constants, so callers must pass one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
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
     * Sets the local current index first, even without a service, so the list can mark the track.
     * It then plays only if the adapter has an item at that position and the service is connected.
     * startService keeps the service running after unbind. trackTitleView is dropped so the next
     * updateProgress reloads the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // audioService keeps its reference after a disconnect, so this branch binds again;
            // otherwise only the UI is refreshed.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the user-facing name in the set-as toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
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

    /**
     * Records the text in statusText even when the view is missing, so the next save and restore
     * still carry it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist shell with id, source, modes and class name, and publishes it through
     * setCurrentPlaylist before starting the service. It then asks the manager to expand the four
     * track resource arrays and save the result to the JSON file. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio291143_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio291143/playlist_773949_703316_291143";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio291143_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291143_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291143_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291143_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291143_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291143_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the row saved by saveListPosition, or to 0 when nothing was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio291143));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // && binds tighter than ||, so the first track starts when the service is stopped, or
            // when it is paused on a different playlist. A service paused on this same playlist is
            // left alone.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The stored preference wins: the name is parsed with valueOf, with OFF as the default when
     * nothing is stored. valueOf throws IllegalArgumentException on an unknown name. The fallback
     * to the playlist, then the service, then OFF runs only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_PREF_KEY,
                    Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL when nothing is
     * stored, then the playlist, the service and SEQUENTIAL only when the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE_PREF_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, together with the playlist's playback state and current
     * index, in the activity's private preferences. refreshList reads "listIndex" back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The gate for most service-driven UI changes: false while the service is unbound, there is no
     * local playlist, or the service plays a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 (M) on; older versions always
     * return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Needs the time view to restore its visibility; without it the blinker is not stopped either.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager counts as having a radio, so the ringtone option stays available
     * then. Only PHONE_TYPE_NONE hides it.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu is not built yet, the request is kept in startProgressWhenReady.
     * onCreateOptionsMenu replays it once refreshItem exists, and the flag is also saved in the
     * instance state.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so an animation asked for before the menu existed does not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always finds the seek bar again, because onStop clears it. The bar is enabled only while the
     * service plays this playlist. Once the service is prepared, the bar's maximum becomes the
     * duration and the position and both time labels are synced. The one-second polling starts if
     * the service is playing. Each call installs a new change listener.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only when the view field is null,
                    // which playTrack and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known, and the total shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // The fromUser check keeps the setProgress calls from polling and
                        // broadcasts from seeking the service back. A drag still moves the label
                        // when another playlist is playing, but then it does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the local playlist to the manager and then asks it to write the JSON file. onStop
     * calls this unless a save is already running, and the PLAYLIST_LOADED handler calls it after
     * a load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.action.SAVE", null, this,
                Audio291143_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291143_playlist.json");
        Audio291143_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are dropped; RecyclerView.NO_POSITION is -1.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each action is added with its id as the group and the row position as the item id, which
        // onContextItemSelected reads back. Track info appears only for a non-null item, and the
        // ringtone action only on devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291143_activity_title);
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
        // Reads the parent class names from the R.array.activity_000_classes resource each time it
        // is called.
        Resources resources = getResources();
        String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this activity shares it.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from setAsWithWriteSettings. The result code is ignored and the
        // grant is read again through canWriteSettings. On success the flow continues with the
        // stored pending type and position; otherwise the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setAsWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands the local playlist to the service and plays its current index, or index 0
            // without a playlist, even when the service was on another playlist. Nothing happens
            // while the service is not connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the local current index moves back and the list is redrawn,
                // without starting playback. The next button works the same way with advance.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles from the stored preference rather than the playlist's own field, so the
                // button stays consistent with the indicator.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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

    /**
     * The menu item id carries the list position and the group id carries the action, matching how
     * onCreateTrackContextMenu adds items. An id of -1 has no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The write-settings grant is checked before the storage permission. When it is
            // missing, the user goes to the system settings screen first and the storage check
            // follows in onActivityResult.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(RINGTONE, position);
                    } else {
                        setAsWithWriteSettings(RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(NOTIFICATION_SOUND, position);
                    } else {
                        setAsWithWriteSettings(NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(ALARM_SOUND, position);
                    } else {
                        setAsWithWriteSettings(ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            // The share fallback names the app when the now-playing text comes
                            // back empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceHelper.getAppName(this, customColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // gettingTrackInfo. A recreated activity with a pending item restarts the
                        // fetch the same way.
                        gettingTrackInfo = audioItem;
                        showDialog(3);    // ID_PROGRESS_TRACK_INFO
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // When the cache service is not connected, the intent path sends
                            // AUTOPLAY true, matching the last argument of this direct call. Live
                            // streams and items that cannot be cached are skipped.
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_SAVE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Same as the cache-and-play action, but the last argument and the
                            // AUTOPLAY extra are false.
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_QUEUE:
                // Queue does the same as play here: it calls playTrack for the position.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track. For any other row nothing is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_PROGRESS_RESET:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // On the playing track the service seeks to 0 as well. For other rows only the
                    // cache service's stored progress is reset, which needs the cache service. The
                    // list is redrawn only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // The handled groups return true even when their conditions skip the action, so
                // only unknown groups reach the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores the track info and menu flags from the instance
        // state, then gets the playlist. It is either loaded through the manager service, built
        // directly, or left to an ongoing manager job whose broadcast delivers it. Playback
        // binding and receivers wait for onStart.
        super.onCreate(savedInstanceState);

        // Set the correct toolbar title
        setToolbarTitle(R.string.Audio291143_activity_title);

        //
        // See if we need to inflate the music controls toolbar
        //
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflate music controls layout
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout file;
            // onToolbarSwatchReady looks the controls up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the player buttons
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set up list view layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value that is already set and fills it only while it is still -1.
        if (customColor == -1) {
            customColor = ResourceHelper.getAppNameResId(this);
        }

        // Restore values from saved instance state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was pending or dialog 2 was
            // showing. That forces a fresh load, with a maximum age of 0, below.
            restoringTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A new activity never auto-plays on its own; only code that sets needsRefresh asks
        // refreshList or the connection to start track 0.
        needsRefresh = false;

        // Check if the playlist is being loaded. If not, then load it according to whether
        // it is expandable or not.
        if (!Audio291143_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays. An expandable list goes through the
            // manager service and brings the refresh action; a plain one is built on the spot.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio291143_track_types, R.array.Audio291143_track_files);
            if (playlistExpandable) {
                // The audio item list is expandable, so show the refresh action button
                needRefreshAction = true;
                // Load the expandable list using the playlist manager service
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    // A maximum age of 0 instead of one day is used when track info is showing or
                    // being restored.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built directly on the UI thread.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291143/playlist_773949_703316_291143";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio291143_track_files,
                        R.array.Audio291143_track_titles,
                        R.array.Audio291143_track_descriptions,
                        R.array.Audio291143_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                // Built before onStart binds the service, so the connection callback later hands
                // this list to the service if it has none.
                playlist = filled.build();
                refreshList();
            }
        } else {
            // Try to get the playlist manager to deliver its results via its broadcast receiver
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio291143_track_types, R.array.Audio291143_track_files);
                // The audio item list is expandable, so show the refresh action button
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion already in progress; without the menu
            // it is deferred by startProgressWhenReady.
            if (Audio291143_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream appropriately
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the ad view
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set up the toolbar with the default color
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: 2 shows the track info and 3 is the indeterminate progress shown while
        // it is fetched. Android restores them on recreation through onCreateDialog and
        // onPrepareDialog, which is why the track info state is saved.
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from saving the
                                // scroll position and tells onCreate not to treat the dialog as
                                // showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch task and removes the
                        // dialog, so the next request builds it afresh. Without a running task,
                        // the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when sharing is on, and
        // removed from the menu otherwise.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps a reference to the refresh item for the animation helpers and starts an animation
        // that was requested before the menu existed. Without the refresh action the item is
        // removed and the reference cleared.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Start refresh animation if already expanding
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any track info fetch and drops the service reference. Unbinding and unregistering
        // are done earlier in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list, so refreshList
                // can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat items count as handled only when a playlist exists; otherwise the
            // item goes on to the superclass.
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
            case R.id.share:
                String text = "";
                // While the service is prepared, the text is its now-playing text inside
                // R.string.listening_to, left out when it equals the no-track string, plus the URI
                // of a remote current item. Otherwise the local current item supplies the text
                // through getNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
                // If nothing is playing, create some text saying we're listening to the app
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, customColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled above go on to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list position at every pause, so the next refreshList scrolls back there.
        // retainingInstance is reset here and set again by onRetainCustomNonConfigurationInstance.
        super.onPause();

        // Save the list position
        saveListPosition();

        // Save off that we're not retaining the activity during a configuration change
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final ScrollView scrollView;
        // Copies the trackInfo fields into dialog 2 each time it is shown. A missing title shows
        // R.string.track_has_no_title. Each optional section — artist, album, year, shoutcast and
        // description — shows its heading, line and text only when its field is non-empty.
        if (id == 2) {    // ID_TRACK_INFO_DIALOG
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist attribute
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide album attribute
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide year attribute
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide shoutcast attribute
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide description attribute
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {   // ID_PROGRESS_TRACK_INFO
            // If getting track info, continue getting it
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        MetadataTask.ResultListener listener = new Audio291143MetadataListener(this, audioItem);
                        MetadataTask streamTask = new MetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    TrackInfoListener listener = new Audio291143TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Try getting metadata on the track
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // An asset inside a playlist folder is opened by its folder path.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                url = audioFolder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch(IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the dialog
                            // shows the item's title and description alone, so the progress
                            // dialog does not stay up.
                            e.printStackTrace();
                            // Cancel getting track info
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio291143ShowInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 was restored without an item to fetch, so it is taken down and a toast
                // says that no track info could be had. This is posted so the removal runs after
                // the current dialog preparation is done.
                handler.post(new Audio291143ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle sub-item that matches the stored mode, so the menu shows the same
        // state as the indicator button.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int selectedItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMenuItem = shuffleModeSubMenu.findItem(selectedItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int selectedItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The default label falls through to OFF, so any unexpected mode checks the off
                // item.
                switch(repeatMode) {
                    default:
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedMenuItem = repeatModeSubMenu.findItem(selectedItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type set by setAsWithPermission, and a grant completes
        // setAs with pendingPosition. The pending pair is cleared afterwards in every case,
        // including denial and empty results.
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the ad is refreshed and the manager's status decides the next
        // step. EXPANDED expands again and SAVED reloads with a one-day maximum age; any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291143_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the expandable list using the playlist manager service
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
        // Save off that we're retaining the activity during a configuration change
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is saved only when present; onCreate reads a null back as no fetch.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // Track info
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // value from the last restore or show is not saved again.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent audioIntent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the audio service receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the ringtone receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the playlist manager receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync progress
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving. Any running cache
        // sync is cancelled.
        if (playlistExpandable && !Audio291143_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio playback service.
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again. audioService keeps its
            // reference until onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Clear the track title text view
        trackTitleView = null;

        // Clear the seekbar
        seekBar = null;

        // Clear the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, and the controls background keeps its own color. The text
        // color is applied either way, where -1 again means the toolbar theme's text color.
        if (color != -1) {
            // Apply the toolbar color to the music controls toolbar
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the text color to all the controls
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the broadcasts of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The activity receives all messages from the playlist manager service for loading, expanding, and
     * saving playlists.
     *
     * This receiver gets the loaded or expanded playlists and sets them up in this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // serviceIsUsingOldPlaylist is computed before the local playlist is replaced. It is
            // true when the service is connected and holds no playlist or the same playlist as the
            // old local one, and false when there is no service or it plays another playlist. In
            // the true case the service is moved onto the new object.
            boolean serviceIsUsingOldPlaylist = true;
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsUsingOldPlaylist = false;
                }
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Use the playlist that the playlist manager created
                Playlist plManager = Audio291143_PlaylistManager.getCurrentPlaylist();
                if (plManager != null) {
                    playlist = plManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // The service was following the old playlist, so it is moved onto the new
                    // object even when syncServicePlaylist returned early. The reset start index
                    // matches every other place that hands the service a playlist.
                    if (serviceIsUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgress();
                    // Blink the current time if this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays; the
                // PLAYLIST_EXPANDED branch then delivers it.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsUsingOldPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plManager = Audio291143_PlaylistManager.getCurrentPlaylist();
                if (plManager != null) {
                    playlist = plManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceIsUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR actions reach here; PLAYLIST_SAVED needs no action. The STATUS extra
                // must name a PlaylistStatus constant, as valueOf throws otherwise. Only
                // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                String status = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The activity receives all messages from the playback service and uses them to update
     * its state variables and UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast while the service plays another playlist or is not
            // connected, so another screen's playback does not disturb these controls.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name. Any other value,
                    // including null, is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch(playbackState) {
                        // Preparing shows the new title, switches to pause, stops any blinking and
                        // zeroes the seek bar and time. The later Playing broadcast then resyncs
                        // through updateProgress.
                        case Preparing:
                            // Set the track title
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Set the play button state
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time
                            stopBlinking();

                            // Reset the seekbar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar, shows play, stops blinking, and blanks any
                        // title other than the no-track text.
                        case Stopped:
                            // Reset the seekbar
                            resetSeekBar();

                            // Set the play button state
                            updatePlayPauseButtons(false);

                            // Stop blinking the current time
                            stopBlinking();

                            // Clear the track title unless it shows the no track text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Sync progress
                            updateProgress();
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time
                            stopBlinking();
                            break;
                        case Paused:
                            // Set the play button state
                            updatePlayPauseButtons(false);

                            // Start blinking the current time
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. A non-empty text that
                    // arrives while the service is stopped is blanked, unless the title currently
                    // shows the no-track text. Example: stopped with the title "" and text "Song"
                    // gives ""; stopped with the title showing no-track gives "Song".
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read in doInBackground on the worker thread and in onPostExecute on the main thread.
         */
        Audio291143 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist and brings each item's cache entry in line with the disk and the
            // player. Stale downloaded flags are cleared, queued items are downloaded when
            // auto-download is on, and items no longer playing are marked stopped. The current
            // track gets STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether to
            // redraw.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean deepPurgeContent = CachePreferences.isCacheEnabled();
                boolean autoCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), so no item matches it as the current episode.
                    AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    // The cancel check runs before each item, so cancelling from onStop ends the
                    // walk early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentEpisode = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded cache entry stays downloaded only when the cache is on
                                // and its file still exists on disk. In every other case the
                                // downloaded flag is cleared.
                                if (cacheItem.downloaded && !(deepPurgeContent && activity.isCachedFileOk(url))) {
                                    // Clear the downloaded flag since the file is not there anymore
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded, not autoplayed, when auto-download
                                // is on; live streams and items that cannot be cached are skipped.
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !currentEpisode)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is written on every run, and changed is
                            // set even when the status is unchanged. A stopped service leaves it
                            // as set in the step above.
                            if (playing && currentEpisode) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only check whether the cached files are still there
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(deepPurgeContent && activity.isCachedFileOk(url))) {
                                activity.cacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // Without a playlist or a connected cache service nothing is checked and no redraw
                // is requested.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw; the list is also skipped
            // when the activity has no RecyclerView.
            if (!isCancelled() && update && activity.recyclerView != null) {
                // Reload list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
