/*
 * Runs an audio player screen that lists one playlist in a RecyclerView and drives playback
 * through a bound AudioService, plus cache bookkeeping through an AudioCacheService. The playlist
 * is either built straight from resource arrays or loaded and expanded by the
 * Audio291197_PlaylistManager service; that service answers by broadcast and hands the playlist
 * over through its static loaded-playlist slot. syncPlaylist then pushes the new playlist into the
 * playback service. Playback state comes back through AudioServiceReceiver, which updates the seek
 * bar, the time texts, the play/pause buttons and a blinking time label. Shuffle and repeat
 * choices are stored in a shared preferences file that getShuffleMode and getRepeatMode read
 * first. Setting a track as a sound takes a write-settings check, then a storage permission check,
 * with the request carried in pendingRequestCode and pendingRequestType.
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
 * PlaylistAdapter calls back into this activity with a row position for taps and context menus,
 * and that position is used directly as the playlist index. The three control-button handlers
 * share onClick, which tells them apart by view id.
 */
public class Audio291197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether a parent screen
     * exists for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the background colour from onToolbarSwatchReady; it is set only when a real colour
     * arrives (not -1) and is painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. It is saved and restored with the instance state, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it against the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Assigned in playbackConnection.onServiceConnected and set to null in onDestroy, so almost
     * every method checks it for null before use. A disconnect leaves the reference in place and
     * only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Assigned when cacheServiceConnection connects. CacheStatusTask and the cache context menu
     * groups use it directly; where it is null, download and delete fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Starts as -1; onCreate fills it once from ResourceHelper.getAppNameResId(this). The share
     * fallbacks hand it to ResourceHelper.getAppName to build the text.
     */
    int accentColor = -1;
    /**
     * onStart creates and registers each of these three receivers only while the field is null,
     * and onStop unregisters them and sets them back to null. This pairing keeps a second onStart
     * from registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Cancelled and set to null in onStop so a pending scan cannot touch the list after the screen
     * is hidden.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its text views, and onSaveInstanceState
     * reads the scroll position from its scrollview.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is restored in onCreate and re-applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Each of these track info strings feeds one section of dialog 2. A null or empty value hides
     * that section's heading, divider and text together. All of them survive recreation through
     * the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and saved as a parcelable,
     * so onCreate can tell that a fetch was under way. showTrackInfo, the progress dialog's cancel
     * and onDestroy clear it.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task for the progress dialog. Cancelling the dialog or destroying the
     * activity cancels it, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Compared by hasNewErrorHtml against a stream uri to decide whether live stream metadata is
     * fetched again. It is saved and restored with the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. It decides
     * between loading through the playlist manager and building the playlist in place, and it
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag. onCreate resets it to false on every creation.
     */
    private boolean expandPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu item whose action view is expanded to show progress. It is null until
     * onCreateOptionsMenu runs, and it stays null when refreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
     * under "NeedRefreshAction".
     */
    private boolean refreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK button and cancel reset it, and
     * onCreate uses it to choose a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be a different object from, or a different playlist
     * than, the one held by the service; isPlayingCurrentPlaylist compares the two with
     * isSamePlaylist.
     */
    private Playlist playlist;
    private CacheSession cacheConnection;
    /**
     * Sound request waiting on permissions, with -1 meaning none. The code is 1 for ringtone, 2
     * for notification sound and 3 for alarm sound, and the type holds the track index taken from
     * the context menu item id. The pair survives the trip to the system settings screen and back.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates once and reuses, so a new message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Active tint for controls and for the enabled shuffle/repeat icons; applyToolbarColors
     * replaces it from the theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    /**
     * Tint for the inactive shuffle/repeat icons. applyToolbarColors sets it to the theme's
     * secondary text colour, and it falls back to textColor when no toolbar theme resolves.
     */
    private int iconColor = -536870913;
    /**
     * Set when playbackConnection connects. onStop unbinds only when this is true, then resets it
     * together with serviceBindRequested.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already asked for but not yet connected, so onStart and playTrackAt do not
     * start a second bind in that gap.
     */
    private boolean serviceBindRequested = false;
    /**
     * These switches gate which sound and share entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; shareVisible decides whether the toolbar share action
     * stays in the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Views looked up lazily and cached. onStop drops titleView and seekBar so they are found
     * again after a restart, and playTrackAt drops titleView so updateSeekBar rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Current phase of the blinking time label; the blinker runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity. It lets the metadata callbacks post dialog
     * changes back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Background pass that brings cache entries for this screen's playlist in line with the files
     * on disk and with the service's playback state, then redraws the list if any entry changed.
     * The activity field is read without null checks, so it must be assigned before execute.
     * Cancelling stops the scan between items and suppresses the redraw.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio291197 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a cache service there is nothing to compare, so the result is
            // false.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            } else {
                // Both cache preferences are read once per run and applied to every item in the
                // loop.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // A bound playback service gets the full pass, which checks files, auto-downloads
                // queued items and fixes play states; the else branch only checks downloaded
                // files.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // While another playlist is playing, items are compared against the empty item
                    // instead of that playlist's track.
                    AudioItem audioItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop also stops once the task is cancelled; changed then keeps whatever
                    // was found up to that point.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded file counts as present only when caching is
                                    // enabled and a file exists at getItemPath for a non-empty
                                    // uri. With caching off, every item marked downloaded is
                                    // flipped back to not downloaded.
                                    boolean fileExists = cacheEnabled && (this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getItemPath(uri)).exists());
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download fires for QUEUED entries, but only for items that
                                // are cacheable and not live streams, passing false, false to
                                // download.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Each of these writes
                            // counts as a change, so the list is redrawn on every run while this
                            // playlist plays.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the downloaded-file check is made; play
                    // states are left as they are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded) {
                                boolean fileExists = cacheEnabled && (this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getItemPath(uri)).exists());
                                if (!fileExists) {
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can hand it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only if the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the "listening to" share text for one track. A track with a title gives "Title
     * (Artist, Album, Year)", leaving out empty parts, with " " plus the uri added for remote
     * items; for example "Song", artist "A" and year "1999" give "Song (A, 1999)". A track with no
     * title uses its uri alone, or "" when there is none. The result always goes through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = audioItem != null ? audioItem.title : "";
        if (audioItem != null && title != null && title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The brackets appear only when at least one of artist, album or year is non-empty,
            // and commas go only between parts that are present.
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasYear) {
                    title = title + year;
                }
                title = title + ")";
            }
            // A remote item also gets its uri, so the shared text carries a link to the stream or
            // file.
            if (audioItem.isRemote()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + audioItem.uri;
            }
        } else if (audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0) {
            title = "";
        } else if (audioItem != null) {
            title = audioItem.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the answers to the LOAD and EXPAND requests sent to Audio291197_PlaylistManager.
     * The playlist itself is taken from the manager's static getLoadedPlaylist rather than from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether the playback service gets the new playlist object as well as the
            // screen.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left alone when it is not bound, or when it already holds a
                // different playlist, so a track playing from elsewhere keeps going. With no
                // playlist or the same playlist, updateService stays true.
                if (Audio291197.this.audioService == null || Audio291197.this.audioService.getPlaylist() != null && !Audio291197.this.audioService.getPlaylist().isSamePlaylist(Audio291197.this.playlist)) {
                    updateService = false;
                }
                // The saved shuffle and repeat choices are laid over the loaded playlist, so the
                // user's current modes win over whatever the stored playlist carried.
                Playlist.RepeatMode repeatMode = Audio291197.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio291197.this.getShuffleMode();
                Playlist loadedPlaylist = Audio291197_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio291197.this.playlist = loadedPlaylist;
                    Audio291197.this.playlist.repeatMode = repeatMode;
                    Audio291197.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current index and playback state into the
                    // new object when the service holds the same playlist.
                    Audio291197.this.syncPlaylist(Audio291197.this.playlist);
                    Audio291197.this.refreshList();
                    Audio291197.this.setShuffleIcon(Audio291197.this.getShuffleMode());
                    Audio291197.this.setRepeatIcon(Audio291197.this.getRepeatMode());
                    // Stores the playlist again so the modes set above are persisted with it.
                    Audio291197.this.savePlaylist();
                    if (updateService) {
                        Audio291197.this.audioService.setPlaylist(Audio291197.this.playlist);
                        // Each place that hands a playlist to the service also resets startIndex
                        // to 0.
                        Audio291197.this.audioService.startIndex = 0;
                    }
                    Audio291197.this.updateSeekBar();
                    // If this playlist is paused in the service, the time label starts blinking
                    // again, as it does after a Paused broadcast.
                    if (Audio291197.this.audioService != null && Audio291197.this.isPlayingCurrentPlaylist()
                            && Audio291197.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio291197.this.blinker != null) {
                            Audio291197.this.blinker.start();
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the playlist is rebuilt from resources
                // through the EXPAND path.
                Audio291197.this.expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule for updating the service as in the loaded case above.
                if (Audio291197.this.audioService == null || Audio291197.this.audioService.getPlaylist() != null && !Audio291197.this.audioService.getPlaylist().isSamePlaylist(Audio291197.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio291197.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio291197.this.getShuffleMode();
                Playlist loadedPlaylist = Audio291197_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio291197.this.playlist = loadedPlaylist;
                    Audio291197.this.playlist.repeatMode = repeatMode;
                    Audio291197.this.playlist.shuffleMode = shuffleMode;
                    Audio291197.this.syncPlaylist(Audio291197.this.playlist);
                    Audio291197.this.refreshList();
                    Audio291197.this.setShuffleIcon(Audio291197.this.getShuffleMode());
                    Audio291197.this.setRepeatIcon(Audio291197.this.getRepeatMode());
                    if (updateService) {
                        Audio291197.this.audioService.setPlaylist(Audio291197.this.playlist);
                        Audio291197.this.audioService.startIndex = 0;
                    }
                }
                // The progress indicator is hidden after an expand even when no playlist came
                // back.
                Audio291197.this.hideRefreshItem();
            } else if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws on any
                // other value.
                String status = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING hides the progress indicator; other statuses are
                    // ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio291197.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Second step of the set-as-sound chain, after write-settings access. requestCode picks the
     * sound type (1 ringtone, 2 notification, 3 alarm) and requestType carries the track index.
     * Both are recorded first so the asynchronous permission paths can finish the request later.
     */
    private void ensureStoragePermission(int requestCode, int requestType) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = requestType;
        // When granted, the sound is set at once and the pending request is cleared below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a reason should be shown, the explanation dialog comes first,
            // and its OK button asks for the permission using the recorded request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Declining or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio291197.this.pendingRequestCode = -1;
                                Audio291197.this.pendingRequestType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio291197.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio291197.this.pendingRequestCode);
                                return;
                            default:
                                Audio291197.this.pendingRequestCode = -1;
                                Audio291197.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio291197.this.pendingRequestCode = -1;
                        Audio291197.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // Direct request; the pending fields stay set until onRequestPermissionsResult reads
            // and clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        } else if (requestCode == 1) {
            setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
        } else if (requestCode == 2) {
            setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
        } else if (requestCode == 3) {
            setAsSound(requestType, RingtoneManager.TYPE_ALARM);
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the max age in
     * milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is shown or being restored and
     * 86400000 ms, that is 24 hours, otherwise; onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.LOAD", null, this, Audio291197_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291197_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a track info request, possibly from a background callback. The task and pending
     * track are cleared right away so a later save does not restart the fetch, and the dialog work
     * is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        this.infoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                    Audio291197.this.removeDialog(3);
                    // Without stream metadata the dialog shows the item title only and no stream
                    // section.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio291197.this.trackInfoTitle = item.title;
                        Audio291197.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream's current song is appended after a blank line; for example
                        // "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Audio291197.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            Audio291197.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status shows as online. The lines below list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String status = streamMetadata.status != 0 ? Audio291197.this.getString(R.string.metadata_status_online) : Audio291197.this.getString(R.string.metadata_status_offline);
                        Audio291197.this.trackInfoShoutcast = status + lineSeparator + Audio291197.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + lineSeparator + Audio291197.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + lineSeparator + Audio291197.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + lineSeparator + Audio291197.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    }
                    // Artist, album and year are emptied so their sections stay hidden for this
                    // track.
                    Audio291197.this.trackInfoArtist = "";
                    Audio291197.this.trackInfoAlbum = "";
                    Audio291197.this.trackInfoYear = "";
                    Audio291197.this.trackInfoDescription = item.description;
                    Audio291197.this.trackInfoScrollY = 0;
                    Audio291197.this.showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy these fields into the dialog views.
                    Audio291197.this.showDialog(2);
                    Audio291197.this.hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with textColor; SEQUENTIAL and any other
     * value reset the shuffle drawable with the dimmer iconColor.
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen playlist and to the service's playlist, updates the
     * icon, persists the choice and optionally shows a toast. Callers from the options menu pass a
     * null message, so no toast appears.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        Playlist loadedPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the screen playlist right away and redraws the rows.
                // recyclerView is used unchecked here, so it must already be set up by onCreate.
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (this.audioService != null) {
            loadedPlaylist = this.audioService.getPlaylist();
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the screen
            // playlist, or when the screen has none. Turning shuffle off changes only the mode
            // flag and keeps the current order.
            if (shuffleMode != Playlist.ShuffleMode.SHUFFLE) {
            } else if (this.playlist == null || !loadedPlaylist.hasSameOrder(this.playlist)) {
                loadedPlaylist.shuffle();
            }
        }
        setShuffleIcon(shuffleMode);
        // The same preferences file and key are read by getShuffleMode. commit writes
        // synchronously, so the new mode is stored before this method returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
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

    /**
     * OFF shows the plain repeat icon in iconColor. ONE_TRACK shows the repeat-one icon in
     * textColor, and ALL_TRACKS shows the plain icon in textColor; the last setColorFilter call is
     * the one that takes effect.
     */
    private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the screen playlist, updates the icon and stores the
     * name under "REPEAT_MODE" for getRepeatMode. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        setRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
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
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and this screen's playlist is the one in the service;
     * exactly one of play and pause is visible after this call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when content is non-null and differs from lastErrorHtml. For example, with
     * lastErrorHtml null, any stream uri gives true. onPrepareDialog uses the result to choose
     * between fetching live metadata and showing the empty result.
     */
    private boolean hasNewErrorHtml(String content) {
        return content != null && !content.equals(this.lastErrorHtml);
    }

    /**
     * First step of the set-as-sound chain when the app may not change system settings. After an
     * explanation, OK opens the system write-settings screen for this package with request code
     * 50, and onActivityResult resumes the chain from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio291197.this.pendingRequestCode = -1;
                        Audio291197.this.pendingRequestType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        Audio291197.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio291197.this.pendingRequestCode = -1;
                        Audio291197.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio291197.this.pendingRequestCode = -1;
                Audio291197.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.SAVE", null, this, Audio291197_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291197_playlist.json");
        Audio291197_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands pl to the playback service. When the service already holds the same playlist, pl takes
     * over its current index and playback state so playback is not disturbed. If the service holds
     * a different playlist, the method returns and the service is left as it is.
     */
    private void syncPlaylist(Playlist pl) {
        if (this.audioService != null && pl != null) {
            Playlist loadedPlaylist = this.audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.checkState();
                // When the service's playlist already equals this.playlist, no index is copied;
                // only the playback state is taken over below.
                if (!loadedPlaylist.isEqualTo(this.playlist)) {
                    if (!loadedPlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    int currentIndex = loadedPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the
                    // service is playing in pl; otherwise the item is searched in pl, first by item
                    // and then by uri, and -1 means it was not found.
                    if (!pl.isValidIndex(currentIndex) || !AudioItem.areSame(pl.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index still invalid after the search leaves pl's own current index in
                    // place.
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied in, so rows show playing or paused correctly after
                // a reload.
                pl.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(pl);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the player controls. An argument of -1 resolves textColor from the toolbar theme,
     * and any other value is used as is. iconColor becomes the theme's secondary text colour, with
     * textColor passed as its fallback. onCreate calls this with -1, and onToolbarSwatchReady
     * calls it with the swatch's foreground colour.
     */
    private void applyToolbarColors(int textColorSrc) {
        if (textColorSrc == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If no toolbar theme resolves, textColor keeps its previous value.
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = textColorSrc;
        }
        this.iconColor = this.textColor;
        int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryTheme), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.textColor);
        }
    }

    /**
     * Starts SetRingtoneService to set track position as the sound of the given RingtoneManager
     * type. The request fails with a toast when external storage is not mounted, when there is no
     * playlist, for an invalid index or null item, or for a live stream.
     */
    private void setAsSound(final int position, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; if the layout has no such view, the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays track index. The screen playlist's cursor moves first, then the item is fetched
     * through the adapter, the playlist is handed to the service, and a play intent carries
     * TRACK_INDEX. Nothing plays when the adapter has no item at that index or no service is bound
     * yet.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter set by refreshList is a PlaylistAdapter; any other adapter type would make
        // this cast throw.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Auto-play is switched off so that only the explicit TRACK_INDEX in the intent starts
            // playback.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the now playing
            // text again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested stops onStart from binding a second time before the
                // connection arrives.
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types used here to their display names. Any other value
     * throws IllegalArgumentException, so callers must pass only these types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * compared.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and types, then save it. A placeholder with this playlist's id, current modes
     * and class name goes into the static slot first. The result arrives as PLAYLIST_EXPANDED, or
     * as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291197_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio291197/playlist_773949_703316_291197";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // Unlike the in-place build in onCreate, this placeholder carries no tracks; the resource
        // ids travel as intent extras instead.
        Audio291197_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291197_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291197_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291197_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291197_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291197_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PlaylistManagerReceiver calls hideRefreshItem.
        showRefreshItem();
    }

    /**
     * Points the list at this.playlist, creating the adapter on first use and swapping the
     * playlist in afterwards. It then scrolls back to the row stored by savePosition and handles a
     * pending auto-start.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio291197));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.expandPending && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist, so an ongoing session on this playlist is not interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                this.expandPending = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode and defaults to OFF. getString returns the default name when the
     * key is missing, so the playlist and service fallbacks matter only when getSharedPreferences
     * returns null. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it; -1 (no row fully
     * visible) is stored as 0. With a playlist, the playback state name and current index are
     * saved too.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible == -1 ? 0 : firstVisible;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both the service and the screen playlist exist and the service holds the same
     * playlist; most transport actions in this class depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * On API 23 and later, changing system settings needs the special write-settings grant;
     * earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager also counts as cellular.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Refreshes the seek bar and the time texts from the service. The bar is enabled only while
     * this playlist is the service's. Once prepared, max becomes the duration, a position of -1
     * shows as 0:00, and progressUpdater is scheduled while playing. The seek bar is looked up
     * again on every call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                int position;
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when the cached view was dropped, which happens
                    // after onStop or playTrackAt.
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // This starts the one-second refresh loop in progressUpdater.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on. The service seeks only when it plays this
                        // playlist, but the time label follows the thumb in either case.
                        if (fromUser && Audio291197.this.audioService != null) {
                            if (Audio291197.this.isPlayingCurrentPlaylist()) {
                                Audio291197.this.audioService.seekTo(progress);
                            }
                            Audio291197.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause buttons are switched to match the service's current playing
                // state.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // With no service, or another playlist playing, the bar is shown disabled.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Updates the seek bar and current time each tick and reschedules itself every 1000 ms while
     * the service is playing. The loop ends once playback stops or pauses; a later Playing state
     * goes through updateSeekBar, which starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Audio291197.this.audioService != null && Audio291197.this.seekBar != null) {
                position = Audio291197.this.audioService.getPosition();
                if (position != -1) {
                    Audio291197.this.seekBar.setProgress(position);
                    Audio291197.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio291197.this.seekBar.setProgress(position);
                    Audio291197.this.setCurrentTimeText("0:00");
                }
                if (Audio291197.this.audioService.isPlaying()) {
                    Audio291197.this.seekBar.postDelayed(Audio291197.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Turns playback service broadcasts into UI updates. Broadcasts are ignored unless this
     * screen's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio291197.this.isPlayingCurrentPlaylist()) {
                String text;
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name a PlaybackState constant; it is
                    // ignored otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(text);
                    if (state == null) {
                        return;
                    }
                    // Preparing shows the pause button and resets time to 0:00. Stopped resets
                    // time and shows the play button. Playing refreshes the seek bar. Paused
                    // blinks the time label. The first three also stop the blinker and force the
                    // label visible, so it never stays hidden mid-blink.
                    switch (state) {
                        case Preparing:
                            if (Audio291197.this.audioService != null) {
                                Audio291197.this.setTitleText(Audio291197.this.audioService.getNowPlayingText());
                            }
                            Audio291197.this.updatePlayPauseButtons(true);
                            if (!(Audio291197.this.blinker == null || Audio291197.this.currentTimeView == null)) {
                                Audio291197.this.blinker.stop();
                                Audio291197.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio291197.this.seekBar != null) {
                                Audio291197.this.seekBar.setProgress(0);
                            }
                            Audio291197.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio291197.this.seekBar == null) {
                                Audio291197.this.seekBar = (SeekBar) Audio291197.this.findViewById(R.id.seekbar);
                            }
                            if (Audio291197.this.seekBar != null) {
                                Audio291197.this.seekBar.setProgress(0);
                            }
                            Audio291197.this.setCurrentTimeText("0:00");
                            Audio291197.this.updatePlayPauseButtons(false);
                            if (!(Audio291197.this.blinker == null || Audio291197.this.currentTimeView == null)) {
                                Audio291197.this.blinker.stop();
                                Audio291197.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already reads the no_track
                            // string, which is left in place.
                            if (Audio291197.this.statusText != null && !Audio291197.this.statusText.equals(Audio291197.this.getString(R.string.no_track))) {
                                Audio291197.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            Audio291197.this.updateSeekBar();
                            Audio291197.this.updatePlayPauseButtons(true);
                            if (!(Audio291197.this.blinker == null || Audio291197.this.currentTimeView == null)) {
                                Audio291197.this.blinker.stop();
                                Audio291197.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio291197.this.updatePlayPauseButtons(false);
                            if (Audio291197.this.blinker != null) {
                                Audio291197.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so every handled state change redraws the list.
                    RecyclerView.Adapter adapter = Audio291197.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio291197.this.seekBar != null) {
                        // A missing extra is read as position 0.
                        int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        Audio291197.this.seekBar.setProgress(seekPosition);
                        Audio291197.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, with a title that is not
                    // no_track, the new text is replaced by an empty string; for example a late
                    // "Song A" after a stop leaves the title blank.
                    if (text == null || text.length() == 0) {
                        text = Audio291197.this.getString(R.string.no_track);
                    } else if (Audio291197.this.audioService != null && Audio291197.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio291197.this.statusText != null && !Audio291197.this.statusText.equals(Audio291197.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio291197.this.setTitleText(text);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the track title line; a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio291197.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Connects the screen to the playback service. A service with no or an empty playlist receives
     * this screen's playlist. One holding the same playlist is adopted, so the screen shows the
     * service's index and state. One holding a different playlist is left alone. The icons are
     * then redrawn from the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, which is read once here.
            Audio291197.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio291197.this.serviceBound = true;
            Audio291197.this.updateSeekBar();
            if (Audio291197.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio291197.this.blinker != null) {
                    Audio291197.this.blinker.start();
                }
            }
            if (!(Audio291197.this.playlist == null || Audio291197.this.audioService == null)) {
                Playlist playlist = Audio291197.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio291197.this.audioService.setPlaylist(Audio291197.this.playlist);
                    Audio291197.this.audioService.startIndex = 0;
                    Audio291197.this.audioService.setAutoPlay(false);
                } else if (Audio291197.this.playlist.isSamePlaylist(playlist)) {
                    Audio291197.this.playlist = playlist;
                    Audio291197.this.audioService.startIndex = 0;
                    Audio291197.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio291197.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A pending auto-start runs once the service is available and then clears.
                if (Audio291197.this.expandPending) {
                    Audio291197.this.playTrackAt(0);
                    Audio291197.this.expandPending = false;
                }
            }
            Audio291197.this.setShuffleIcon(Audio291197.this.getShuffleMode());
            Audio291197.this.setRepeatIcon(Audio291197.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio291197.this.serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it is stored and immediately asked to requestPlay with this
     * screen's cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio291197.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio291197.this.cacheBound = true;
            Audio291197.this.cacheService.requestPlay("Audio291197_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio291197.this.cacheBound = false;
            Audio291197.this.cacheConnection = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; for example, with
     * blinkOn false the label hides and blinkOn becomes true for the next tick. It is started on
     * Paused and stopped in the other playback states and in onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            boolean nextBlinkOn = false;
            if (Audio291197.this.currentTimeView != null) {
                if (Audio291197.this.blinkOn) {
                    Audio291197.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio291197.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                if (!Audio291197.this.blinkOn) {
                    nextBlinkOn = true;
                }
                Audio291197.this.blinkOn = nextBlinkOn;
            }
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Analytics identify this screen by its activity title, with "Audio" as the type.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291197_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The item id of every entry is the track index position, which onContextItemSelected reads back with
     * getItemId. Groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position gives an empty menu. An item that cannot be read still gets the
        // sound and share entries, but under a generic header and without track info.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone entries also require isCellular, matching the check in setAsSound.
            if (this.ringtoneEnabled && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int currentIndex) {
        // Negative positions are ignored, so a tap on a row without a valid position does nothing.
        if (currentIndex >= 0) {
            playTrackAt(currentIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code is not
        // used; canWriteSettings decides. If access is now granted, the chain continues to the
        // storage permission, and otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Handles the music control buttons by view id: play, pause, stop, previous, next, and the
     * shuffle and repeat toggles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            int currentIndex;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this screen's playlist to the service and asks for its
                    // current index, or index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next go to the service. Otherwise
                // only the screen playlist's cursor moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the
                // playlist's.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String message;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        return;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        return;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches track context menu actions. The group id picks the action and the item id is the
     * track index, as set up by onCreateTrackContextMenu. An item id of -1 and unknown groups go
     * to the superclass. Every handled group returns true even if nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Used by groups 16 to 18 as a flag: it stays 1 only when this playlist is active and
        // isCurrentIndex accepts the index.
        int isCurrent = 1;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        String shareText;
        Intent intent;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 start the set-as-sound chain: write-settings access first where
            // needed, then the storage permission, then setAsSound.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        // Shares one track's text. When the built text is empty, the app name is
                        // shared instead.
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.accentColor));
                            }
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The track is parked in pendingTrack; onPrepareDialog(3) reads it and
                        // starts the matching info task.
                        this.pendingTrack = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    // Group 11 downloads a cacheable, non-live item with autoplay, and group 12
                    // does the same without autoplay. When no cache service is bound, an intent
                    // with the AUTOPLAY extra is sent instead.
                    if (!(item == null || !item.isCacheable() || item.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true);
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
                return true;
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (!(item == null || !item.isCacheable() || item.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, false);
                        } else {
                            intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Cancelling a download needs a bound cache service; without one nothing
                        // happens.
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
                // Groups 14 and 15 both play the track through playTrackAt.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause applies only when the index is the current track of the playlist the
                    // service is playing; any other row is ignored.
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        isCurrent = 0;
                    }
                    if (isCurrent != 0) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        isCurrent = 0;
                    }
                    if (isCurrent != 0) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        // Stop follows the same rule as pause: only the current track of the
                        // playing playlist is acted on.
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    int redraw;
                    // Rewind seeks the service to 0 for the current track and resets stored cache
                    // progress for any track. The rows redraw whenever something was reset.
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        isCurrent = 0;
                    }
                    if (isCurrent != 0) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        redraw = 1;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        redraw = 1;
                    } else {
                        redraw = 0;
                    }
                    if (redraw != 0) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached file directly when the cache service is bound, or by
                        // a DELETE intent otherwise.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and the list, restores saved
     * state, then gets the playlist. If the manager is still loading, its broadcast finishes the
     * job. An expandable playlist is loaded through the manager; otherwise it is built from the
     * resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291197_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If inflating the controls stub gives no view, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ResourceHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // Keys must match those written in onSaveInstanceState. restoringTrackInfo is true when a track info
        // request or dialog must be restored.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // For example, a recreation during a fetch has pendingTrack set, so this is true even
            // though the dialog was not yet showing.
            restoringTrackInfo = this.pendingTrack != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.expandPending = false;
        // When the manager is already busy, no second request is sent; the broadcast from the
        // running request fills the list. Expandability is worked out again only on a fresh start,
        // not restored.
        if (Audio291197_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291197_track_types, R.array.Audio291197_track_files);
                this.refreshAction = this.playlistExpandable;
            }
            if (Audio291197_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291197_track_types, R.array.Audio291197_track_files);
            if (this.playlistExpandable) {
                this.refreshAction = true;
                long maxAgeMillis = 0;
                // 0 is passed while track info is shown or restored, and 86400000 ms, that is 24
                // hours, otherwise.
                if (!(this.showingTrackInfo || restoringTrackInfo)) {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks come straight from the four resource arrays, and the list
                // is filled right away without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio291197/playlist_773949_703316_291197";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio291197_track_files, R.array.Audio291197_track_titles, R.array.Audio291197_track_descriptions, R.array.Audio291197_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshList();
            }
        }
        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours are applied now; onToolbarSwatchReady may override them later.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A background of -1 leaves the controls bar colour as it was. The foreground is passed on,
     * and -1 there means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                ((LinearLayout) musicControls).setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the indeterminate progress shown while
     * info loads. The framework keeps a created dialog until removeDialog, and onPrepareDialog
     * runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio291197.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio291197.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next request builds it fresh. With no task running,
                        // cancel does nothing here.
                        if (Audio291197.this.infoTask != null) {
                            Audio291197.this.infoTask.cancel(true);
                            Audio291197.this.infoTask = null;
                            Audio291197.this.pendingTrack = null;
                            Audio291197.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the saved modes before each menu display;
     * unknown repeat values check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share action as an always-visible icon or removes it, and keeps the refresh item
     * only for expandable playlists. A progress request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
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
        if (this.refreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList can return to the
                // same row.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise handled stays false
                // and the superclass gets the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                String shareText;
                // Share prefers the service's now playing text when its player is prepared,
                // skipping the no_track text and adding the uri for remote items. Otherwise it
                // uses the screen playlist's current track, and finally the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getAppName(this, this.accentColor)) : nowPlaying;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is handled even without a service, so the item is never passed on.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService with the START action, registers the playback, ringtone and playlist
     * receivers once, then refreshes the seek bar. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        Intent intent;
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds once; serviceBindRequested covers the gap until onServiceConnected sets
        // serviceBound.
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value onClick sends with play.
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The playback receiver listens for state, now playing text, position, track and error
        // broadcasts.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * For an expandable playlist, coming back refreshes ads and redoes the last manager step: an
     * EXPANDED status expands again, and a SAVED status loads with an 86400000 ms (24 hour) max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291197_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Saves the dialog, title and menu flags under the keys onCreate reads. The pending track is
     * written only when set, and the scroll offset is taken from the live view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves an expandable playlist unless a save is already running, and cancels the cache scan.
     * It unbinds and resets both bind flags so the next onStart binds again, unregisters the
     * receivers, drops the cached views and hides the progress indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio291197_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blinker so no runnable
     * touches the views after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        this.blinker.stop();
    }

    /**
     * Stores the list position on every pause so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Before dialog 2 shows, copies the track info fields into its views; before dialog 3 shows,
     * starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View findViewById;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_heading);
                findViewById = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section's heading, divider and text are shown or hidden together,
                // based on whether its field is non-empty.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.album_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                findViewById = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio291197.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the parked track; a missing track posts the unable-to-get-info
            // task instead.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                // Live streams use MetadataTask only when hasNewErrorHtml accepts the uri;
                // otherwise the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewErrorHtml(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        MetadataTask.ResultListener streamCallback = new Audio291197MetadataListener(this, audioItem);
                        MetadataTask streamInfoTask = new MetadataTask(streamCallback);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Other tracks use AssetInfoTask for packaged assets and UrlInfoTask for
                    // everything else; both report through Audio291197TrackInfoCallback.
                    this.pendingTrack = audioItem;
                    TrackInfoListener metadataCallback = new Audio291197TrackInfoCallback(this, audioItem);
                    // Asset paths get the playlist folder as a prefix when this.playlist is set
                    // and its folder is non-empty, for example folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        this.infoTask = assetInfoTask;
                        try {
                            String assetName = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            // openFd throws IOException for a missing asset. The catch clears the
                            // task and pending track, then posts Audio291197ShowTrackInfoTask for
                            // the item.
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio291197ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(metadataCallback);
                        this.infoTask = urlInfoTask;
                        urlInfoTask.execute(audioItem.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio291197UnableToGetTrackInfoTask(this));
            }
        }
    }

    /**
     * Codes 1 to 3 finish a set-as-sound request on grant, using the track index kept in
     * pendingRequestType. The pending fields are cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }
}
