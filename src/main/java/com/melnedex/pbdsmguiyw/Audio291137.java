/*
 * Runs a music-player screen: a RecyclerView lists a playlist, and play, pause, previous, next,
 * seek, shuffle and repeat controls drive a bound AudioService through start intents and direct
 * calls. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio291137_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * that is then synced to the service. AudioServiceReceiver mirrors service state on screen only
 * while the service plays this activity's playlist. Context-menu actions set a track as a system
 * sound through a permission chain, share it, manage its cached copy, or fetch its details in the
 * background for an info dialog.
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

public class Audio291137 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" style key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Package-visible. Stays -1 until onCreate fills it. Both share paths then pass it to
     * ResourceHelper.getAppName to build the fallback text used when no track text is available.
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when it gets a color other than -1. It is then used as the
     * background of the inflated music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance bundle, shown again by onCreate, and compared with the no_track string by
     * AudioServiceReceiver when it decides whether to blank the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences at each onStart. The constructor's STREAM value holds only
     * until the first start.
     */
    private PlayerType playerType;
    /**
     * The activity's own playlist. It is null until onCreate builds it or a PlaylistManager
     * broadcast delivers one. onServiceConnected may swap it for the service's instance when both
     * describe the same playlist, after which both sides share one object and changes made through
     * either show up in the other.
     */
    private Playlist playlist;
    private CacheSession cacheEntry;
    /**
     * Assigned in onCreate and then used without null checks by playTrackAt, onClick,
     * setShuffleMode and the receivers, so none of those may run before onCreate has set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The seek bar, both time labels and the title view are looked up lazily on first use. onStop
     * clears seekBar and trackTitleView, so a later call finds them again in the current layout
     * instead of holding old views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Also set to null by playTrackAt. updateSeekBar refreshes the title from the service only
     * while this is null, so clearing it forces exactly one title refresh for the newly started
     * track.
     */
    private TextView trackTitleView;
    /**
     * Held only while needRefreshAction keeps the refresh item in the options menu, and null
     * otherwise. While it is null, the spinner methods only record the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the service binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected and onStop leave it in place, so a non-null value does not prove the
     * service is still bound.
     */
    private AudioService audioService;
    /**
     * The three receivers are registered in onStart, then unregistered and set to null in onStop.
     * The null checks in onStart keep a receiver from being registered twice between those two
     * calls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. While audioCacheService is null, the download and delete
     * actions in onContextItemSelected send intents to AudioCacheService instead of calling it
     * directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop. Its loop then ends at the next isCancelled check, and
     * onPostExecute skips the adapter refresh.
     */
    private CacheRefreshTask cacheRefreshTask;
    private Toast toast;
    /**
     * Both start as the constructor's value and are recomputed by applyThemeColors. The shuffle
     * and repeat indicators take activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Whichever of onServiceConnected or setupTrackList first sees this set, with a playlist and a
     * service present, starts track 0 and clears it. onCreate always starts it as false.
     */
    private boolean needsReload;
    private boolean retainingInstance;
    /**
     * serviceBindRequested marks a bindService call whose connection may still be pending.
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * These four flags, all set true in the constructor, decide which context-menu entries
     * onCreateTrackContextMenu adds and whether the matching action runs in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar
     * with its icon.
     */
    private boolean shareMenuVisible;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and is
     * saved across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can replay it once the item is there. Saved in the bundle under
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should be showing. It is restored from the bundle and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Together with pendingRingtoneType, describes a pending system-sound request.
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and pendingRingtoneType
     * holds the playlist index taken from the context-menu item id. Both are -1 when nothing is
     * pending.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    /**
     * Volatile, so a write made in the metadata listener is seen by later reads on any
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * The visibility the next blink tick applies to currentTimeView; the Blinker runnable in the
     * constructor reads and flips it.
     */
    private boolean blinkVisible;
    /**
     * Started while playback is paused and stopped when the service plays, prepares or stops, so
     * the elapsed time flashes only during a pause.
     */
    private Blinker blinkTimer;
    /**
     * Created together with the activity on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown in the track info dialog. showTrackInfoDialog fills them,
     * onSaveInstanceState stores them and onCreate restores them, so the dialog looks the same
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task fetching it. Both are cleared when a
     * result arrives or the progress dialog is cancelled. A non-null pendingTrackItem is saved in
     * the bundle so the fetch can start again after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;

    /**
     * Connection to AudioService. On connect it reconciles the activity's and the service's
     * playlists, refreshes the seek bar and both indicators, and resumes the pause blink when the
     * service is already paused.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder, so the service must live in this process. A
            // binder of any other type fails this cast.
            Audio291137.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Both fields are set before updateSeekBar, which reads audioService to enable the bar
            // and to start the progress loop.
            Audio291137.this.serviceBound = true;
            Audio291137.this.updateSeekBar();
            // A service that was already paused when the connection came up gets the same blinking
            // time display that a Paused broadcast would start.
            if (Audio291137.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio291137.this.blinkTimer != null) {
                    Audio291137.this.blinkTimer.start();
                }
            }
            // Reconciles the two playlists. A service playlist that matches ours replaces our
            // instance, and a missing or empty one is replaced by ours. A non-empty service
            // playlist that differs is left alone, so playback started from another screen keeps
            // running.
            if (Audio291137.this.playlist != null && Audio291137.this.audioService != null) {
                final Playlist servicePlaylist = Audio291137.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio291137.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state, and later changes to our playlist act on the same object the
                        // service plays.
                        Audio291137.this.playlist = servicePlaylist;
                        Audio291137.this.audioService.startIndex = 0;
                        // Every hand-over of a playlist in this class resets startIndex to 0, and
                        // most also turn auto-play off. Keep these together when adding another
                        // hand-over path.
                        Audio291137.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio291137.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so ours is handed over without
                    // starting playback.
                    Audio291137.this.audioService.setPlaylist(Audio291137.this.playlist);
                    Audio291137.this.audioService.startIndex = 0;
                    Audio291137.this.audioService.setAutoPlay(false);
                }
                if (Audio291137.this.needsReload) {
                    Audio291137.this.playTrackAt(0);
                    Audio291137.this.needsReload = false;
                }
            }
            // The indicators follow the modes stored in preferences, not the modes the service
            // itself reports.
            Audio291137.this.updateShuffleIndicator(Audio291137.this.loadShuffleMode());
            Audio291137.this.updateRepeatIndicator(Audio291137.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared here; audioService keeps the old reference until onDestroy.
            Audio291137.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it keeps the service reference and asks it to
     * play from the cache file named for this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio291137.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio291137.this.cacheServiceBound = true;
            Audio291137.this.audioCacheService.requestPlay("Audio291137_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio291137.this.cacheServiceBound = false;
            // cacheEntry is dropped together with the connection.
            Audio291137.this.cacheEntry = null;
        }
    };

    // Refreshes the seek bar once a second while the track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends without rescheduling once the service or the seek bar is gone, and it
            // reschedules only while the service reports playing. It therefore stops on its own
            // after a pause or stop, and updateSeekBar or the Playing broadcast starts it again.
            if (Audio291137.this.audioService != null) {
                if (Audio291137.this.seekBar != null) {
                    final int position = Audio291137.this.audioService.getPosition();
                    // -1 is the service's unknown position. The bar is given -1 as well, while the
                    // label shows 0:00.
                    if (position != -1) {
                        Audio291137.this.seekBar.setProgress(position);
                        Audio291137.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio291137.this.seekBar.setProgress(position);
                        Audio291137.this.setCurrentTimeText("0:00");
                    }
                    if (Audio291137.this.audioService.isPlaying()) {
                        Audio291137.this.seekBar.postDelayed(Audio291137.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Both pending fields start at -1, meaning no system-sound request is waiting. All four
     * context-menu features and the share menu start enabled.
     */
    public Audio291137() {
        super();
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Placeholder tint until applyThemeColors runs at the end of onCreate, and again when the
        // toolbar swatch arrives.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBindRequested = false;
        this.serviceBound = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        // Each run flips currentTimeView between visible and invisible. blinkVisible holds
        // the state for the next run. With no view, the flag is left unchanged.
        this.blinkTimer = new Blinker(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                if (Audio291137.this.currentTimeView != null) {
                    if (Audio291137.this.blinkVisible) {
                        Audio291137.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio291137.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio291137.this.blinkVisible = !Audio291137.this.blinkVisible;
                }
            }
        });
        // Stays -1 until onCreate reads the display rotation.
        this.displayRotation = -1;
    }

    /**
     * Builds the share text for one item. A title gets its non-empty artist, album and year in
     * parentheses, joined by comma and space, and a remote item then gets a space and its URI. For
     * title Song, artist A, no album and year 1999 the text is Song (A, 1999). Without a title the
     * URI alone is used, and a null item or an empty URI gives an empty text. The result always
     * goes through the listening_to string, even when that text is empty.
     */
    private String describeTrack(final AudioItem audioItem) {
        String logicalTitle;
        if (audioItem != null) {
            logicalTitle = audioItem.title;
            if (logicalTitle != null && logicalTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = logicalTitle + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    logicalTitle = details + ")";
                }
                // Only items with a title reach this; a remote one also carries its URI so the
                // receiver of the share can open it.
                if (audioItem.isRemote()) {
                    if (logicalTitle.length() > 0) {
                        logicalTitle += " ";
                    }
                    logicalTitle += audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    logicalTitle = audioItem.uri;
                }
                else {
                    logicalTitle = "";
                }
            }
        }
        else {
            logicalTitle = "";
        }
        return this.getString(R.string.listening_to, logicalTitle);
    }

    /**
     * Stores the pending request first, because the dialog callbacks and
     * onRequestPermissionsResult read it back from the fields. Without write-storage permission it
     * either explains with a dialog and then asks, or asks at once. With permission it sets the
     * sound now and clears the request. Codes 1, 2 and 3 map to TYPE_RINGTONE (1),
     * TYPE_NOTIFICATION (2) and TYPE_ALARM (4); any other code does nothing but still clears.
     */
    private void ensureStoragePermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any button other than the positive one, or a cancel, drops the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code reuses the pending code, so
                                // onRequestPermissionsResult maps the answer with the same 1, 2, 3
                                // switch.
                                ActivityCompat.requestPermissions(Audio291137.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio291137.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio291137.this.pendingRequestCode = -1;
                                Audio291137.this.pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                Audio291137.this.pendingRequestCode = -1;
                                Audio291137.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio291137.this.pendingRequestCode = -1;
                        Audio291137.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // The answer arrives in onRequestPermissionsResult, which reads
                // pendingRingtoneType for the index and then clears both fields.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * maxAgeMillis is sent as the maximum age in milliseconds. Callers pass 0 or 86,400,000 (24
     * hours).
     */
    private void loadPlaylistService(final long maxAgeMillis) {
        // The intent is explicit, so only Audio291137_PlaylistManager handles it. Its answer comes
        // back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
        // expand the playlist from the resource arrays instead.
        final Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.action.LOAD", null, this, Audio291137_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291137_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns a fetch result into the track info fields and swaps the progress dialog for the info
     * dialog. The pending fields are cleared at once, so onSaveInstanceState stops saving the item
     * and the progress dialog's cancel handler no longer acts. The dialog work is posted to the
     * main-thread handler, so it runs on the UI thread whatever thread the calling task callback
     * uses.
     */
    private void showTrackInfoDialog(final AudioItem pendingTrackItem, final StreamMetadata streamMetadata, final TrackInfo trackInfo) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio291137.this.removeDialog(3);
                    // No metadata means null, or the very object StreamMetadata.empty() returns,
                    // compared by reference. Both give the plain item title and no stream section.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio291137.this.trackInfoTitle = pendingTrackItem.title;
                        Audio291137.this.trackInfoShoutcast = "";
                    }
                    else {
                        // For a stream, a non-empty song title is added after a blank line: item
                        // Radio with song Tune gives Radio, an empty line, then Tune. The stream
                        // section lists online state, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Audio291137.this.trackInfoTitle = pendingTrackItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        }
                        else {
                            Audio291137.this.trackInfoTitle = pendingTrackItem.title;
                        }
                        Audio291137.this.trackInfoShoutcast = ((streamMetadata.status != 0) ? Audio291137.this.getString(R.string.metadata_status_online) : Audio291137.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio291137.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + Audio291137.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + Audio291137.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + Audio291137.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // Artist, album and year come from a file's or asset's tags. A stream has
                    // none, so they stay empty and onPrepareDialog hides those sections.
                    Audio291137.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    Audio291137.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    Audio291137.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    Audio291137.this.trackInfoDescription = pendingTrackItem.description;
                    // A new dialog starts at the top; onPrepareDialog posts a scroll to this
                    // offset.
                    Audio291137.this.trackInfoScrollY = 0;
                    Audio291137.this.showingTrackInfo = true;
                    Audio291137.this.showDialog(2);
                    Audio291137.this.isNewLastBadHtml(pendingTrackItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the active tint. SEQUENTIAL and any other
     * value set the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * message is optional toast text. The menu paths pass null, which shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // Our playlist is reshuffled only when shuffle is turned on, and the list redraws in the
        // new order. Turning it off just records the mode without restoring any earlier order.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        // The service's playlist gets the same mode. It is shuffled separately only when its order
        // does not already match ours, so a list that is in step with ours is not shuffled a
        // second time.
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // Both modes live in the shared AudioActivity preferences file. The stored enum name is
        // read back with valueOf by loadShuffleMode, so renaming a constant breaks values already
        // stored. commit writes synchronously.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one
     * drawable with the active tint, and ALL_TRACKS the plain drawable with the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat mode is pushed to the service through setRepeatMode and set on our playlist, then
     * shown, stored under REPEAT_MODE and optionally toasted. A null or empty message shows
     * nothing, as on the menu paths.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * playing is the service's playing flag. Pause shows only when this activity's playlist is the
     * one playing, so playback from another screen shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        int showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }
        // Play and pause share one slot: when both views exist, exactly one of them is visible.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or for the URL of the last failed metadata fetch, so
     * onPrepareDialog skips the network request for a stream already known to fail. Example: after
     * an error for U, a second info request for U shows empty stream info at once.
     */
    private boolean isNewLastBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Reached only on API 23 and later, where canWriteSettings can be false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * to ensureStoragePermission if the grant was given. The negative button, any other button and
     * cancel drop the request.
     */
    private void ensureWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        Audio291137.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio291137.this.pendingRequestCode = -1;
                        Audio291137.this.pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        Audio291137.this.pendingRequestCode = -1;
                        Audio291137.this.pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio291137.this.pendingRequestCode = -1;
                Audio291137.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing messages.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created lazily with empty text; each later call only replaces its text
            // and shows it again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A swatch of -1 takes the primary text color from the toolbar theme. Any other value is used
     * as the active color directly. With -1 and no toolbar theme, the constructor's value stays.
     */
    private void applyThemeColors(final int swatch) {
        // A swatch of -1 resolves the toolbar theme on every call, so a theme change is picked up
        // the next time this runs.
        if (swatch == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeColor = swatch;
        }
        // inactiveColor falls back to activeColor, then to the toolbar theme's secondary text
        // color when a toolbar theme exists, with activeColor passed in as that lookup's default.
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are reset to the inactive tint here. The indicator updaters, called
        // on connect and on the playlist broadcasts, apply the tint for the current mode.
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * index is the playlist index and soundType the sound type (1, 2 or 4). External storage must
     * be mounted. Live streams are refused, and so are ringtones on a device with no phone radio,
     * each with a long toast.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        // mounted is the value of Environment.MEDIA_MOUNTED. Read-only or absent storage is
        // refused with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index gives no item and the could-not-get-item toast, not an
                // exception.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService does the work; it gets the item, the playlist's
                        // folder and the RingtoneManager type as extras.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves our index before reading the item, then hands the whole playlist to the service and
     * asks it to play index trackIndex. Nothing is sent if the adapter has no item at trackIndex or
     * no service is known.
     */
    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is looked up in the adapter, which setupTrackList gives this.playlist.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The whole playlist is handed over before the play intent, so the TRACK_INDEX extra
            // refers to positions in this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar fill the title from the service's
            // now-playing text.
            this.trackTitleView = null;
            // When onStop dropped the binding, the play intent is reused for a new bind and
            // onServiceConnected then refreshes the seek bar. Otherwise the bar is refreshed right
            // away.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event: Audio lower-cased, followed by _event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager type constants to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(final int type) {
        String s = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                s = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return s;
    }

    /**
     * statusText is stored even when the view is missing, so the title can still be saved and
     * restored from the bundle.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Asks Audio291137_PlaylistManager to expand the playlist from the resource arrays and save it
     * to the JSON file. A skeleton playlist carrying the id, the stored modes and the class name
     * is published through setCurrentPlaylist before the intent is sent. PLAYLIST_EXPANDED, or an
     * ERROR broadcast with status ERROR_EXPANDING, later hides the refresh spinner shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio291137_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id as the playlist onCreate builds directly from the resource arrays.
        playlistExpander.id = "Audio291137/playlist_773949_703316_291137";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio291137_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291137_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291137_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291137_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291137_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291137_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshButton();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * afterwards only swaps its playlist. It then scrolls to the row saved by savePlaybackState
     * and handles a pending reload.
     */
    private void setupTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio291137));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's own file, separate from the shared AudioActivity
            // file that holds the modes.
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsReload && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays from the top only when the service is idle, or paused on another playlist.
                // A service already playing, or paused on this playlist, is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.needsReload = false;
            }
        }
    }

    /**
     * When a preferences object exists, the stored name or the default OFF always wins, since
     * valueOf returns a constant or throws. The playlist, service and OFF fallbacks apply only
     * when preferences are null. An unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode storedMode = repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            storedMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (storedMode != null) {
            repeatMode = storedMode;
        }
        else if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
        }
        else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
        }
        else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode storedMode = shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            storedMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (storedMode != null) {
            shuffleMode = storedMode;
        }
        else if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        }
        else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        }
        else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus our playlist's
     * playback state name and current index. Runs in onPause and before a refresh, and writes
     * nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist as ours by isSamePlaylist; a null
     * service or playlist gives false. It gates the service receiver, the seek bar, and the prev
     * and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings grant comes with installation, so the check passes. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE returns false.
     * The context menu and setTrackAsSound use this to hide or refuse ringtones.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before the menu item exists,
     * the request is remembered for onCreateOptionsMenu to replay.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not show progress.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again and syncs it with the service. The bar is disabled unless the
     * service plays this playlist. When the player is prepared, the maximum, position, both time
     * labels and the title are set, and the progress loop starts if it is playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched only while the cached view is null, which is after
                    // playTrackAt or onStop.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // -1 is an unknown duration and shows as 0:00.
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing; the Playing broadcast calls
                    // this method again when playback begins.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one each time the bar is enabled.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only changes made by the user (fromUser true) seek. setProgress calls
                        // from the progress loop and the receivers also reach this listener and
                        // must not seek.
                        if (fromUser && Audio291137.this.audioService != null) {
                            if (Audio291137.this.isPlayingThisPlaylist()) {
                                Audio291137.this.audioService.seekTo(progress);
                            }
                            Audio291137.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag only on this enabled path; a
                // disabled bar leaves them unchanged.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is published through
     * setCurrentPlaylist first, so keep that call before startService.
     */
    private void savePlaylistService() {
        final Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.action.SAVE", null, this, Audio291137_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291137_playlist.json");
        Audio291137_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both the service and the new playlist are needed; otherwise nothing is changed.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both receivers set this.playlist to the new playlist before calling, so
                // isEqualTo compares the service's list with the new one, and an equal list skips
                // the index search.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist keeps it. Returning here skips
                        // setPlaylist and the startIndex reset, so another screen's playback is
                        // not replaced.
                        return;
                    }
                    // The service's own index is trusted only while the new list's item at that
                    // index is the track the service reports as current. Otherwise the current item
                    // is looked up in the new list, first as an item and then by its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Example: the service is at index 3 on track U, and the new list has U at 5.
                    // Index 3 fails the check, indexOf finds 5, and the new list's current index
                    // becomes 5. When no match is found, -1 leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whenever the service has a
                // playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, an equal one or the same playlist;
            // startIndex is reset as on every hand-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id carries the track index position, and the group id selects the action.
     * onContextItemSelected depends on both. Track info (group 6) is offered only when the item
     * exists.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        // Group ids 1, 2, 3, 4 and 6 select ringtone, notification, alarm, share and info, and
        // each entry's item id is the track position. Invalid positions build no menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Info is offered only for an existing item; a missing one gets the generic header
                // and no info entry.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with a phone radio, matching the refusal in
            // setTrackAsSound.
            if (this.ringtoneEnabled && this.hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio291137_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Class names of the possible parent screens, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared checker with the material style key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio291137.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code ensureWriteSettingsPermission uses for the system write-settings
        // screen. If the grant was given and a request is still pending, the chain continues to
        // the storage check; without the grant the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands our playlist to the service and starts it at our current index, or at 0
            // without a playlist, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the other track itself.
                // Otherwise only our index moves and the list redraws, without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles based on the stored mode, not on the indicator's look, and shows
                // a toast naming the new state.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step.
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches on the entry's group id, with the item id used as the track position throughout.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track position set when the menu was built; -1 goes straight to the
        // superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Returns true for every listed group, even when the action does nothing because a feature
        // is off or a lookup fails. Unlisted groups go to the superclass.
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // System sounds need two grants in order: write settings first, on API 23 and
                    // later, then storage. Both paths record the request code and the position.
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                    }
                    else {
                        this.ensureWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                    }
                    else {
                        this.ensureWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                    }
                    else {
                        this.ensureWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    // Share text comes from describeTrack. A missing item or playlist shows a
                    // toast and sends nothing.
                    String shareText = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            shareText = this.describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareText = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareText != null) {
                        final Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackItem = item;
                        // Showing dialog 3 makes onPrepareDialog start the background fetch for
                        // pendingTrackItem.
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Groups 11 and 12 download a cacheable item that is not a live stream, 11
                    // with autoplay and 12 without. Without a bound cache service, an intent to
                    // AudioCacheService carries the same request.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, false);
                        }
                        else {
                            final Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                // Cancel acts only through the bound cache service.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                this.playTrackAt(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    // Stop (17) and pause (16) act only when the chosen row is the current track
                    // of the playlist the service is playing.
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                break;
            }
            case 15: {
                this.playTrackAt(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    // Restart: the current track seeks to 0 and its saved cache progress resets.
                    // For any other row only the cache progress resets, which needs the bound
                    // cache service. The list redraws only when something changed.
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    if (isCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Delete falls back to an intent when the cache service is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Builds the controls, restores saved state and starts getting a playlist: directly from
     * resources, through the PlaylistManager, or by waiting for a load that is already running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio291137_activity_title);
        // The music controls come from a ViewStub; if inflation returns null the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout's own id stays in place.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler must exist in audio_main, since it is used here and elsewhere without a
        // null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means unset. It is filled once here and later passed to getAppName for share text.
        if (this.themeColor == -1) {
            this.themeColor = ResourceHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState stored, using the same keys. A restored item that is
        // still awaiting info also counts as showing track info for the load below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // A restored status text is shown at once, before any service connection.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.needsReload = false;
        // A load or expansion already in progress is not started again; its broadcast will deliver
        // the playlist.
        if (!Audio291137_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291137_track_types, R.array.Audio291137_track_files);
            // A playlist that needs no expanding is built synchronously from the four resource
            // arrays and shown at once.
            if (!this.playlistExpandable) {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio291137/playlist_773949_703316_291137";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Audio291137_track_files, R.array.Audio291137_track_titles, R.array.Audio291137_track_descriptions, R.array.Audio291137_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.loadShuffleMode();
                loadedExpander.repeatMode = this.loadRepeatMode();
                loadedExpander.className = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.setupTrackList();
            }
            else {
                // An expandable playlist is loaded from the saved JSON with a max age of 0 while
                // track info is shown or being restored, and of one day (86,400,000 ms) otherwise.
                // needRefreshAction keeps the refresh item.
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylistService(maxAgeMillis);
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the restored bundle
            // values stay.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291137_track_types, R.array.Audio291137_track_files));
            }
            // A running expansion keeps the refresh spinner visible.
            if (Audio291137_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }
        // The volume keys change playback volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once here.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Initial colors come from the toolbar theme; onToolbarSwatchReady applies them again with
        // the swatch color.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // Dialog 2 shows the track info. Its view is kept in trackInfoView for
            // onPrepareDialog. OK and cancel clear showingTrackInfo, so the dialog is not restored
            // after recreation.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio291137.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio291137.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Dialog 3 is an indeterminate progress shown while info is fetched. Cancelling it
            // stops a pending task with interruption and removes the dialog, so the next
            // showDialog(3) builds a new one.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio291137.this.pendingTrackTask != null) {
                            Audio291137.this.pendingTrackTask.cancel(true);
                            Audio291137.this.pendingTrackTask = null;
                            Audio291137.this.pendingTrackItem = null;
                            Audio291137.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon; with shareMenuVisible false it is
        // removed.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while needRefreshAction is set, and a remembered progress
        // request is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshButton();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info task is cancelled, the service reference is dropped and the blinker is
        // stopped.
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // This item always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Shuffle items change the mode silently and still let the superclass see the item;
            // the repeat items act only when a playlist exists.
            case R.id.shuffle_mode_on: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, unless it is empty or the no_track
                // placeholder, and appends a remote item's URI. Example: now playing Tune from
                // remote stream U gives the listening_to text for Tune, a space, then U. Without a
                // prepared service our current item is described, and an empty result falls back
                // to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                String extraText;
                if (shareText.length() == 0) {
                    extraText = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                }
                else {
                    extraText = shareText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", extraText);
                this.startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh replaces the playlist;
                // setupTrackList scrolls back to it when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
        }
        // Unhandled items, and the ones that set handled to false, fall through to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll and our playback state whenever the activity leaves the
        // foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), including after recreation. Each section is made visible
        // only for a non-empty value and removed otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty title shows the track_has_no_title text instead of a blank line.
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section shows or hides its heading, divider line and text together, so the
                // dialog never shows an empty heading.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out, restoring
                            // the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio291137.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem: a stream's server metadata, or tags
            // from an asset or a URL. The result reaches showTrackInfoDialog, which replaces this
            // dialog with dialog 2.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    // A stream whose last fetch failed skips the network and shows empty stream
                    // info at once.
                    if (this.isNewLastBadHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final MetadataTask.ResultListener resultListener = new MetadataTask.ResultListener() {
                            @Override
                            public final void onError(final String url, final int code) {
                                // Records the failing URL so the next request for it is skipped.
                                Audio291137.this.lastBadHtml = url;
                            }
                            
                            @Override
                            public final void onMetadata(final StreamMetadata streamMetadata) {
                                Audio291137.this.showTrackInfoDialog(pendingTrackItem, streamMetadata, null);
                            }
                        };
                        final MetadataTask metadataTask = new MetadataTask(resultListener);
                        this.pendingTrackTask = metadataTask;
                        metadataTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else {
                        this.showTrackInfoDialog(pendingTrackItem, StreamMetadata.empty(), null);
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            Audio291137.this.showTrackInfoDialog(pendingTrackItem, StreamMetadata.empty(), trackInfo);
                        }
                    };
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetMetadataTask = new AssetInfoTask(trackInfoListener);
                        this.pendingTrackTask = assetMetadataTask;
                        try {
                            // Asset paths get the playlist's non-empty folder as a prefix: folder
                            // music and URI a.mp3 open music/a.mp3.
                            String fileName = pendingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileName) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio291137.this.removeDialog(3);
                                        Toast.makeText(Audio291137.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        Audio291137.this.trackInfoTitle = pendingTrackItem.title;
                                        Audio291137.this.trackInfoShoutcast = "";
                                        Audio291137.this.trackInfoArtist = "";
                                        Audio291137.this.trackInfoAlbum = "";
                                        Audio291137.this.trackInfoYear = "";
                                        Audio291137.this.trackInfoDescription = pendingTrackItem.description;
                                        Audio291137.this.showingTrackInfo = true;
                                        Audio291137.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither streams nor assets are read from their URI.
                        final UrlInfoTask urlTask = new UrlInfoTask(trackInfoListener);
                        this.pendingTrackTask = urlTask;
                        urlTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio291137.this.removeDialog(3);
                        Toast.makeText(Audio291137.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        Audio291137.this.showingTrackInfo = false;
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu radio items that match the stored modes each time the menu is about
        // to show.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem;
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedId = 0;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 come from ensureStoragePermission; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted. Only a granted first
                // result sets the sound, with the same 1→1, 2→2, 3→4 mapping as
                // ensureStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. The manager's last status decides: EXPANDED
        // expands again, SAVED reloads with a one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio291137_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys must match the ones onCreate reads, including LastBad7Html exactly as spelled.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise none is
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bind while the first connection is still pending.
        // onStop resets both flags.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Binding uses the START action with player type 0; onServiceConnected finishes the
            // setup.
            final Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Each filter also requires the DEFAULT category, so a broadcast must match both an
            // action and that category.
            final IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The seek bar is synced now; it stays disabled while audioService is null or plays
        // another playlist.
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio291137_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistService();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Only a completed binding is undone; both flags are reset so the next onStart binds
        // again.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped and the spinner hidden, so the next start looks them up afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshButton();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        // -1 means no toolbar color, so the controls keep their background. The colors are still
        // applied from accentColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Found by the layout root's own id, which setInflatedId(NO_ID) left in place in
            // onCreate.
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // audio_main must hold the ids this class looks up, including the recycler and the
        // music_controls stub.
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so playback from
            // another screen leaves this one unchanged.
            if (Audio291137.this.isPlayingThisPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // A missing state name, or one that is not a PlaybackState constant, is
                    // ignored.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Stopped resets the bar and time, shows play, stops the blink with the
                        // time visible, and blanks the title unless it already shows no_track.
                        case Stopped: {
                            if (Audio291137.this.seekBar == null) {
                                Audio291137.this.seekBar = (SeekBar)Audio291137.this.findViewById(R.id.seekbar);
                            }
                            if (Audio291137.this.seekBar != null) {
                                Audio291137.this.seekBar.setProgress(0);
                            }
                            Audio291137.this.setCurrentTimeText("0:00");
                            Audio291137.this.updatePlayPauseButtons(false);
                            if (Audio291137.this.blinkTimer != null && Audio291137.this.currentTimeView != null) {
                                Audio291137.this.blinkTimer.stop();
                                Audio291137.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio291137.this.statusText != null && !Audio291137.this.statusText.equals(Audio291137.this.getString(R.string.no_track))) {
                                Audio291137.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        case Paused:
                            // Paused shows play and starts the blinking time.
                            Audio291137.this.updatePlayPauseButtons(false);
                            if (Audio291137.this.blinkTimer != null) {
                                Audio291137.this.blinkTimer.start();
                                break;
                            }
                            break;
                        case Playing: {
                            // Playing resyncs the bar, which also restarts the progress loop, and
                            // shows pause.
                            Audio291137.this.updateSeekBar();
                            Audio291137.this.updatePlayPauseButtons(true);
                            if (Audio291137.this.blinkTimer != null && Audio291137.this.currentTimeView != null) {
                                Audio291137.this.blinkTimer.stop();
                                Audio291137.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Preparing: {
                            // Preparing shows the new title and the pause button while the time
                            // resets to 0:00.
                            if (Audio291137.this.audioService != null) {
                                Audio291137.this.setTrackTitle(Audio291137.this.audioService.getNowPlayingText());
                            }
                            Audio291137.this.updatePlayPauseButtons(true);
                            if (Audio291137.this.blinkTimer != null && Audio291137.this.currentTimeView != null) {
                                Audio291137.this.blinkTimer.stop();
                                Audio291137.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio291137.this.seekBar != null) {
                                Audio291137.this.seekBar.setProgress(0);
                            }
                            Audio291137.this.setCurrentTimeText("0:00");
                            break;
                        }
                    }
                    // Rows redraw after each recognised state change.
                    final RecyclerView.Adapter adapter = Audio291137.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio291137.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        final int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        Audio291137.this.seekBar.setProgress(seekPosition);
                        Audio291137.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a text that
                    // arrives when the title is not already no_track blanks the title instead.
                    if (text == null || text.length() == 0) {
                        text = Audio291137.this.getString(R.string.no_track);
                    }
                    else if (Audio291137.this.audioService != null && Audio291137.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio291137.this.statusText != null && !Audio291137.this.statusText.equals(Audio291137.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio291137.this.setTrackTitle(text);
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio291137.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, returning whether any entry changed. activity must be
     * assigned before execute, since every step dereferences it.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio291137 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheAvailable = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Items count as current only when the service plays this playlist; otherwise
                    // the comparison uses AudioItem.empty().
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    int i = 0;
                    changed = false;
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it early.
                    while (i < size && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A disabled cache counts as a missing file, so the downloaded
                                    // flag is cleared then as well.
                                    boolean fileExists = cacheAvailable && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getItemPath(uri)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is cacheable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming marker on any item other than the
                                    // current one is reset to STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves it untouched.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
                else {
                    // Without the audio service, only the downloaded flags are checked against the
                    // files.
                    final int size = this.activity.playlist.size();
                    int j = 0;
                    changed = false;
                    while (j < size && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded) {
                                boolean fileExists = cacheAvailable && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getItemPath(uri)).exists();
                                if (!fileExists) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                        ++j;
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // The adapter refreshes on the UI thread, only for an uncancelled run that changed
            // something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before our playlist is replaced: it stays true when the
                // service exists and has no playlist or the same one as ours. It is therefore true
                // only with a non-null audioService.
                if (Audio291137.this.audioService == null || Audio291137.this.audioService.getPlaylist() != null && !Audio291137.this.audioService.getPlaylist().isSamePlaylist(Audio291137.this.playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever the loaded file holds.
                final Playlist.RepeatMode repeatMode = Audio291137.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio291137.this.loadShuffleMode();
                final Playlist loadedPlaylist = Audio291137_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio291137.this.playlist = loadedPlaylist;
                    Audio291137.this.playlist.repeatMode = repeatMode;
                    Audio291137.this.playlist.shuffleMode = shuffleMode;
                    Audio291137.this.syncServicePlaylist(Audio291137.this.playlist);
                    Audio291137.this.setupTrackList();
                    Audio291137.this.updateShuffleIndicator(Audio291137.this.loadShuffleMode());
                    Audio291137.this.updateRepeatIndicator(Audio291137.this.loadRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is saved back through
                    // the manager.
                    Audio291137.this.savePlaylistService();
                    if (updateService) {
                        Audio291137.this.audioService.setPlaylist(Audio291137.this.playlist);
                        Audio291137.this.audioService.startIndex = 0;
                    }
                    Audio291137.this.updateSeekBar();
                    // A paused service on this playlist resumes the blinking time.
                    if (Audio291137.this.audioService != null && Audio291137.this.isPlayingThisPlaylist() && Audio291137.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio291137.this.blinkTimer != null) {
                            Audio291137.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the resource
                // arrays.
                Audio291137.this.expandPlaylist();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but without saving, since expandPlaylist asked
                // the manager to save after expanding. The spinner is hidden even when no playlist
                // arrived.
                if (Audio291137.this.audioService == null || Audio291137.this.audioService.getPlaylist() != null && !Audio291137.this.audioService.getPlaylist().isSamePlaylist(Audio291137.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio291137.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio291137.this.loadShuffleMode();
                final Playlist expandedPlaylist = Audio291137_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio291137.this.playlist = expandedPlaylist;
                    Audio291137.this.playlist.repeatMode = repeatMode;
                    Audio291137.this.playlist.shuffleMode = shuffleMode;
                    Audio291137.this.syncServicePlaylist(Audio291137.this.playlist);
                    Audio291137.this.setupTrackList();
                    Audio291137.this.updateShuffleIndicator(Audio291137.this.loadShuffleMode());
                    Audio291137.this.updateRepeatIndicator(Audio291137.this.loadRepeatMode());
                    if (updateService) {
                        Audio291137.this.audioService.setPlaylist(Audio291137.this.playlist);
                        Audio291137.this.audioService.startIndex = 0;
                    }
                }
                Audio291137.this.hideRefreshButton();
            }
            else if (!"com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only ERROR_EXPANDING hides the spinner.
                        case ERROR_EXPANDING:
                            Audio291137.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
