/*
 * Runs a screen that shows a fixed list of audio tracks, plays them through a bound AudioService
 * and keeps the on-screen controls in step with that service. onCreate builds the playlist from
 * resource arrays, or asks Audio291202_PlaylistManager to load, expand or save it as a file, and
 * the results come back as broadcasts to PlaylistManagerReceiver. onStart binds the playback
 * service and registers the receivers, and onStop unregisters and unbinds them in the reverse
 * order, so all service-driven UI updates happen only while the screen is started. Button clicks,
 * the options menu and the per-row context menu turn user actions into service intents,
 * shared-preference writes, track-info dialogs, cache requests or a permission flow that ends in
 * SetRingtoneService. Shuffle and repeat choices are stored in one shared-preferences file, and
 * every new playlist or service binding reads them back.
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

import com.melnedex.pbdsmguiyw.AudioService.PlaybackState;
import com.melnedex.pbdsmguiyw.CacheItem.CacheState;
import com.melnedex.pbdsmguiyw.Playlist.AdvanceReason;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistExpander;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistSource;
import com.melnedex.pbdsmguiyw.Playlist.RepeatMode;
import com.melnedex.pbdsmguiyw.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and for the adapter's row click and row
 * context-menu callbacks, so every user action on the list or the control bar arrives at a method
 * of this class.
 */
