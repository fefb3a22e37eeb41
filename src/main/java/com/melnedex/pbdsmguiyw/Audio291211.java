/*
 * Drives a screen that lists an audio playlist in a RecyclerView under a player bar with play,
 * pause, previous, next, shuffle and repeat controls and a seek bar. From a row's context menu a
 * track can be played, shared, set as a ringtone, notification or alarm sound, downloaded to the
 * cache, or shown with its track info. Playback runs in a bound AudioService: onStart binds it and
 * registers three broadcast receivers, onStop undoes both, and the service's broadcasts drive the
 * title, time labels, seek bar and buttons. A fixed playlist is built from resource arrays in
 * onCreate, while an expandable one is loaded, saved and expanded through intents to
 * Audio291211_PlaylistManager, whose broadcasts return the result. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the local and the service's playlist; track info
 * is fetched by background tasks started from dialog preparation.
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
 * The activity is its own click listener for the player buttons, and the track click and context
 * menu listener for the PlaylistAdapter that refreshList creates. Most of its state is plain
 * fields shared between lifecycle callbacks, the service connection, the broadcast receivers and
 * the static callback classes at the end, which reach back into the fields directly.
 */
public class Audio291211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    //-------------------------------------------------------------------------
    // Private members
    //-------------------------------------------------------------------------

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries its group to tell the action and its item id to carry the
     * track position. onCreateTrackContextMenu adds items from the track info, ringtone,
     * notification, alarm and share groups; onContextItemSelected also handles the play, pause,
     * stop, start-over and download groups, and sends unknown groups to the superclass.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_START = 11;
    private static final int GROUP_DOWNLOAD_ENQUEUE = 12;
    private static final int GROUP_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY_NEXT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START_OVER = 18;
    private static final int GROUP_DOWNLOAD_DELETE = 19;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. TRACK_INFO_DIALOG shows
     * the gathered track fields, and GETTING_TRACK_INFO_DIALOG is the indeterminate progress
     * dialog whose preparation in onPrepareDialog starts the lookup task.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Class members
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean initialLoad = true;

    // Outlets
    protected RecyclerView trackList;
    /**
     * saveListPosition reads the first fully visible row from this manager, and refreshList
     * scrolls it back to the stored row after a playlist arrives.
     */
    protected LinearLayoutManager layoutManager;

    // Views and dialog controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Holds the display rotation read at the end of onCreate; it stays -1 when no default display
     * is returned.
     */
    private int lastRotation = -1;

    // Data
    private Playlist playlist;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType, which
     * holds the track position passed by onContextItemSelected, carry a request across the
     * write-settings screen and the storage permission prompt. Both go back to -1 when the request
     * completes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, shown again in
     * onCreate, and compared with the no_track string to decide whether a stop or a now-playing
     * change blanks the title.
     */
    private String statusText;

    // Other objects
    private Toast toast = null;
    /**
     * Both colors start equal; applyThemeColors replaces them from the toolbar theme or the
     * palette's vibrant color. Play, pause, previous, next and the time labels use the active
     * color, while the shuffle and repeat icons use the inactive one when their mode is off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Set from the palette color in onToolbarSwatchReady and used as the player bar's background.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still pending.
     * Both flags clear in onStop after unbinding, so the next onStart binds again; playTrack can
     * also rebind when the connection was lost.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private CacheSession cacheWatcher;
    /**
     * Filled only by cacheConnection. While it is null, the download and delete actions fall back
     * to starting AudioCacheService with an intent, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The running cache sync, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate the matching context menu items and are checked again when an item is
     * chosen, so clearing one removes both the entry and its action. shareMenuVisible decides
     * whether the toolbar share action stays in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blinker applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;

    // State information
    private final Handler handler = new Handler();

    /**
     * On connect, if the service already holds the same playlist with items, the activity adopts
     * the service's instance so the adapter shows its current index and state; if the service has
     * no playlist or an empty one, the local list is handed over. In both cases startIndex is
     * reset to 0 and auto-play turned off, and the shuffle and repeat icons are redrawn from the
     * stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused stops the blinker, the same as the Paused branch of
            // AudioServiceReceiver does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so the local playlist is pushed
                // to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // needsRefresh is cleared right after playTrack(0), so a later reconnect does not
                // restart the first track.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // Icons are redrawn after every connect because the modes read from preferences may
            // have been changed while the service was unbound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service when bound and calls requestPlay with this screen's cache file
     * name; a disconnect also drops cacheWatcher.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio291211_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate
            // VISIBLE and INVISIBLE. Nothing happens until setCurrentTime has looked up the time
            // label.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label, then reposts itself every
     * 1000 ms while the service reports playing; a 3-minute track thus gets about 180 updates. The
     * chain ends when playback stops or when onStop sets seekBar to null, and updateSeekBar starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    // A position of -1 shows 0:00 in the label rather than a formatted time.
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Dynamic content
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * needRefreshAction keeps the refresh item in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * Holds what ResourceHelper.getAppNameResId returns and is handed back to
     * ResourceHelper.getAppName when a share text needs the app name.
     */
    int accentColor = -1;

    // Track info
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, if any; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by each callback that shows the result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by AudioTrackCallback.onError for result codes -3 and -1 and compared in
     * isDifferentFromLastBad; volatile makes a write from any thread visible to the next read. It
     * survives recreation through the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be shown; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are the info dialog's content. TrackInfoCallback, ResetTrackRunnable or
     * showTrackInfo fill them before showDialog, and onPrepareDialog reads them, hiding any row
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    //-------------------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the player bar, wires the buttons and the list, restores the track info and
        // status state, then either builds a fixed playlist at once or asks the playlist manager
        // for an expandable one.
        super.onCreate(savedInstanceState);

        // Visual setup
        setToolbarTitle(R.string.Audio291211_activity_title);

        // Set up the player
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has no stub, the player bar views are looked up directly by the code
        // below, and each lookup tolerates a missing view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id its own root declares instead
            // of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up a listener for the play button
        if (playButton == null) {
            // playButton and pauseButton are cached because updatePlayPauseButtons toggles their
            // visibility on every state change.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up a listener for the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The previous, next, shuffle and repeat buttons are not kept; onClick tells them apart by
        // view id.
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Set up list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its adapter's contents, so item changes don't trigger
        // a full relayout.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the id as not yet looked up.
        if (accentColor == -1) {
            accentColor = ResourceHelper.getAppNameResId(this);
        }

        // Retrieve saved state
        boolean loadTracksImmediately = false;
        // A pending lookup or an open info dialog sets loadTracksImmediately, which later lowers
        // the playlist max age from 86400000 ms to 0 so the manager is asked for its list without
        // the age allowance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                loadTracksImmediately = true;
            } else if (showingTrackInfo) {
                loadTracksImmediately = true;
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
                // The saved status text is shown at once instead of waiting for the service's next
                // broadcast.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load track list
        needsRefresh = false;
        // Unless the manager is loading or expanding, an expandable list loads asynchronously
        // and arrives through PlaylistManagerReceiver. A fixed list is built from the resource
        // arrays right here, so it shows at once.
        if (Audio291211_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291211_track_types, R.array.Audio291211_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the value reaches the manager as MAX_AGE_MILLISECS.
                long maxAge = 86400000L;
                if (showingTrackInfo || loadTracksImmediately) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // The fixed playlist uses the same id as expandPlaylist and takes its shuffle and
                // repeat modes from the preferences; refreshList then creates or updates the
                // adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio291211/playlist_773949_703316_291211";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio291211_track_files, R.array.Audio291211_track_titles, R.array.Audio291211_track_descriptions, R.array.Audio291211_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the saved flags
            // are kept while the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291211_track_types, R.array.Audio291211_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion resumes the refresh animation. With no menu yet this only sets
            // startProgressWhenReady, which onCreateOptionsMenu acts on.
            if (Audio291211_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // We need this when the volume control buttons are pressed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants; the value is only stored.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the toolbar colors to the player controls
        applyThemeColors(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the track info, refresh and status state under the keys onCreate reads back. The
        // scroll offset is taken from the info dialog's ScrollView, and written, only while the
        // dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only while a lookup is running; onCreate treats its presence
        // as a reason to load the playlist with max age 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        // On return from the background an expandable playlist follows the manager's stored
        // status: EXPANDED starts a new expansion, SAVED reloads with a 24-hour max age, and any
        // other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds the service and registers three receivers, each only when not already done; onStop
        // undoes each step, so each registration lasts one visible period.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The action strings added here must match the ones AudioServiceReceiver compares; an
        // action missing from the filter never reaches the receiver.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            f.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            f.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            f.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, f);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, f);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, f);
            }
        }
        // updateSeekBar looks the seek bar up again, since onStop set it to null.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        // Stores the list's first visible row and the playlist state every time the activity
        // leaves the foreground; configRetained resets here.
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity goes to the background,
        // unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio291211_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync loop checks isCancelled between tracks, and onPostExecute skips the adapter
        // refresh once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only while bound; serviceBindRequested clears with it so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        // Dropping the cached title and seek bar makes setTrackTitle and updateSeekBar look them
        // up again after the next onStart, and ends the progressUpdater chain at its next run.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup, drops the pending item and the service reference, and stops
        // the blinker.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int vibrantColor) {
        // -1 means the palette gave no color: the bar keeps its background and applyThemeColors
        // uses the toolbar theme's text color for the icons.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now granted and a request is pending, the flow continues to the storage
        // permission step with the same code and track; otherwise both pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the values requestStoragePermission passes for ringtone,
        // notification and alarm. A grant sets that sound for the stored track position; a denial
        // or an empty result does nothing. Both pending values reset to -1 afterwards, also for
        // codes the superclass handles.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    //-------------------------------------------------------------------------
    // Other methods
    //-------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // A null view is ignored; ids without a case do nothing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the local playlist to the service and starts it at the local
                    // current index, or 0 without a playlist; before the service connects, the
                    // click does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        i.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", startIndex);
                        i.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                        startService(i);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this screen's playlist, previous and next go to the
                    // service. Otherwise only the local current index moves and the list redraws
                    // to show the new selection, without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast;
                    // any mode other than SEQUENTIAL turns shuffle off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // showing a toast for each step. For example, two taps from OFF leave
                    // ALL_TRACKS.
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
                    }
                    break;
            }
        }
    }

    // Interface: PlaylistAdapter.TrackClickListener
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Interface: PlaylistAdapter.TrackMenuListener
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Each item's id is the track position, which
        // onContextItemSelected reads back; track info is offered only when the playlist returns
        // an item there.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasTelephony counts a missing
            // TelephonyManager as present.
            boolean havePhone = hasTelephony();
            if (ringtoneEnabled && havePhone) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown; an unknown repeat mode checks Off.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();
                item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareMenuVisible the share item is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Keeping its reference lets the
        // refresh animation expand and collapse its action view, and a request made before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat choices count as handled only when a playlist exists. The shuffle choices
        // change the mode but leave handled false, so the superclass also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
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
            case R.id.refresh: {
                // The list position is saved first so refreshList can scroll back once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
                break;
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // With a prepared service track the text is listening_to with the now-playing text
                // (skipped when empty or equal to no_track), followed by the current item's URI
                // after a space when it is remote. Without one, the local current item is
                // described by describeItem. An empty result falls back to listening_to with the
                // app name.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
                handled = true;
                break;
        }
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    // Context-menu (pop-up) items
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. Items with id -1 and
        // unknown groups go to the superclass; known groups report handled even when their checks
        // skip the action.
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    // Choosing track info stores the item and shows the progress dialog. The
                    // lookup starts in onPrepareDialog, so the item must be stored before
                    // showDialog.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    // Ringtone, notification and alarm share one flow: with write-settings access,
                    // go straight to the storage permission step; otherwise ask for write-settings
                    // first. The code 1, 2 or 3 and the position travel through the pending
                    // fields.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        // Sharing one row describes that track; a missing playlist or item shows
                        // an error toast and no share intent starts.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String message = describeItem(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                // Both play groups start the chosen position at once through playTrack.
                case GROUP_PLAY_NOW:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY_NEXT:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause, stop and start over act on the service only when it holds this
                    // playlist and the chosen row is its current index.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = samePlaylist && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = samePlaylist && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case GROUP_START_OVER:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = samePlaylist && playlist.isCurrentIndex(position);
                        // For the current track, start over seeks the service to 0 and resets its
                        // cached progress; for any other row only the cached progress resets, and
                        // only when the cache service is bound. The list redraws when either
                        // happened.
                        boolean modified = false;
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String path = playlist.getUri(position);
                                cacheService.setItemProgress(path, 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            String path = playlist.getUri(position);
                            cacheService.setItemProgress(path, 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_START:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Downloads are offered only for cacheable items that are not live
                            // streams. With the cache service bound the call goes directly;
                            // otherwise a DOWNLOAD intent starts AudioCacheService with AUTOPLAY
                            // true here and false for enqueue, matching the third download
                            // argument.
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_ENQUEUE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_CANCEL:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_DELETE:
                    // Delete falls back to a DELETE intent when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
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

    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows
                // and onSaveInstanceState can read its scroll view; OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Cancelling stops a running lookup and removes the dialog, so the next showDialog
                // creates and prepares it afresh; with no task running, cancel only dismisses it.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio291211.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog and when managed dialogs are restored after recreation, so the
        // info dialog refills from the saved fields and the progress dialog restarts the lookup
        // for a restored pending item.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView labelView;
                View lineView;
                View headingView;
                // The title row always shows, falling back to track_has_no_title. The artist,
                // album, year, stream status and description rows each show their heading,
                // separator and text only when their string is non-empty, and hide all three
                // otherwise.
                labelView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (labelView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        labelView.setText(trackInfoTitle);
                    } else {
                        labelView.setText(getString(R.string.track_has_no_title));
                    }
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (labelView != null) {
                        labelView.setText(trackInfoArtist);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (labelView != null) {
                        labelView.setText(trackInfoAlbum);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (labelView != null) {
                        labelView.setText(trackInfoYear);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (labelView != null) {
                        labelView.setText(trackInfoShoutcast);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (labelView != null) {
                        labelView.setText(trackInfoDescription);
                        labelView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Only the description branch reapplies trackInfoScrollY; with no
                        // description the scroll view is left as it is.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams get stream metadata unless their URL matches lastBadHtml, in which case
            // the info dialog opens at once with empty metadata. Other items read their tags from
            // an asset file descriptor or from their URL.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                String itemUrl;
                if (item.type.isLiveStream()) {
                    itemUrl = item.uri;
                    if (isDifferentFromLastBad(itemUrl)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.ResultListener streamListener = new AudioTrackCallback(this, item);
                        MetadataTask streamTask = new MetadataTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Shared callback for asset and URL lookups. It clears the pending state,
                    // drops the progress dialog and opens the info dialog. The title and the
                    // description always come from the item, artist, album and year from the tags.
                    // A file without tags reads as one with empty tags.
                    TrackInfoListener callback = new TrackInfoCallback(this, item);
                    // Asset paths are joined to the playlist folder when one is set: folder
                    // "music" and uri "a.mp3" give "music/a.mp3". A failing openFd posts
                    // ResetTrackRunnable, which shows the info dialog without tags.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            itemUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + itemUrl;
                            } else {
                                path = itemUrl;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ResetTrackRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on a later handler pass
                // rather than during its own preparation.
                // A long toast then says that no track info could be had.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // Broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list leaves this bar untouched.
            if (isPlayingCurrentPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(s);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        case Stopped:
                            // Stopped resets the position to 0:00, shows play, starts the blinker
                            // with the label visible, and blanks the title unless it already shows
                            // no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            // Paused shows play and stops the blinker.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Preparing:
                            // Preparing shows the now-playing text, shows pause and resets the
                            // position to 0:00.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing rereads duration and position through updateSeekBar, which
                            // also restarts progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Every known state change redraws all rows.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignored
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The bar and label move to the broadcast position, 0 when the extra is
                        // missing.
                        int p = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped and the title
                    // is not no_track, the new text is replaced by an empty title, as the Stopped
                    // branch does.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, so statusText holds it too.
                    String error = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // Broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED take the manager's current playlist, put the stored repeat and
            // shuffle modes on it, sync it to the service and refresh the list and icons.
            // samePlaylist is computed first, against the old local list: when the service has no
            // playlist or holds the old one, the new list is set on it again.
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio291211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back through the manager, which also makes
                    // it the manager's current playlist.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignored
            } else if ("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio291211_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not an expanded playlist arrived.
                stopRefreshAnimation();
            } else if ("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws for a name it
                // does not know. Only ERROR_EXPANDING has an effect here.
                String error = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the player state
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // Runs off the UI thread over every track and returns whether any cache entry changed,
            // so onPostExecute redraws only then. With the audio service present it also marks the
            // current track PLAYING, STREAMING or PAUSED and moves other tracks still marked
            // PLAYING or STREAMING to STOPPED.
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no track of this list counts as current.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (cacheService.hasItem(url)) {
                                CacheItem cached = cacheService.getItem(url);
                                // The cached flag is dropped when caching is off or the
                                // file is gone, so the row stops showing the track as available.
                                if (cached.downloaded && !(storageReady && isCachedFileAvailable(url))) {
                                    cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // Queued items go back to the downloader when auto-download is
                                // on, except live streams and items that are not
                                // downloadable.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the track had a cache entry; a current
                            // track that is neither playing nor paused keeps its status.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded && !(storageReady && isCachedFileAvailable(url))) {
                                cacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing redraws after cancellation, when nothing changed, or when the list is gone.
            if (!isCancelled() && result && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    // Private methods
    //-------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved JSON list; maxAge goes through as
        // MAX_AGE_MILLISECS, and the outcome comes back to PlaylistManagerReceiver as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent i = new Intent("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.action.LOAD", null, this, Audio291211_PlaylistManager.class);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291211_playlist.json");
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the list to save is handed over through
        // setCurrentPlaylist before the service starts.
        Intent i = new Intent("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.action.SAVE", null, this, Audio291211_PlaylistManager.class);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291211_playlist.json");
        Audio291211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void expandPlaylist() {
        // Sets a playlist with this screen's id and modes as the manager's current one, then
        // passes the four resource array ids with SAVE_AFTER_EXPANDING so the manager fills and
        // saves it. PlaylistManagerReceiver takes the result on PLAYLIST_EXPANDED or stops the
        // animation on ERROR_EXPANDING.
        Intent i = new Intent("com.melnedex.pbdsmguiyw.Audio291211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291211_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio291211/playlist_773949_703316_291211";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Audio291211_PlaylistManager.setCurrentPlaylist(pe.build());
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291211_track_files);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291211_track_titles);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291211_track_descriptions);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291211_track_types);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291211_playlist.json");
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping the service's current
        // track. Callers assign playlist first, so the isEqualTo check below compares the
        // service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points at the item the
                    // service reports as current in the new list. Otherwise the track is searched
                    // for in the new list, first by item and then by URL, so it is still found
                    // after a reload. -1 means not found.
                    int newIndex = audioPlaylist.getCurrentIndex();
                    // For example, if the service was on index 3 and a reload moved that track to
                    // 5, index 3 fails areSame, indexOf finds 5 and the new list's current index
                    // becomes 5.
                    if (!newPlaylist.isValidIndex(newIndex) || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied onto the new list even when the lists are
                // equal, and the new list then replaces the service's one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(int position) {
        // Sets the local current index first; then, only when the adapter has an item there and
        // the service is bound, hands the playlist to the service and sends its play action with
        // the position. Before the service connects, a click moves only the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(i);
            // titleView is dropped so updateSeekBar fills the title from the service's now-playing
            // text.
            titleView = null;
            // If the binding was lost, the same play intent is used to bind again; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void requestStoragePermission(int requestCode, int ringtoneType) {
        // Stores the request so the permission callback can finish it. With storage permission
        // already granted the sound is set at once and the pending values reset; otherwise the
        // system prompt is shown, preceded by a rationale dialog when the platform asks for one.
        // Declining or cancelling the rationale clears the pending values.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio291211.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface d) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Only codes 1 to 3 set a sound; any other code only clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Explains the need, then opens the system write-settings screen for this package with
        // request code 50; onActivityResult continues the flow when the user returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = b.create();
        dialog.show();
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called from the metadata callback and directly for streams matching lastBadHtml. The
        // handler was created on the activity's thread, so filling the fields and switching
        // dialogs happens there.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Audio291211.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        // Metadata other than StreamMetadata.empty() puts the song title under the
                        // item title after two line separators (item "Station" with song "Song"
                        // gives Station, a blank line, Song) and fills the status block with
                        // online or offline, listeners, peak, maximum and bitrate on separate
                        // lines; a status of 0 reads as offline.
                        if (metadata != null && metadata != StreamMetadata.empty()) {
                            String EOL = System.getProperty("line.separator");
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + EOL + EOL + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            String statusString = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                            trackInfoShoutcast = statusString + EOL +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                EOL + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                EOL + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                EOL + getString(R.string.metadata_bitrate, metadata.bitrate);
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
                        Audio291211.this.showDialog(TRACK_INFO_DIALOG);
                        isDifferentFromLastBad(item.uri);
                    }
                });
        }
    }

    private boolean isDifferentFromLastBad(String html) {
        // Null counts as not different, so a stream without a URL skips the lookup; any other
        // value differs unless it equals lastBadHtml, which starts as null.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String url) {
        // True only with a bound cache service, a non-empty URL and an existing file at the path
        // the service gives for that URL.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
    }

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" with only the present parts, appends the URI after
        // a space for remote items, and uses the URI alone when there is no title. Example: title
        // T, artist A, year Y, no album, local item gives "T (A, Y)". The text is always wrapped
        // in listening_to, so a null item yields that string with an empty argument.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    private void showToast(String message) {
        // Reuses a single Toast, changing its text on each call; null or empty messages show
        // nothing.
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

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // scrolls to the row saved by saveListPosition.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291211);
                trackList.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex defaults to 0 when nothing was saved, so a first visit starts at the top.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The first track starts when the service is stopped, or when it is paused
                    // on a different playlist. The flag clears only once the service is available.
                    boolean playFromBeginning = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    if (playFromBeginning) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    private void applyThemeColors(int vibrantColor) {
        // Active color: the palette's vibrant color, or with -1 the toolbar theme's text color.
        // Inactive color: the theme's secondary text color derived from the active one, or the
        // active color when the theme attribute is missing. Shuffle and repeat start inactive
        // until their icons are updated.
        if (vibrantColor == -1) {
            int activeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (activeResId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeResId));
            }
        } else {
            activeIconColor = vibrantColor;
        }
        inactiveIconColor = activeIconColor;
        int inactiveResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, inactiveResId), activeIconColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
        // set the shuffle drawable tinted inactive.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable tinted active; OFF and ALL_TRACKS use the
        // plain repeat drawable, tinted inactive for OFF and active for ALL_TRACKS.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on the local list, shuffling it and redrawing when turned on, copies it
        // onto the service's list, updates the icon and stores the name under PLAYLIST_MODE, which
        // getShuffleMode reads back. Turning shuffle off reorders neither list here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = trackList.getAdapter();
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
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when its order differs from the local
            // list, so a shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local list, the icon and the REPEAT_MODE preference
        // that getRepeatMode reads; a null or empty message skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String text) {
        // statusText takes the text even when the title view cannot be found, so it still reaches
        // the saved instance state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // The label is looked up once and cached; the blinker toggles this same view.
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

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause while playing this screen's playlist,
        // play otherwise, including while the service plays another list.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Always looks the seek bar up again. It is enabled only while the service holds this
        // playlist; then, for a prepared track, max becomes the duration, the position and total
        // labels are set (-1 shows 0:00) and progressUpdater is posted while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int maxValue = audioService.getDuration();
                    seekBar.setMax(maxValue);
                    // The title is refilled only when titleView was dropped, as onStop and
                    // playTrack do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    p = audioService.getDuration();
                    if (p != -1) {
                        setTotalTime(TimeFormatter.format(p));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call; only drags by the user seek
                // the service, and only while it holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(p);
                                }
                                setCurrentTime(TimeFormatter.format(p));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Means the service holds this screen's playlist, whether or not it is actually playing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below VERSION_CODES.M no check is made and true is returned; from M on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setRingtone(int position, int type) {
        // Needs mounted external storage, a valid position and an item that is not a live stream,
        // and for TYPE_RINGTONE also telephony; each failed check shows a long toast, some naming
        // the sound type. When all pass, SetRingtoneService receives the item, the playlist folder
        // and the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast t = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG);
                        t.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast t = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG);
            t.show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; anything else throws
        // IllegalArgumentException.
        String typeLabel = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private void saveListPosition() {
        // Stores the first fully visible row, 0 when none is, plus the playlist's playback state
        // name and current index, in the activity's private preferences; refreshList reads
        // listIndex back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The REPEAT_MODE preference wins, defaulting to OFF; the playlist and service fallbacks
        // apply only when no preferences object is returned. A stored name that RepeatMode does
        // not know makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String playlistState = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playlistState);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The PLAYLIST_MODE preference wins, defaulting to SEQUENTIAL; the playlist and service
        // fallbacks apply only when no preferences object is returned. A stored name that
        // ShuffleMode does not know makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String playlistState = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistState);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void startRefreshAnimation() {
        // With the menu present the refresh item's action view expands; otherwise only
        // startProgressWhenReady is set, so onCreateOptionsMenu starts the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when the item exists and always clears the deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Passes a live stream's metadata for one item to the activity, and keeps the stream's URL in
     * lastBadHtml on error codes -3 and -1.
     */
    static final class AudioTrackCallback implements MetadataTask.ResultListener
    {
        /**
         * Both fields are fixed at construction, so each callback answers for the one item it was
         * created for.
         */
        final Audio291211	audio;
        final AudioItem		item;

        AudioTrackCallback(Audio291211 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata streamMetadata)
        {
            // Goes through showTrackInfo, which clears the pending state and posts the dialog work
            // to the activity's handler.
            audio.showTrackInfo(item, streamMetadata);
        }

        @Override
        public final void onError(String html, int result)
        {
            // Other result codes leave lastBadHtml unchanged, and this callback shows nothing on
            // error.
            switch(result)
            {
                case -3:
                case -1:
                    // Keep a copy of the html string for these result codes
                    audio.lastBadHtml = html;
            }
        }
    }

    /**
     * Shows the item's title and description with the file tags' artist, album and year in dialog
     * 2, after removing dialog 3.
     */
    static final class TrackInfoCallback implements TrackInfoListener
    {
        final Audio291211	audio;
        final AudioItem		item;

        TrackInfoCallback(Audio291211 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;

        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Removing the progress dialog first means the next lookup's showDialog creates and
            // prepares a fresh one.
            audio.removeDialog(GETTING_TRACK_INFO_DIALOG);

            audio.trackInfoTask = null;

            audio.trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
            // The file's title tag is shown, or the item's title when it has none; the description
            // always comes from the list item. A null TrackInfo leaves artist, album and year empty.
            if(trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // File lookups have no stream status, so that row is hidden.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;

            // This is set before the pending item is cleared and dialog 2 is shown.
            audio.showingTrackInfo = true;
            audio.pendingTrackInfoItem = null;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Shows the item's title and description in dialog 2, with the other fields empty, when its
     * asset cannot be opened.
     */
    static final class ResetTrackRunnable implements Runnable
    {
        final Audio291211	audio;
        final AudioItem		item;

        ResetTrackRunnable(Audio291211 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Posted after openFd fails, so the progress dialog is removed once the preparation
            // pass that started the lookup has finished.
            audio.removeDialog(GETTING_TRACK_INFO_DIALOG);

            // Show Track Info using the list item's title and description,
            // using "" for the other track information fields
            audio.trackInfoTask = null;
            // The fields match TrackInfoCallback with a null TrackInfo. Here the pending item is
            // cleared before they are set and before showingTrackInfo is true.
            audio.pendingTrackInfoItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;

            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Removes dialog 3 and shows the long toast unable_to_get_track_info when there is no item to
     * look up.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio291211 audio;

        TrackInfoErrorRunnable(Audio291211 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // removeDialog also discards the dialog, so a later attempt creates and prepares it
            // again.
            audio.removeDialog(GETTING_TRACK_INFO_DIALOG);

            Toast.makeText(audio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

}
