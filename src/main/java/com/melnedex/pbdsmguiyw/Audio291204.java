/*
 * Audio player screen that lists a playlist in a RecyclerView, drives a bound AudioService with
 * start-service intents, and works with AudioCacheService, a playlist manager service and
 * SetRingtoneService. onStart binds the player and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so audioService stays null until playerConnection delivers it. In
 * onCreate the list is either built from resource arrays, or, when expandable, loaded or expanded
 * by Audio291204_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and replace the
 * local list. Shuffle and repeat modes live in shared preferences and are applied to both the
 * local and the service playlist. Setting a system sound goes through write-settings and
 * storage-permission round trips, with the request parked in pendingRequestCode and
 * pendingItemType until the answer arrives.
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
 * The activity is its own click listener for the transport buttons and its own track click and
 * context-menu listener for the PlaylistAdapter it creates in refreshAdapter.
 */
public class Audio291204 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Id given to every playlist this screen builds, both the resource-built list in onCreate and
     * the empty list handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio291204/playlist_773949_703316_291204";

    /**
     * File name the playlist manager is told to load from, save to, and save to after expanding.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio291204_playlist.json";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key renamed in one
     * place must be renamed in the other, and the scroll offset uses the literal
     * "TrackInfoScrollY" in both places instead of a constant.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; removeDialog
     * with the same id discards the cached dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Permission request codes 1 to 3 each select a sound type, both in setSystemSoundOrAsk and in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult can tell it from the permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids; onContextItemSelected switches on the group and reads the playlist
     * position from the item id. Groups 11 to 13 and 16 to 19 appear there only as literals.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_PLAY_NEXT = 14;
    private static final int GROUP_ID_PLAY_LATER = 15;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static boolean sDefaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled by playerConnection on connect and set back to null only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means "not
     * registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; the prefetch task and the cache context actions check it for null
     * and fall back to start-service intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private PrefetchTask prefetchTask;
    /**
     * Root of the track info dialog content, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored by a posted scrollTo after its text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; it is saved as a parcelable so a recreated screen
     * reopens the progress dialog and restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup in flight; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri in isNewErrorHtml and saved and restored under LAST_BAD_7_HTML.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays call for expansion by the playlist manager; it decides whether
     * onRestart reloads and whether onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, onServiceConnected and refreshAdapter start track 0 and then clear it.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when that item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it follows playlistIsExpandable and survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown by the adapter; it can be replaced by the service's instance on connect
     * or by the manager's list after a load or expand.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from ResourceHelper.getAppNameResId; it is then passed to
     * ResourceHelper.getAppName to name the app in share text.
     */
    int accentColor = -1;
    /**
     * Both fields hold -1 when nothing is pending; setSystemSoundOrAsk and setSettingsOrAsk fill
     * them, and every permission or dialog outcome resets them.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track, which setSystemSound receives as its index
     * argument.
     */
    private int pendingItemType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast so that a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Both tints are overwritten by applyToolbarColors, which onCreate calls, before any icon is
     * tinted.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is set by the connection and serviceBinding by a bind call; together they stop
     * onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries appear and whether the matching actions run.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity, so posted runnables run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Receives the AudioService binding and reconciles the service's playlist with the local one.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs each time the bind succeeds, including after the rebinding that playTrack can
        // start.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder whose serviceRef points at the running service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused resumes the blinking time text that a Paused
            // broadcast would otherwise start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service gets the local list without autoplay; a service holding the same
            // playlist lends its instance so the list shows the service's current index and state;
            // a service on a different playlist is left as it is.
            if (Audio291204.this.playlist != null && Audio291204.this.audioService != null) {
                Playlist playlist = Audio291204.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio291204.this.audioService.setPlaylist(Audio291204.this.playlist);
                    Audio291204.this.audioService.startIndex = 0;
                    Audio291204.this.audioService.setAutoPlay(false);
                } else if (Audio291204.this.playlist.isSamePlaylist(playlist)) {
                    Audio291204.this.playlist = playlist;
                    Audio291204.this.audioService.startIndex = 0;
                    Audio291204.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio291204.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending refresh starts the first track once the service is available.
                if (Audio291204.this.needsRefresh) {
                    Audio291204.this.playTrack(0);
                    Audio291204.this.needsRefresh = false;
                }
            }
            // Icons follow the stored modes, not the service's own.
            Audio291204.this.updateShuffleIcon(Audio291204.this.loadShuffleMode());
            Audio291204.this.updateRepeatIcon(Audio291204.this.loadRepeatMode());
        }

        // Only the flag changes; audioService keeps the reference it had.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connects to the cache service; its effects reach the list through cacheService, which
        // the prefetch task and the context actions read.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Passes the cache file name to the cache service as soon as it is connected.
            cacheService.requestPlay("Audio291204_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The session is dropped together with the bound flag.
            cacheSession = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips blinkOn, so visibility alternates; while the time text has not been
        // found yet the tick does nothing.
        @Override
        public final void run() {
            if (Audio291204.this.currentTimeText != null) {
                if (Audio291204.this.blinkOn) {
                    Audio291204.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio291204.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio291204.this.blinkOn = blinkOn ? false : true;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and moves the seek bar and time text to
     * match.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 and is passed to the bar unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service reports playing, so a
                    // pause or stop ends the loop until updateSeekBar posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the transport and mode buttons; playback commands go to the service as start-service
     * intents with its own action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local list to the service first and starts at the
                    // playlist's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio291204.this, audioService.getClass());
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with the play request, the same value onStart binds
                    // with.
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    Audio291204.this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent only while the service is connected; otherwise the
                    // tap does nothing.
                    Audio291204.this.startService(new Intent(audioService.getPauseAction(), null, Audio291204.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Audio291204.this.startService(new Intent(audioService.getStopAction(), null, Audio291204.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist;
                // otherwise only the local selection moves and the list is redrawn, and with no
                // list a toast explains the failure.
                if (Audio291204.this.isPlaylistPlaying()) {
                    Audio291204.this.startService(new Intent(audioService.getPreviousAction(), null, Audio291204.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = Audio291204.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio291204.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (Audio291204.this.isPlaylistPlaying()) {
                    Audio291204.this.startService(new Intent(audioService.getNextAction(), null, Audio291204.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = Audio291204.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio291204.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (Audio291204.this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Audio291204.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio291204.this.getString(R.string.audio_shuffle_is_on));
                } else {
                    Audio291204.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio291204.this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = Audio291204.this.loadRepeatMode();
                switch (mode) {
                    case OFF:
                        Audio291204.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio291204.this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        Audio291204.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio291204.this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        Audio291204.this.setRepeatMode(Playlist.RepeatMode.OFF, Audio291204.this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu; each entry carries the position as its item id, which
     * onContextItemSelected uses as the playlist index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the playlist has an item at the
                // position; otherwise the header falls back to a generic title.
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setSystemSound.
            if (allowRingtone && hasTelephony()) {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291204_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Picks up the return from the write-settings screen and resumes the parked sound request when
     * writing is now allowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resuming requires both parked values; setSystemSoundOrAsk parks them again and
                // clears them when done.
                if (pendingRequestCode != -1 && pendingItemType != -1) {
                    setSystemSoundOrAsk(pendingRequestCode, pendingItemType);
                }
            } else {
                // A refusal drops the parked request.
                pendingRequestCode = -1;
                pendingItemType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches context actions on the group id and reads the playlist index from the item id;
     * handled is any non-null object when the action is consumed, and null passes the item to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no position and goes straight to super.
        if (itemId != -1) {
            Object handled;
            int groupId = menuItem.getGroupId();
            Intent intent;
            switch (groupId) {
                case GROUP_ID_RINGTONE:
                    // Sound actions ask for write-settings access first when it is missing;
                    // otherwise they go on to the storage permission check.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setSystemSoundOrAsk(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        } else {
                            setSettingsOrAsk(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    handled = 1;
                    break;
                case GROUP_ID_NOTIFICATION_SOUND:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            setSystemSoundOrAsk(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
                        } else {
                            setSettingsOrAsk(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    handled = 1;
                    break;
                case GROUP_ID_ALARM_SOUND:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            setSystemSoundOrAsk(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
                        } else {
                            setSettingsOrAsk(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
                        }
                    }
                    handled = 1;
                    break;
                // Share sends a plain-text intent built from the item; an empty text falls back to
                // "listening to" with the app name.
                case GROUP_ID_SHARE:
                    if (allowShare) {
                        AudioItem item;
                        String nowPlayingText;
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                nowPlayingText = getNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    handled = 1;
                    break;
                // Track info parks the item and opens the progress dialog, whose onPrepareDialog
                // starts the actual lookup.
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    handled = 1;
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with autoplay on and off
                // respectively; without a bound cache service the request goes as a DOWNLOAD
                // intent instead.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = 1;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = 1;
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = 1;
                    break;
                // Play-next and play-later both start the chosen track at once.
                case GROUP_ID_PLAY_NEXT:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = 1;
                    break;
                case GROUP_ID_PLAY_LATER:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = 1;
                    break;
                // Pause and stop act only when the item is the current one in the service's list,
                // so they cannot interrupt a different track.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = 1;
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = 1;
                    break;
                // Resetting progress seeks the current track back to 0 when the service is playing
                // it, and clears the stored cache progress for the item; the list is redrawn only
                // when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = 1;
                    break;
                // Delete removes the cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = 1;
                    break;
                default:
                    handled = null;
                    break;
            }
            // Unmatched groups fall through to super.
            result = handled != null || super.onContextItemSelected(menuItem);
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Wires the controls, restores saved state, then picks the playlist source; the list shows
     * only once a playlist exists, either built here or delivered later by the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291204_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id given in its layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // The stub is hidden when inflation returns nothing.
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons already found are kept, and updatePlayPauseButtons finds them the same way
        // later.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
        // -1 marks an id not yet looked up.
        if (accentColor == -1) {
            accentColor = ResourceHelper.getAppNameResId(this);
        }
        // Restoring a pending lookup forces showTrackInfo so that no playlist load with a maximum
        // age runs while the dialog comes back.
        if (savedInstanceState != null) {
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A saved title is shown before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // A refresh never carries over from a previous instance.
        needsRefresh = false;
        // While the manager is busy, this screen waits for its broadcast rather than starting
        // another request, and shows the refresh animation only during expansion.
        if (Audio291204_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio291204_track_types, R.array.Audio291204_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio291204_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An idle manager with an expandable playlist gets a load request; the maximum age is
            // 86400000 ms, one day, on a fresh start and 0 while the info dialog is being
            // restored.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio291204_track_types, R.array.Audio291204_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that does not need expansion is built right away from the four
                // resource arrays, with the stored modes, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio291204_track_files, R.array.Audio291204_track_titles, R.array.Audio291204_track_descriptions, R.array.Audio291204_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        // The volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads are attached to the content ad layout.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two dialogs once per id; later showDialog calls reuse them until removeDialog is
     * called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated content is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both closing paths clear the flag so that state saved afterwards no
                        // longer reopens the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup and removes the dialog so the next lookup
                        // gets a fresh one; with no task running the cancel leaves the fields
                        // alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and an animation requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the lookup, the blinker and the service reference so that no later callback works on
     * this instance's state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
    }

    /**
     * Handles toolbar items; handled is non-null when consumed, and null leaves the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        int itemId = menuItem.getItemId();
        Object handled;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = 1;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = 1;
                break;
            // The repeat items act only when a playlist exists; otherwise super gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                } else {
                    handled = null;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                } else {
                    handled = null;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                } else {
                    handled = null;
                }
                break;
            case R.id.share:
                // Share text comes from the service when it has a prepared track: "listening to"
                // plus the title, followed by a space and the uri for a remote item. Without that
                // it comes from the playlist's current item, and an empty result falls back to the
                // app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                String message;
                if (shareText.length() == 0) {
                    message = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                } else {
                    message = shareText;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                Audio291204.this.startActivity(intent);

                handled = 1;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items apply the mode and then still pass the item to super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = null;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = null;
                break;
            case R.id.stop:
                // Stop works only while the service is connected.
                if (audioService != null) {
                    Audio291204.this.startService(new Intent(audioService.getStopAction(), null, Audio291204.this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = null;
                break;
        }
        if (handled != null) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Starts the lookup when the progress dialog opens, and fills the info dialog from the
     * trackInfo fields when it opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View findViewById;
        if (id != TRACK_INFO_DIALOG_ID) {
            if (id == GETTING_TRACK_INFO_DIALOG_ID) {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // A live stream gets a metadata request only when its uri differs from
                    // lastErrorHtml; otherwise the info dialog opens at once with empty metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewErrorHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            MetadataTask streamInfoTask = new MetadataTask(new Audio291204MetadataListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        // A file track is read either from the app's assets or from its uri; both
                        // tasks report to the same listener.
                        pendingTrackItem = audioItem;
                        TrackInfoListener trackInfoListener = new Audio291204TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the uri, for
                                // example folder "music" and uri "a.mp3" give "music/a.mp3"; with
                                // no folder the uri is used alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                                assetInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException throwable) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a runnable is posted to finish the dialog outside this prepare
                                // call.
                                throwable.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio291204TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoListener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed, and the failure toasted, from a posted runnable rather than inside
                    // its own prepare call.
                    handler.post(new Audio291204ErrorToast(this));
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            // Each section of the info dialog is hidden when its text is empty; a missing title
            // shows a placeholder instead.
            findViewById = trackInfoView.findViewById(R.id.title_text);
            if (findViewById != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    ((TextView) findViewById).setText(getString(R.string.track_has_no_title));
                } else {
                    ((TextView) findViewById).setText(trackInfoTitle);
                }
            }
            View findViewById2 = trackInfoView.findViewById(R.id.artist_heading);
            findViewById = trackInfoView.findViewById(R.id.artist_line);
            View findViewById3 = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
            } else {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById3 != null) {
                    ((TextView) findViewById3).setText(trackInfoArtist);
                    findViewById3.setVisibility(View.VISIBLE);
                }
            }
            findViewById2 = trackInfoView.findViewById(R.id.album_heading);
            findViewById = trackInfoView.findViewById(R.id.album_line);
            findViewById3 = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
            } else {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById3 != null) {
                    ((TextView) findViewById3).setText(trackInfoAlbum);
                    findViewById3.setVisibility(View.VISIBLE);
                }
            }
            findViewById2 = trackInfoView.findViewById(R.id.year_heading);
            findViewById = trackInfoView.findViewById(R.id.year_line);
            findViewById3 = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
            } else {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById3 != null) {
                    ((TextView) findViewById3).setText(trackInfoYear);
                    findViewById3.setVisibility(View.VISIBLE);
                }
            }
            findViewById2 = trackInfoView.findViewById(R.id.shoutcast_heading);
            findViewById = trackInfoView.findViewById(R.id.shoutcast_line);
            findViewById3 = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
            } else {
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById3 != null) {
                    ((TextView) findViewById3).setText(trackInfoShoutcast);
                    findViewById3.setVisibility(View.VISIBLE);
                }
            }
            // The description section also restores the saved scroll offset, posted so that it
            // runs after the new text has been laid out.
            findViewById = trackInfoView.findViewById(R.id.description_heading);
            findViewById2 = trackInfoView.findViewById(R.id.description_line);
            findViewById3 = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (findViewById3 != null) {
                    ((TextView) findViewById3).setText(trackInfoDescription);
                    findViewById3.setVisibility(View.VISIBLE);

                    findViewById3 = trackInfoView.findViewById(R.id.scrollview);
                    if (findViewById3 != null) {
                        final ScrollView scrollView = (ScrollView) findViewById3;
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    // Unknown repeat modes check the OFF entry.
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a parked sound request once storage permission is granted; an empty result array,
     * as after an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping
                // setSystemSoundOrAsk uses.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after any result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingItemType = -1;
    }

    /**
     * Returning to an expandable playlist reloads it according to the manager's stored status:
     * EXPANDED expands again, and SAVED loads from file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291204_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, lookup and title state that onCreate restores; the scroll offset is saved
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present, so a null read in onCreate means no lookup
        // was running.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player once, registers the three receivers, then refreshes the seek bar from
     * whatever service state exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0; serviceBinding prevents a second bind
        // before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has nulled it, so the calls
        // pair up.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * prefetch, unbinds and unregisters, then drops the cached views so they are found again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio291204_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Clearing trackTitleText makes the next updateSeekBar take the title from the service
        // again.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 keeps the previous toolbar color; the foreground color always goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Computes the active and inactive tints and applies them to the controls; -1 means take the
     * active tint from the toolbar theme's text color.
     */
    private void applyToolbarColors(int i) {
        if (i == -1) {
            i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (i != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            activeTint = i;
        }
        // Inactive starts equal to active and becomes the theme's secondary text color derived
        // from it when the theme resolves.
        inactiveTint = activeTint;
        i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (i != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i), activeTint);
        }
        // Transport buttons, title and time texts get the active tint; the shuffle and repeat
        // indicators start with the inactive one, and the update*Icon methods then retint them by
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291204_PlaylistManager.class);
        // The manager gets a list carrying only id, source, modes and class name through its
        // static holder. The tracks come from the resource arrays whose ids travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio291204_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291204_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291204_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291204_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291204_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The manager is asked to save after expanding, and the refresh animation runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses, then
     * the uri for a remote item; a missing title falls back to the uri. For title "Song", artist
     * "Band" and album "Live" the inner text is "Song (Band, Live)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the non-empty parts are joined with ", ", so the parentheses never hold a
                // leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // An item with neither title nor uri gives an empty inner text.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the caller's maximum age in
     * milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.action.LOAD", null, this, Audio291204_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Moves the selection even when the service is not connected. Playback starts only when the
     * adapter has an item at index and the service is connected.
     */
    private void playTrack(int index) {
        // The selection moves even when the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The track must exist in the adapter, not only in the playlist.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio291204.this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
            Audio291204.this.startService(intent);
            // Clearing the cached title view makes updateSeekBar set the title from the service.
            trackTitleText = null;
            // Without a binding, the play intent is also used to bind, and onServiceConnected then
            // updates the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                Audio291204.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Before API 23 there is no write-settings permission, so the answer is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Needs the bound cache service to map the uri to its cached file path.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Hands the current list to the manager through its static holder before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.action.SAVE", null, this, Audio291204_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio291204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only for a non-null uri that differs from lastErrorHtml.
     */
    private boolean isNewErrorHtml(String uri) {
        return (uri == null || uri.equals(lastErrorHtml)) ? false : true;
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Shows the current playlist, creating the adapter the first time, then restores the saved
     * scroll position.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291204));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The saved position is the first fully visible row stored by saveListPosition,
            // defaulting to 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist, and is cleared either way.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; a stored name that matches no constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks run only when the preferences cannot be opened.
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
     * Same scheme as loadRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the scroll position and, when there is a playlist, its state and current index to the
     * activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row returns -1, which is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the time view on first use and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the icon, stores it, and
     * shows the message when one is given; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Parks the request, then asks the user to grant write-settings access.
     */
    private void setSettingsOrAsk(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemType = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // The positive button opens the system write-settings screen for this
                // package, and the answer arrives in onActivityResult under
                // REQUEST_WRITE_SETTINGS. Any other button or a cancel clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        break;
                }
                pendingRequestCode = -1;
                pendingItemType = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemType = -1;
            }
        });
    }

    /**
     * Applies a shuffle mode to the local and service lists, redraws, stores it and toasts;
     * switching to SEQUENTIAL changes the mode field but does not reorder either list.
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
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when it is not already in the order of the local
            // list. A list in the same order is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The icon and the stored mode change even when neither list exists.
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSystemSound(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for a ringtone. Each failure shows its own toast, and only success
        // starts SetRingtoneService with the item, folder and type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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

    /**
     * Parks the request, then sets the sound directly when storage permission is held; otherwise
     * it asks, showing the rationale dialog first when the platform wants one.
     */
    private void setSystemSoundOrAsk(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale dialog's positive button asks with the stored
                                // request code. The negative button and cancelling drop the
                                // request.
                                ActivityCompat.requestPermissions(Audio291204.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingItemType = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemType = -1;
                    }
                });
            } else {
                // The request code returns in onRequestPermissionsResult, which reads the parked
                // index.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; the parked
            // values are cleared after the call.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemType = -1;
        }
    }

    /**
     * Finds the total-time view on first use and caches it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * statusText keeps the last title so it can be saved and compared with the no_track string in
     * the receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty or null messages are ignored.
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

    // Fills the track info fields from the item and optional stream metadata and shows the info dialog.
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // The lookup state is cleared at once, before the posted work runs.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (Audio291204.this.handler != null) {
            // The dialog changes are posted to the handler rather than done inside the caller.
            Audio291204.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Without metadata the title is the item title alone and the stream section is
                    // blanked so it hides.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes below the item title after a blank
                        // line, for example "Station", newline, newline, "Song".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // status 0 means offline and anything else online. Five lines
                        // follow: status, current with unique listeners, peak, maximum, and
                        // bitrate.
                        String status = streamMetadata.status != 0 ? Audio291204.this.getString(R.string.metadata_status_online) : Audio291204.this.getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineSeparator + Audio291204.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + lineSeparator + Audio291204.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + lineSeparator + Audio291204.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + lineSeparator + Audio291204.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio291204.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio291204.this.isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With the menu item present it expands the action view now; otherwise progressWhenReady
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Collapses the item if present and always drops a deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Adopts the new playlist in the service, keeping the playing track selected when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; a service with no list simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist returns here and keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only while it points at the item the service
                    // is playing in the new list. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by its uri, and -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but the new list has another item there,
                    // so the playing item is looked up and found at index 5, which becomes the new
                    // list's current index.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes over the service's playback state before replacing the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                // The later SRC_IN filter replaces the colorPrimary filter set just before it.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes the seek bar, time texts and play and pause buttons from the service, and installs
     * the drag listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled and left alone when the service is missing or holds another
            // playlist.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The bar's range is the service's duration, in the same units as the positions
                // passed to seekTo.
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no title view is cached, which
                // playTrack and onStop arrange.
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of -1 shows 0:00 as the total time.
                seekPosition = audioService.getDuration();
                if (seekPosition != -1) {
                    setTotalTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second progressUpdater loop only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek, and only when the service holds this playlist; the time
                // text follows the thumb either way.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Shows pause instead of play only while playing and while the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Pause shows only when playing and the service holds this list. Play and pause are never
        // visible together.
        if (playing && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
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
     * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE changes only the tint and
     * keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that aligns the cache service's per-item state with what is on disk and what
     * the player is doing, then redraws the list when anything changed.
     */
    final class PrefetchTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio291204 activity;

        /**
         * Returns Boolean true when any cache item was changed; without a playlist or cache
         * service it changes nothing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isAutoDeleteEnabled = CachePreferences.isCacheEnabled();
                boolean isPrefetchEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, each item is compared with the empty
                    // item rather than with the service's current one.
                    AudioItem currentItem = isSameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded mark is cleared unless isAutoDeleteEnabled holds
                                // and the cached file exists.
                                if (cacheItem.downloaded && !(isAutoDeleteEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when auto download is on; a playing
                                // or streaming mark on any item that is not the service's current
                                // one becomes STOPPED.
                                if (isPrefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameAs || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isSameAs && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded marks are checked.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded && !(isAutoDeleteEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Mirrors player broadcasts onto the controls; every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio291204.this.isPlaylistPlaying()) {
                String text;
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; otherwise it is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(text);
                    // Preparing and Playing stop the blink and show the time text, Stopped also
                    // resets the bar and clears the title, and Paused starts the blink.
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            Audio291204.this.updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio291204.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            Audio291204.this.updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // Stopped blanks the title unless it already shows the no_track
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio291204.this.updateSeekBar();
                            Audio291204.this.updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio291204.this.updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every recognized state change redraws the list so row states follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar, which onStop nulls and updateSeekBar
                    // finds again.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track; a text that arrives while the service is
                    // stopped and the title is not no_track blanks the title.
                    text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action) && "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies manager results: a loaded or expanded list replaces the local one, a missing
         * file triggers expansion, and an expansion error stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided before the list is replaced: it is false when the service
            // is missing or holds a playlist other than the current local one.
            boolean updateService = true;
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // The manager's list takes over with the stored modes, is synced with the service,
                // shown, and saved again.
                loadedPlaylist = Audio291204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    // The service gets the new list only when it was on this playlist before;
                    // example: a service playing another screen's list keeps it.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The blink resumes when the service is paused on this list.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, without saving or restarting the blink, and the refresh
                // animation stops even when no list came back.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio291204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melnedex.pbdsmguiyw.Audio291204.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, since valueOf throws otherwise;
                // only ERROR_EXPANDING stops the animation.
                String status = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

}