public class Audio291202 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and nulls the field
     * again, so a second onStart without an onStop cannot register a duplicate.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Permission request codes
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 are passed to ActivityCompat.requestPermissions and return in
     * onRequestPermissionsResult, where each one picks a RingtoneManager type; 50 is the
     * startActivityForResult code for the system write-settings screen and returns in
     * onActivityResult.
     */
    static final int REQUEST_STORAGE_RINGTONE = 1;
    static final int REQUEST_STORAGE_NOTIFICATION = 2;
    static final int REQUEST_STORAGE_ALARM = 3;

    // RecyclerView that contains the list of audio tracks
    protected RecyclerView recyclerView;
    /**
     * Used by savePosition to store the first fully visible row under "listIndex" and by
     * refreshAdapter to scroll back to it after a new adapter or playlist arrives.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The value -1 means not yet set; onCreate replaces it with ResourceHelper.getAppNameResId,
     * and the value is later handed to ResourceHelper.getAppName to build the fallback share text.
     */
    int themeColor = -1;

    // Permission management
    private int pendingRequestCode = -1;
    /**
     * The pair is either both -1 (no permission step in progress) or both set together by
     * requestStoragePermission or requestWriteSettingsPermission; pendingRequestArg carries the
     * playlist position chosen in the context menu across the asynchronous permission and settings
     * screens.
     */
    private int pendingRequestArg = -1;

    /**
     * Set true when the activity hands back a non-configuration instance and false again on every
     * onPause.
     */
    private boolean retainingInstance;

    // Progress
    private boolean progressPending;
    /**
     * progressPending records a request to show refresh progress that arrived before the options
     * menu existed; onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private MenuItem refreshMenuItem;

    // Audio playback
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * playlist is the list shown in the RecyclerView; the service may hold the same object, an
     * equal copy or a different list, and isPlayingOurPlaylist decides which by identity
     * comparison through isSamePlaylist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBindRequested stops onStart from issuing a second bindService while the first is
     * still pending, because serviceBound only turns true in onServiceConnected; onStop clears
     * both flags together.
     */
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped by blinkTimer on each tick of blinker, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * True while the track-info dialog (id 2) is open; it is saved across recreation, and when set
     * it makes onCreate load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    private View infoDialogView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view, read in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Fields shown by the track-info dialog; in onPrepareDialog a null or empty value hides that
     * field's heading, separator line and text, except the title, which shows a placeholder string
     * instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running fetch; both
     * are cleared together when the fetch is cancelled, fails or delivers, and pendingItem is
     * parcelled under "GettingTrackInfo" so a fetch can resume after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds a stream url for which isNewHtml returns false, so opening info for that stream skips
     * the metadata request and shows the dialog at once with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Cache-service state: cacheService and cacheBound are set in
     * cacheConnection.onServiceConnected, cacheBound and cacheInfo are cleared on disconnect, and
     * cacheTask is cancelled and dropped in onStop.
     */
    private CacheSession cacheInfo;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheCleanupTask cacheTask;
    /**
     * Display rotation captured in onCreate from the default display; -1 means it has not been
     * read.
     */
    private int displayRotation = -1;
    /**
     * A Handler created with the no-argument constructor is tied to the looper of the thread that
     * builds the activity, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Playlist
    private String statusText;
    /**
     * playlistExpandable marks a list whose content is produced by the playlist manager;
     * needRefresh controls whether the refresh menu item is kept; refreshPending asks
     * refreshAdapter or onServiceConnected to start track 0 once both list and service are
     * present.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean refreshPending;

    // Toolbar colouring
    private int toolbarColor;
    /**
     * Colors applied to the control-bar icons and labels; applyTheme overwrites both before the
     * controls are first tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * All five flags start true and are not reassigned in this class, so the matching context-menu
     * entries and the share action are offered unless a check such as telephony availability
     * removes them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // Checks whether the parent activity can be reached from the toolbar
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    // A Toast object to display messages
    private Toast toast = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for messages from the Audio Service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast from the playback service is ignored unless the service is playing
            // this screen's playlist, so playback started from another list never moves this
            // screen's seek bar, buttons or title.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            // The position extra is in the same units as the seek bar maximum, which syncSeekBar
            // sets from getDuration, so it can be used directly as progress and formatted as the
            // elapsed-time label.
            if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

                // The sender must put a PlaybackState constant name in the STATE extra. A null or
                // an unknown name is ignored.
                PlaybackState state = PlaybackState.fromName(stateName);
                if (state == null) {
                    return;
                }
                switch (state) {
                    // Preparing a new track resets the bar and elapsed time to zero, shows the
                    // pause button and stops blinking; the time view is made visible explicitly
                    // because a stopped blinker may have left it invisible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Entering Playing calls syncSeekBar, which re-reads duration and position and
                    // schedules progressUpdater, since the duration is only known once the service
                    // is prepared.
                    case Playing:
                        syncSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing shows the play button and starts the blinker, which toggles the
                    // elapsed-time label through blinkTimer until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here; a Stopped broadcast
                        // can arrive after a restart before syncSeekBar has run.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title line is cleared, except when it already shows the
                        // no-track placeholder, which is left in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows draw playback state, so every state change redraws the list; recyclerView
                // is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track placeholder; a real text is
                // blanked when the service is stopped and the title is not the placeholder,
                // matching what the Stopped case shows.
                String item = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                if (item == null || item.length() == 0) {
                    item = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    item = "";
                }
                setTrackTitle(item);
            } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                // A service error replaces the title line with the message; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from SetRingtoneService need no handling here.
        }
    }

    /**
     * Receives the outcomes of LOAD, EXPAND and SAVE requests sent to the playlist manager and
     * swaps the loaded list into the screen and, when appropriate, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the playlist field is replaced, so it compares the service against
            // the list that was on screen until now: true when the service has no list or holds
            // that same list.
            boolean matchingService = (audioService != null
                                       && (audioService.getPlaylist() == null
                                           || audioService.getPlaylist().isSamePlaylist(playlist)));

            if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The loaded list's own shuffle and repeat modes are overwritten with the saved
                // preferences, so a list file never changes the user's current choice.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio291202_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // syncServicePlaylist moves the playing position onto the new list before the
                    // adapter redraws, so the highlighted row is correct on the first draw.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager so the stored copy carries the
                    // modes just applied.
                    savePlaylist();

                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the seek bar is resynchronised, and the blinker is restarted
                    // if the service is paused on this list, because the new list object starts
                    // with no UI state of its own.
                    syncSeekBar();
                    if (audioService != null
                            && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // When the manager reports that no saved list could be loaded, the list is rebuilt
                // from the resource arrays with an EXPAND request.
                expandPlaylist();

            } else if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same swap as after a load, without the save call: expandPlaylist already asked
                // the manager to save after expanding.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio291202_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the refresh progress started by expandPlaylist; it runs even when no new
                // list was delivered.
                hideRefreshAction();

            } else if ("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus =
                        intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know;
                    // among the known statuses only an expansion error needs handling, by stopping
                    // the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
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

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // audioService for null still sees the old service object.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by the service is cast to ServiceBinder and its serviceRef is
            // read to get the service object itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncSeekBar();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service with no list, or an empty one, receives this list without
                // autoplay; a service already holding this list becomes the owner, and the screen
                // and adapter switch to the service's instance so both share one object; any other
                // list is left playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A play request that waited for the binding is carried out now and then cleared
                // so it runs only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheInfo on disconnect keeps stale cache data from outliving the
            // connection.
            cacheBound = false;
            cacheInfo = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // As soon as the cache service connects it is handed the cache data file name for this
            // screen.
            cacheService.requestPlay("Audio291202_cache.dat");
        }
    };

    // Callback classes

    final class CacheCleanupTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it on the worker thread.
         */
        Audio291202 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reconciles cache records with the disk and with live playback and returns true if
            // any record changed, so onPostExecute redraws the rows only when needed.
            boolean updateNeeded = false;

            // With no playlist or no cache service nothing is checked and the task reports no
            // change.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isOurService = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, and
                    // every status change below that depends on isCurrentItem also requires
                    // isOurService.
                    AudioItem currentItem = (isOurService
                                             ? owner.audioService.getCurrentItem()
                                             : AudioItem.empty());

                    int numTracks = owner.playlist.size();
                    // isCancelled is checked on every pass, so the cancel(true) issued in onStop
                    // ends the scan between tracks.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(sourceUri);

                                boolean active = cacheItem.downloaded;
                                // A record marked downloaded is reset when caching is turned off,
                                // the uri is null or empty, or no file exists at the path the
                                // cache service reports, so rows never claim a copy that cannot be
                                // played.
                                if (active
                                        && !(cacheEnabled
                                             && owner.cacheService != null
                                             && sourceUri != null
                                             && sourceUri.length() > 0
                                             && new File(
                                                     owner.cacheService.getItemPath(
                                                         sourceUri)).exists())) {
                                    owner.cacheService.setItemDownloaded(sourceUri, false);
                                    updateNeeded = true;
                                }

                                CacheState state = cacheItem.state;
                                // With automatic downloading on, a queued track is downloaded only
                                // if it can be cached and is not a live stream, using the same
                                // arguments as the plain download entry of the context menu.
                                if (autoCache && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if (state == CacheState.PLAYING
                                           || state == CacheState.STREAMING) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current item on this list is set to STOPPED,
                                    // clearing a status left over from earlier playback.
                                    if (!(isOurService && isCurrentItem)) {
                                        owner.cacheService.setItemStatus(
                                                sourceUri, CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record unchanged.
                            if (isOurService && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(
                                                sourceUri, CacheState.STREAMING);
                                        updateNeeded = true;
                                    } else {
                                        owner.cacheService.setItemStatus(
                                                sourceUri, CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(
                                            sourceUri, CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded-file check runs, since
                    // no track can be current.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (owner.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(sourceUri);
                                boolean active = cacheItem.downloaded;
                                if (active
                                        && !(cacheEnabled
                                             && owner.cacheService != null
                                             && sourceUri != null
                                             && sourceUri.length() > 0
                                             && new File(
                                                     owner.cacheService.getItemPath(
                                                         sourceUri)).exists())) {
                                    owner.cacheService.setItemDownloaded(sourceUri, false);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateNeeded;
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns a Boolean on every path, so the cast and the unboxing in the
            // condition below cannot fail.
            Boolean result = (Boolean) o;

            // A task cancelled in onStop must not touch the adapter once the screen is no longer
            // started.
            if (isCancelled()) {
                return;
            }
            if (result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // PlaylistAdapter.TrackClickListener implementation
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // PlaylistAdapter.TrackMenuListener implementation
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads
        // back; a long-press on row 3 adds items whose id is 3 in each enabled group.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on a device that reports telephony, since
            // setAsRingtone refuses that type without it.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Control event handlers

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and starts at the list's current index, or 0
            // without a list, so resuming continues from the highlighted row rather than the top.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The intent's action comes from the service and its component is the
                    // service's own class, so the command goes to the service that is bound.
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Audio291202.this,
                                               audioService.getClass());
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   Audio291202.this,
                                                   audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   Audio291202.this,
                                                   audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                // When this list is playing, the service moves to the previous track; otherwise
                // only the local index moves and the list is redrawn, and nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               Audio291202.this,
                                               audioService.getClass());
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
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               Audio291202.this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // is treated as on and turns shuffle off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
                // with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Options menu support

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed to the screen's state: share is shown as an action when
        // enabled, and refresh is kept only for a list that needs refreshing.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // refreshMenuItem is remembered so showRefreshAction and hideRefreshAction can expand or
        // collapse it later; a progress request recorded before the menu existed is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu entry matching the saved shuffle
        // and repeat modes, so the radio marks cannot drift from the preferences.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem modeMenuItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        // An unexpected repeat mode falls back to checking the off entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int modeId;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(modeId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result reports whether this class handled the item; anything left false is passed to the
        // superclass at the end.
        boolean result = false;
        final int id = item.getItemId();

        // This entry only shows a message; it does not scroll the list.
        if (id == R.id.goto_current_track) {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            result = true;
            // Saving the scroll position first lets refreshAdapter restore it when the expanded
            // list arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.repeat_mode_all) {
            // The repeat entries act only when a playlist exists, and pass no toast text because
            // the menu itself shows the choice.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }

        } else if (id == R.id.share) {
            result = true;

            // The share text is chosen in order: the service's now-playing text plus the remote
            // uri when the service is prepared, else the label of the playlist's current track,
            // else a sentence built from the app name.
            String label = "";

            // For a prepared service with now-playing text T and a remote item with uri U, the
            // label is the listening_to string formatted with T, then a space, then U; a local
            // item adds no uri.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    label = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // getCurrentIndex returning -1 means no current track, so that case falls through
                // to the app-name text.
                label = buildTrackLabel(playlist.getCurrentItem());
            }

            if (label.length() == 0) {
                label = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
            startActivity(shareIntent);

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               Audio291202.this,
                                               audioService.getClass());
                startService(playIntent);
            }
            result = true;

        }

        // Items not handled above, including the shuffle entries whose result stays false, are
        // also offered to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    // Activity configuration

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291202_activity_title);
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
        // The static helper is shared by all instances and decides whether the toolbar's up
        // navigation has a parent to reach.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Activity lifecycle

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read through Settings.System.canWrite, not from resultCode; on success the
        // pending step continues with the storage permission, otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio291202_activity_title);

        // The control bar is inflated from its stub; with the inflated id set to View.NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null, because updatePlayPauseButtons may already
        // have cached them.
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

        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView must exist in the layout: several methods dereference it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is resolved once, because a value other than -1 means it was already set.
        if (themeColor == -1) {
            themeColor = ResourceHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog's content and the screen's progress and refresh flags;
        // the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored pendingItem means an info fetch was in progress, which later lowers the
            // max age of the playlist load to zero.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title line is restored at once, so it does not stay empty until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No automatic playback is requested when the screen is created.
        refreshPending = false;

        // Build the playlist
        if (!Audio291202_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle, so this screen builds the list itself: an expandable list is
            // requested from the manager, and a fixed list is built directly from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio291202_track_types,
                    R.array.Audio291202_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a saved list up to 86400000 ms (24 hours) old is accepted; while
                // restoring the info dialog or an info fetch, 0 is passed.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo
                                     ? 86400000L
                                     : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                // The builder fills the list from the four parallel resource arrays of files,
                // titles, descriptions and types, and stamps it with the id, source, modes and
                // class name that list comparisons and the service rely on.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.id = "Audio291202/playlist_773949_703316_291202";
                builder = builder.withResources(this,
                        R.array.Audio291202_track_files,
                        R.array.Audio291202_track_titles,
                        R.array.Audio291202_track_descriptions,
                        R.array.Audio291202_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list; on a fresh start only
            // the flags are computed, and the refresh progress is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio291202_track_types,
                        R.array.Audio291202_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio291202_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout may be absent from the layout; AdManager.attach receives whatever
        // findViewById returned.
        AdManager.attach(this, adLayout);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a palette color.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        // Dialog id 2 is the track-info dialog and id 3 the progress dialog shown while info is
        // fetched; other ids go to the superclass.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoDialogView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoDialogView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after the next recreation.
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
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) builds a new one and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A granted storage permission continues with the ringtone type matching the request code,
        // applied to the position saved in pendingRequestArg; a denial does nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView titleText =
                            (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows a placeholder string instead of hiding the row, so
                        // the dialog always has a title line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading =
                            infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) infoDialogView.findViewById(R.id.artist_text);
                    // Each optional field hides its heading, separator line and text together when
                    // empty and shows all three otherwise; artist, album and year follow the same
                    // pattern.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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

                    View albumHeading =
                            infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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

                    View shoutcastHeading =
                            infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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

                    View descriptionHeading =
                            infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted to the scroll view so it runs on a later turn
                            // of the message queue, after the text just set can be measured;
                            // scrolling now could clamp to the old height.
                            final ScrollView scrollView =
                                    (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Showing dialog 3 starts the fetch for pendingItem: a null item posts an error
                // runnable, a stream runs a metadata request, and any other item runs a file or
                // url info task.
                AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio291202ErrorRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // A live stream whose url isNewHtml accepts gets a MetadataTask; otherwise the
                    // dialog opens immediately with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.ResultListener callback =
                                new Audio291202MetadataListener(this, item);
                        MetadataTask streamTask = new MetadataTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    // pendingTaskItem stays final for the catch block, which may clear pendingItem
                    // before the runnable uses it.
                    final AudioItem pendingTaskItem = item;
                    pendingItem = item;
                    TrackInfoListener callback =
                            new Audio291202TrackInfoListener(this, item);
                    String filename;
                    if (pendingTaskItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            filename = pendingTaskItem.uri;

                            // An asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String playlistFolder = (playlist != null ? playlist.folder : null);
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                filename = playlistFolder + "/" + filename;
                            }

                            AssetFileDescriptor afd =
                                    getAssets().openFd(filename);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the info
                            // dialog is posted with the item's own data.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio291202ShowInfoRunnable(this, pendingTaskItem));
                            }
                        }
                    } else {
                        // Any item that is neither a stream nor an asset is inspected through its
                        // uri.
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        pendingTask = urlTask;
                        urlTask.execute(pendingTaskItem.uri);
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if it is not running;
        // onServiceConnected then completes the setup asynchronously.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the service broadcasts handled by AudioServiceReceiver; each receiver
        // is registered only if its field is null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the seek bar for a service reference kept from an earlier binding; the fresh
        // connection calls syncSeekBar again.
        syncSeekBar();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current track each time the screen leaves
        // the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so a restore with no fetch reads null and starts
        // none.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no key
        // is written and restore uses 0.
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus status;

        // Only an expandable list can go stale, so a restart refreshes the ads and re-requests the
        // list based on the manager's status.
        if (playlistExpandable) {

            AdManager.refresh();

            // An EXPANDED status triggers a fresh expansion, and a SAVED status reloads the file
            // with the 24-hour limit; other statuses change nothing.
            status = Audio291202_PlaylistManager.getStatus(this);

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

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on stop only when the manager is not already saving or expanding, so a
        // running request is not overtaken.
        if (playlistExpandable
                && !Audio291202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, since it reads the services from its
        // worker thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both bind flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Nulling titleView makes the next syncSeekBar rewrite the title from the service; seekBar
        // is looked up afresh.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled and the references to the service and pending item are
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title color of -1 means the swatch has none, so the control bar keeps its background;
        // bodyColor goes to applyTheme, where -1 again means the theme color.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(bodyColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the row position set in onCreateTrackContextMenu; -1 marks an entry that
        // is not per row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {

            // The group id selects the action, as in onCreateTrackContextMenu; groups 1 to 3 start
            // the ringtone permission flow, 4 shares, 6 fetches info, 11 to 19 handle caching and
            // playback.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access must be granted before the storage permission is
                        // asked for; otherwise the user is sent to the settings screen first, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_RINGTONE,
                                                     position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE,
                                    position);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_NOTIFICATION,
                                                     position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION,
                                    position);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_ALARM,
                                                     position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_ALARM,
                                    position);
                        }
                    }
                    result = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        // The row's own label is shared; if it comes out empty, the app-name
                        // sentence is used instead.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String label = buildTrackLabel(track);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                                      ResourceHelper.getAppName(this,
                                                                       themeColor));
                                }

                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;

                case 6:
                    // Opening track info only sets pendingItem and shows dialog 3; onPrepareDialog
                    // then starts the matching fetch.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {

                            boolean isStream = track.type.isLiveStream();

                            if (isStream) {
                                pendingItem = track;
                                showDialog(3);

                            } else {

                                pendingItem = track;
                                showDialog(3);
                            }
                        }
                    }

                    result = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        // Live streams and tracks that cannot be cached are never downloaded.
                        if (track != null
                                && track.isCacheable()
                                && !track.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service. Group 11 asks for autoplay, group 12 does
                            // not.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {

                                // getApplicationContext is used so the intent does not reference
                                // this activity.
                                Intent serviceIntent = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.melnedex.pbdsmguiyw.extra.FROM_URI",
                                        track.uri);
                                serviceIntent.putExtra(
                                        "com.melnedex.pbdsmguiyw.extra.AUTOPLAY",
                                        true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null
                                && track.isCacheable()
                                && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {

                                Intent serviceIntent = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.melnedex.pbdsmguiyw.extra.FROM_URI",
                                        track.uri);
                                serviceIntent.putExtra(
                                        "com.melnedex.pbdsmguiyw.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }

                    result = true;
                    break;

                case 13:
                    // Cancelling a download needs a bound cache service; without one this entry
                    // does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }

                    result = true;
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 16:
                    // Pause and stop act only when the chosen row is the current track of this
                    // list in the service; for any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent =
                                    new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent =
                                    new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        boolean isUpdated = false;
                        // Restarting the current track seeks the service to 0 and resets its
                        // cached progress; for any other row only the cached progress is reset,
                        // and that needs the cache service.
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            isUpdated = true;
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            isUpdated = true;
                            cacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        }
                        if (isUpdated) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE",
                                                   null, getApplicationContext(),
                                                   AudioCacheService.class);
                                serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI",
                                                       track.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    // Private methods

    private void applyTheme(int themeColor) {
        // The parameter hides the themeColor field; -1 selects the toolbar theme's text color,
        // leaving primaryColor unchanged if the theme cannot be resolved.
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = themeColor;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // text color when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
                                          primaryColor);
        }

        // Play, pause, prev, next and the time labels use primaryColor; the shuffle and repeat
        // indicators use secondaryColor, which the update methods replace with primaryColor when a
        // mode is on.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    private void syncSeekBar() {
        // The seek bar is looked up afresh on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while this list is playing in the service; for any other
            // list it is disabled and left untouched.
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max and progress both come from the service in the same units, so progress
                    // equals max at the end of the track.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 from the service is shown as 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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

                    // progressUpdater is scheduled only while playing, then keeps rescheduling
                    // itself each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only while this list is playing, but the elapsed-time
                // label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the adapter check so the highlight moves even when no
            // service is bound.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at that position and a service is
        // available; the list is handed over with autoplay off and the position goes in
        // TRACK_INDEX.
        if ((adapter != null ? adapter.getItem(position) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling titleView makes the next syncSeekBar write the new track's title.
            titleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // syncs the UI; when bound, the UI syncs right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncSeekBar();
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service without losing the track it
        // is on. If the service holds a different list (neither matching nor the same playlist),
        // it is left alone and keeps its own. When the lists differ in content, the service's
        // current index is reused if it points at the item being played in the new list. Otherwise
        // the playing item is looked up in the new list, first as an item and then by its uri. An
        // index that is not valid in the new list leaves the new list's own index unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(currentIndex)
                            || !AudioItem.areSame(
                                    newPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // Service on index 4 playing item X, new list holding X at index 2: index
                        // 4 is either invalid or holds a different item, so indexOf returns 2, and
                        // 2 becomes the new current index.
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
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service has a list, its playback state is copied onto the new list
                // so the rows draw that state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service is given the new list in every case where both exist, after the index
            // and state have been carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        // Repeat and shuffle share one preferences file; a missing key reads as OFF, and valueOf
        // throws IllegalArgumentException for an unknown stored name.
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        // The fallback chain of playlist, then service, then OFF is reached only when
        // getSharedPreferences returned null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // The new mode goes to the service, the list and the indicator at once, so all three agree
        // before it is saved.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        "REPEAT_MODE",
                        mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right after.
                prefsEditor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain icon in secondaryColor; ONE_TRACK shows the single-track icon
            // and ALL_TRACKS the plain icon, both in primaryColor.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolors the button and keeps whatever drawable it already has.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Stored under "PLAYLIST_MODE"; a missing key reads as SEQUENTIAL, and an unknown name
            // makes valueOf throw.
            mode = ShuffleMode.valueOf(prefs.getString(
                            "PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // Turning shuffle on reorders this list and redraws it; turning it off only changes the
        // mode and does not restore the earlier order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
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

        // The service's list is shuffled only if its order differs from this list's; when both
        // share one object the order already matches, so the list is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // If no row is completely visible, index 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is private to this activity, unlike the shared mode preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context, click listener and
            // menu listener; later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter =
                        new PlaylistAdapter(this,
                                            this,
                                            this,
                                            playlist,
                                            R.layout.audio_list_row_audio291202);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The list scrolls back to the row saved by savePosition, defaulting to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending autoplay plays track 0 only when the service is stopped, or paused on
            // another list, then is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && not our list); a
                // service paused on this list is not restarted.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isOurTrack) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void expandPlaylist() {
        // The manager rebuilds the list from the resource arrays named in the extras and saves it
        // afterwards.
        Intent serviceIntent = new Intent(
                "com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio291202_PlaylistManager.class);

        // A list with only the id, source, modes and class name is registered with the manager
        // before the request, with no resource content, so the expanded list shares this list's
        // identity.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Audio291202/playlist_773949_703316_291202";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio291202_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291202_track_files);
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291202_track_titles);
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291202_track_descriptions);
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291202_track_types);
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291202_playlist.json");
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);

        // Progress shows until PLAYLIST_EXPANDED or an expansion error calls hideRefreshAction.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // A maximum age in milliseconds goes with the file name; PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED reports the result.
        Intent serviceIntent =
                new Intent("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.LOAD",
                        null, this, Audio291202_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291202_playlist.json");
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.melnedex.pbdsmguiyw.Audio291202.PlaylistManager.action.SAVE",
                        null, this, Audio291202_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291202_playlist.json");
        // The list to save is handed to the manager before the SAVE intent starts.
        Audio291202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A single Toast is reused, so quick toggles replace its text instead of queuing
            // messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String time) {
        // The label is looked up once and cached; unlike titleView it is not nulled on stop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and this list is the one playing; otherwise
        // play shows. Exactly one of the two is visible.
        boolean showPlay = (!(isPlaying && isPlayingOurPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
    }

    void showTrackInfoDialog(AudioItem item, StreamMetadata metadata) {
        final AudioItem itemFinal = item;
        final StreamMetadata metadataFinal = metadata;

        // The fetch is over, so both pending fields are cleared before the dialog is built.
        pendingTask = null;
        pendingItem = null;

        // The work is posted to the UI-thread handler, so the fetch callback can call this method
        // from any thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a new one.
                    removeDialog(3);
                    if (metadataFinal != null && metadataFinal != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With stream metadata the title is the item title, two line separators
                        // and the song title; for item "Radio" and song "Tune" that gives Radio, a
                        // blank line, then Tune.
                        if (metadataFinal.getSongTitle().length() > 0) {
                            trackInfoTitle = (itemFinal.title
                                              + lineSeparator
                                              + lineSeparator
                                              + metadataFinal.getSongTitle());
                        } else {
                            trackInfoTitle = itemFinal.title;
                        }

                        // The status block lists, one per line, online or offline (from a non-zero
                        // status), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = ((metadataFinal.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                            metadataFinal.currentListeners,
                                            metadataFinal.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                            metadataFinal.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                            metadataFinal.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                            metadataFinal.bitrate));
                    } else {
                        trackInfoTitle = itemFinal.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides their rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemFinal.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // infoScrollY is reset and the flag set before showDialog(2), so
                    // onPrepareDialog fills the view and starts at the top.
                    showDialog(2);

                    isNewHtml(itemFinal.uri);
                }
            });
        }
    }

    // Utility methods

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons and receives which one was pressed; a back-press goes
        // to onCancel instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void requestStoragePermission(int requestType, int position) {
        // The request is stored before any dialog or system prompt opens, because results arrive
        // asynchronously and need the position.
        pendingRequestCode = requestType;
        pendingRequestArg = position;
        // Without the storage permission, a rationale dialog comes first when the system asks for
        // one, otherwise the prompt opens at once; in both cases the result returns in
        // onRequestPermissionsResult with requestType as its code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplain =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio291202.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // With the permission already granted the sound is set at once and the pending pair
            // cleared; a requestType other than 1 to 3 only clears the pair.
            switch (requestType) {
                case REQUEST_STORAGE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    // Live streams cannot become sounds, and a ringtone also needs telephony; each
                    // refusal shows its own toast.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(Audio291202.this,
                                getString(R.string.unable_to_set_live_stream,
                                          getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio291202.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the track, the playlist folder for resolving
                        // its path, and the RingtoneManager type.
                        Intent serviceIntent = new Intent(Audio291202.this,
                                                          SetRingtoneService.class);
                        serviceIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra(
                                "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE",
                                               ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio291202.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio291202.this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio291202.this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, and the callers here only pass those three.
        String name = "";
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite exists from API 23 (M); on older versions writing settings
        // needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isTelephonyAvailable() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device counts as having telephony; otherwise it counts when
        // the phone type is not PHONE_TYPE_NONE.
        if (telephonyManager == null) {
            result = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        return result;
    }

    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingRequestArg = position;
        // OK opens the system write-settings screen for this package with code 50; cancel or back
        // clears the pending pair.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    private boolean isNewHtml(String url) {
        // false for a null url or one equal to lastBadHtml, so such a stream skips the metadata
        // request.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isPlayingOurPlaylist() {
        // Compares this list with the service's list using isSamePlaylist; true only when a
        // service, a list and a matching service list all exist.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Toggles the visibility of the current time while playback is paused
    private void blinkTimer() {
        // Each call flips blinkOn after applying it, so successive calls alternate visible and
        // invisible.
        if (currentTimeView != null) {
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    }

    private String buildTrackLabel(AudioItem item) {
        // Builds a share label: title, then artist, album and year in parentheses, then the uri
        // for remote items, all wrapped in the listening_to string.
        String base = "";
        String artist;
        String title;
        String album;
        String year;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                base = title;
                // Examples: artist "A" and year "Y" give "T (A, Y)"; album "B" only gives "T (B)";
                // with none of the three there are no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    base += " (";
                    if (hasArtist) {
                        base += artist;
                        if (hasAlbum) {
                            base += ", " + album;
                        }
                        if (hasYear) {
                            base += ", " + year;
                        }
                    } else if (hasAlbum) {
                        base += album;
                        if (hasYear) {
                            base += ", " + year;
                        }
                    } else if (hasYear) {
                        base += year;
                    }
                    base += ")";
                }
                if (item.isRemote()) {
                    if (base.length() > 0) {
                        base += " ";
                    }
                    base += item.uri;
                }
            } else {
                // An item without a title falls back to its uri, or an empty string when there is
                // none.
                String uri = item.uri;
                if (uri == null || uri.length() == 0) {
                    base = "";
                } else {
                    base = item.uri;
                }
            }
        }
        // Even an empty base is wrapped in the listening_to string.
        return getString(R.string.listening_to, base);
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is stored in progressPending for
        // onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared whether or not the menu item exists, so a later menu
        // creation shows no stale progress.
        progressPending = false;
    }

    void setTrackTitle(String s) {
        // statusText keeps the text so onSaveInstanceState can save it and the Stopped logic can
        // compare it with the placeholder.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Drives blinkTimer while paused; the receiver and onServiceConnected start it, and the
     * Preparing, Playing and Stopped cases stop it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            blinkTimer();
        }});

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and time each tick; without a service or seek bar the loop ends
            // because it is not rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // It reschedules itself every 1000 ms only while the service plays, so pausing
                    // or stopping ends the loop until syncSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
