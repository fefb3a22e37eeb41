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

public class Audio291144 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Resource id of the app name, -1 until onCreate resolves it once through ResourceHelper; both
     * share paths pass it to getAppName for their fallback message.
     */
    int appNameResId = -1;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and list position, remembered while
     * a permission dialog or the system write-settings screen is open. A cancel, denial or
     * completed request puts both back to -1, and onActivityResult resumes the flow only when both
     * differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Name handed to audioCacheService.requestPlay as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio291144_cache.dat";
    /**
     * File name sent with every load, save and expand request to Audio291144_PlaylistManager, so
     * all three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio291144_playlist.json";
    /**
     * Named preferences file read by getShuffleMode and getRepeatMode and written by
     * setShuffleMode and setRepeatMode; the list scroll position goes to the activity's own
     * getPreferences file instead.
     */
    private static final String PREFS_FILENAME = "com.melnedex.pbdsmguiyw.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys for the activity preferences written by saveListPosition; of these, only LIST_INDEX_KEY
     * is read back here, by refreshList.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog fields, its pending fetch, the status line and the refresh-icon flags survive
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_STREAM_HTML_KEY = "LastBad7Html";
    private static final String PROGRESS_VISIBLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it set, so callers test it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * Request to start track 0 once playback becomes possible; onCreate clears it, and refreshList
     * or onServiceConnected consume it and reset it to false.
     */
    private boolean pendingPlay;
    private boolean retainingConfig = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string to decide whether a stopped state blanks
     * the title.
     */
    private String statusText;

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Set in onCreate from Playlist.isExpandable; when true the playlist comes from the manager
     * service, the refresh menu item is offered, and onStop and onRestart save, reload or
     * re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Refresh action item, captured in onCreateOptionsMenu only when refreshNeeded is set; null
     * otherwise and before the menu exists.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Records that showRefreshIcon ran before the menu existed, so onCreateOptionsMenu can expand
     * the action view later; it is also carried across recreation.
     */
    private boolean progressRequested;
    private boolean refreshNeeded;

    /**
     * One checker shared by every instance; isParentReachable delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Playlist shown in the list; it may be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist = null;

    private CacheSession cacheConnectionHolder = null;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView trackTitleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * Initial tint values, used until applyToolbarColors computes them from the toolbar theme or
     * the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Context menu group ids

    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Both click groups play the track at the item's position through playTrackAt.
     */
    private static final int GROUP_CLICK_CURRENT = 14;
    private static final int GROUP_CLICK_PREVIOUS = 15;

    /**
     * Cache groups act on the item's uri through audioCacheService, or through AudioCacheService
     * intents when it is not bound; live streams and uncacheable items are skipped by play and
     * download.
     */
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_DELETE = 13;

    /**
     * QUICK_PLAY and QUICK_STOP act only when this playlist is the service's and the position is
     * its current index; QUICK_RESTART also resets cached progress for other rows, and
     * QUICK_DELETE works on any row.
     */
    private static final int GROUP_QUICK_PLAY = 16;
    private static final int GROUP_QUICK_STOP = 17;
    private static final int GROUP_QUICK_RESTART = 18;
    private static final int GROUP_QUICK_DELETE = 19;

    /**
     * serviceBindRequested is raised before bindService so a second onStart does not bind again
     * while the connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Menu switches, all true here; each is tested both when the context menu is built and again
     * when its item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;

    // Track info stuff
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; OK or cancel clears it,
     * and it is saved so onCreate can restore the state and request a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by onPrepareDialog for dialog 2; a null or empty field hides its heading,
     * divider and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; dialog 3 reads it to start the matching task, and it
     * is parcelled into the bundle so a recreation during the fetch is noticed in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewHtml; while it equals a live stream's uri, onPrepareDialog shows that
     * stream's info without starting a MetadataTask. Being volatile, a write made on another
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed it;
     * showTrackInfo and the error paths of onPrepareDialog use it for dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    private static boolean initialized = true;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    // Toggles the current time text while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if ( null != currentTimeView ) {
                if ( blinkOn ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                // Flipped after the visibility is applied, so successive ticks alternate shown and
                // hidden; the Preparing, Playing and Stopped handlers stop the blinker and force
                // the view visible again.
                blinkOn = !blinkOn;
            }
        }
    });

    public Audio291144() {
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * any of artist, album and year follow in parentheses, comma-separated and skipping empty
     * ones: title Song, no artist, album Best, year 1999 gives Song (Best, 1999), and a remote
     * item then gets a space and its uri appended. Without a title only the uri is used, with no
     * parentheses. A null item, or one with neither title nor uri, gives listening_to formatted
     * with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (null != artist && artist.length() > 0);
                boolean haveAlbum = (null != album && album.length() > 0);
                boolean haveYear = (null != year && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (haveArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (haveAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // The uri is added only for remote items; the title is non-empty on this branch,
                // so the separating space is always added.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the music controls. Everything, errors included, is
     * dropped unless isCurrentPlaylistPlaying holds, so a service busy with another playlist does
     * not touch this screen; state changes also redraw the list so the row indicators follow the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ( isCurrentPlaylistPlaying() ) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an exact PlaybackState name; a null or unknown name
                    // is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
                    if ( null == state ) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the now-playing text, puts the pause button up, stops
                        // the blinker with the time visible, and rewinds the bar and the time
                        // label to 0:00.
                        case Preparing:
                            if ( null != audioService ) {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons( true );
                            if ( ( null != blinkHelper ) && ( null != currentTimeView ) ) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility( ImageView.VISIBLE );
                            }
                            if ( null != seekBar ) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            break;
                        // Playing lets updateSeekBar reload the maximum, position and total time
                        // and start the once-a-second progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            if ( ( null != blinkHelper ) && ( null != currentTimeView ) ) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility( ImageView.VISIBLE );
                            }
                            break;
                        // Paused makes the current time blink until another state arrives.
                        case Paused:
                            updatePlayPauseButtons( false );
                            if ( null != blinkHelper ) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            // onStop clears seekBar, so it is looked up again here before being
                            // reset.
                            if ( null == seekBar ) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if ( null != seekBar ) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            updatePlayPauseButtons( false );
                            if ( ( null != blinkHelper ) && ( null != currentTimeView ) ) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility( ImageView.VISIBLE );
                            }
                            // A stopped track blanks the title unless the title already shows the
                            // no_track placeholder, which is left in place; a null statusText also
                            // leaves the title untouched.
                            if ( ( null != statusText )
                                    && ( !statusText.equals( getString( R.string.no_track ) ) ) ) {
                                setTrackTitle( "" );
                            }
                            break;
                    }
                    // recyclerView is assigned in onCreate, and receivers are registered only
                    // later in onStart, so it is set by the time any broadcast arrives.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( null != adapter ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals( action ) ) {
                    // The SEEK_POSITION extra defaults to 0 and uses the same units as the seek
                    // bar's maximum, which updateSeekBar takes from getDuration; TimeFormatter
                    // turns it into the time label.
                    if ( null != seekBar ) {
                        int position = intent.getIntExtra( "com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                } else if ( "com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                    String nowPlaying = intent.getStringExtra( "com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT" );
                    // An empty text shows the no_track placeholder. A real text arriving while the
                    // service is stopped is blanked when the title already holds real text,
                    // matching the Stopped case, so the title does not come back after stopping.
                    if ( null == nowPlaying || nowPlaying.length() == 0 ) {
                        nowPlaying = getString( R.string.no_track );
                    } else if ( ( null != audioService )
                            && ( AudioService.PlaybackState.Stopped == audioService.getPlaybackState() ) ) {
                        if ( ( null != statusText )
                                && ( !statusText.equals( getString( R.string.no_track ) ) ) ) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle( nowPlaying );
                } else if ( "com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals( action ) ) {
                } else if ( "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals( action ) ) {
                    // Errors replace the title; a missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra( "com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE" );
                    if ( null != errorMessage ) {
                        setTrackTitle( errorMessage );
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ( "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    /**
     * Takes the manager service's results. LOADED and EXPANDED both adopt
     * Audio291144_PlaylistManager.getLoadedPlaylist, reapply the stored shuffle and repeat modes,
     * attach the playlist to the service and redraw; LOADED also saves it back, and NOT_LOADED
     * falls back to expanding from resources. EXPANDED and an ERROR_EXPANDING status end the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; it is also true when the service holds no playlist at all, which lets
                // the new one be installed there.
                boolean isAudioServicePlaylist = ( null != audioService )
                        && ( ( null == audioService.getPlaylist() )
                        || audioService.getPlaylist().isSamePlaylist( playlist ) );

                // The modes come from the preferences file and overwrite whatever the loaded
                // playlist carried, so the user's last choice wins over the stored playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot; savePlaylist and
                // expandPlaylist fill the same slot in the other direction. A null result leaves
                // the current playlist untouched.
                Playlist pl = Audio291144_PlaylistManager.getLoadedPlaylist();
                if ( null != pl ) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist( playlist );
                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // Saving right after the load writes the reapplied modes back to the playlist
                    // file.
                    savePlaylist();
                    if ( isAudioServicePlaylist ) {
                        audioService.setPlaylist( playlist );
                        // Installs the new instance in the service and resets its start index, so
                        // the service plays from the refreshed track list.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the blinking time resumes now
                    // that the views have been refreshed.
                    if ( ( null != audioService )
                            && isCurrentPlaylistPlaying()
                            && ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) ) {
                        if ( null != blinkHelper ) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources; the
                // outcome comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean isAudioServicePlaylist = ( null != audioService )
                        && ( ( null == audioService.getPlaylist() )
                        || audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio291144_PlaylistManager.getLoadedPlaylist();
                if ( null != pl ) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist( playlist );
                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if ( isAudioServicePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when no playlist came back, so the refresh animation stops either
                // way.
                hideRefreshIcon();
            } else if ( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if ( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusName = intent.getStringExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS" );
                if ( null != statusName ) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; of the known statuses, only ERROR_EXPANDING is
                    // acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Second stage of the set-as-sound flow, reached once write-settings access is available:
     * checks WRITE_EXTERNAL_STORAGE and either applies the sound at once or asks for the
     * permission, showing an explanation first when the platform says a rationale is due. The
     * request code doubles as the sound type (1 ringtone, 2 notification, 3 alarm), so
     * onRequestPermissionsResult can finish the job with pendingPosition.
     */
    private void requestRingtonePermission( int requestCode, int position ) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        // Both dialog buttons share this listener; only the positive one goes on
                        // to the system request, using the code saved above, and any other button
                        // drops the pending request.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio291144.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            }
        } else {
            // Already granted: the code is mapped to a RingtoneManager type and applied now; an
            // unknown code does nothing, and the pending fields are cleared either way.
            switch ( requestCode ) {
                case 1:
                    setAsRingtone( position, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setAsRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setAsRingtone( position, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio291144_PlaylistManager to load the saved playlist file, passing the given age
     * limit in milliseconds; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes 0 when restoring track-info state and 24*60*60*1000 otherwise,
     * the same 86400000 that onRestart passes.
     */
    private void loadPlaylistAfter( long maxAgeMilliseconds ) {
        Intent intent = new Intent(
                "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.action.LOAD",
                null, this, Audio291144_PlaylistManager.class );
        intent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
        startService( intent );
    }

    /**
     * Connection for AudioService. On connect it syncs the seek bar and blinker with the service,
     * then reconciles playlists: a service with no or an empty playlist receives this one without
     * autoplay; a service already on the same playlist is kept, and this activity and its adapter
     * switch to the service's instance so both share one current index and state; a service on a
     * different playlist is left alone. A pending play then starts track 0, and the shuffle and
     * repeat indicators are redrawn from the preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the bind completes makes the time blink straight away.
            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                if ( null != blinkHelper ) {
                    blinkHelper.start();
                }
            }
            if ( null != playlist && null != audioService ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( null == servicePlaylist || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                } else {
                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( null != adapter ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                // pendingPlay is consumed here only when a playlist exists; otherwise it stays set
                // for refreshList.
                if ( pendingPlay ) {
                    final int currentTrackIndex = 0;
                    playTrackAt( currentTrackIndex );
                    pendingPlay = false;
                }
            }
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: stores the service, marks it bound and asks it to
     * requestPlay the cache file; on disconnect the bound flag and cacheConnectionHolder are
     * cleared, while audioCacheService keeps its value.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay( CACHE_FILENAME );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };

    private boolean cacheServiceBound;
    /**
     * Null until the cache connection completes; until then, context-menu cache actions fall back
     * to sending intents to AudioCacheService, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Reconciles the cache service's records with this playlist off the main thread and reports
     * whether any record changed; onPostExecute then redraws the list. The activity field must be
     * set before execute, since doInBackground reads the playlist and both services through it,
     * and it returns false when the playlist or the cache service is missing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio291144 activity;

        @Override
        protected final Object doInBackground( Object[] args ) {
            boolean modified = false;
            if ( ( null != activity.playlist ) && ( null != activity.audioCacheService ) ) {
                // poweredConnected holds the cache-enabled setting and wifiConnected the
                // auto-download setting; while caching is disabled, every record marked downloaded
                // is treated as missing below.
                boolean poweredConnected = CachePreferences.isCacheEnabled();
                boolean wifiConnected = CachePreferences.isAutoDownloadEnabled();
                if ( null != activity.audioService ) {
                    boolean isCurrent = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // AudioItem.empty() is used as the current item when the service plays another
                    // playlist; isCurrent is false then, so the current-item branches are skipped
                    // anyway.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count; i++ ) {
                        // Checked for each track, so cancel(true) from onStop stops the scan
                        // between items.
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean audioItemIsCurrent = item.isSameAs( currentItem );
                            if ( activity.audioCacheService.hasItem( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if ( cacheItem.downloaded ) {
                                    boolean forcedDelete;
                                    // A downloaded record whose file is gone, or any downloaded
                                    // record while caching is disabled, is flipped to not
                                    // downloaded and counts as a change.
                                    boolean cachedFileExists = poweredConnected
                                            && ( null != activity.audioCacheService )
                                            && ( null != uri ) && ( uri.length() > 0 )
                                            && ( new File( activity.audioCacheService.getItemPath( uri ) ).exists() );
                                    if ( !cachedFileExists ) {
                                        activity.audioCacheService.setItemDownloaded( uri, false );
                                        forcedDelete = true;
                                    } else {
                                        forcedDelete = false;
                                    }
                                    modified |= forcedDelete;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start a background download when auto-download is
                                // on, skipping live streams and uncacheable items; otherwise a
                                // record still marked PLAYING or STREAMING is reset to STOPPED
                                // unless it is the service's current item on this playlist.
                                if ( wifiConnected && ( cacheState == CacheItem.CacheState.QUEUED ) ) {
                                    if ( item.isCacheable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.download( item.uri, false, false );
                                    }
                                } else if ( ( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ) ) {
                                    if ( !( isCurrent && audioItemIsCurrent ) ) {
                                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                        modified = true;
                                    }
                                }
                            }
                            // The service's current item then gets STREAMING, PLAYING or PAUSED
                            // from the live service state, whether or not it already had a cache
                            // record; a stopped service changes nothing here.
                            if ( isCurrent && audioItemIsCurrent ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
                                        modified = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the missing-file check runs; play states
                    // are left alone.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( activity.audioCacheService.hasItem( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if ( cacheItem.downloaded ) {
                                    boolean forcedDelete;
                                    boolean cachedFileExists = poweredConnected
                                            && ( null != activity.audioCacheService )
                                            && ( null != uri ) && ( uri.length() > 0 )
                                            && ( new File( activity.audioCacheService.getItemPath( uri ) ).exists() );
                                    if ( !cachedFileExists ) {
                                        activity.audioCacheService.setItemDownloaded( uri, false );
                                        forcedDelete = true;
                                    } else {
                                        forcedDelete = false;
                                    }
                                    modified |= forcedDelete;
                                }
                            }
                        }
                    }
                }
            } else if ( null != activity.playlist ) {
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // doInBackground returns a Boolean on every path; the list is redrawn only when
            // something changed and the task was not cancelled.
            boolean modified = (Boolean) result;
            if ( ( !isCancelled() ) && modified ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( null != adapter ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shows the current playlist: the first call creates the PlaylistAdapter with this activity as
     * its click and menu listener, later calls swap the playlist into the existing adapter. It
     * then scrolls to the index saved by saveListPosition, defaulting to 0, and finally consumes
     * pendingPlay once a service is available.
     */
    private void refreshList() {
        if ( null != recyclerView ) {
            if ( null == recyclerView.getAdapter() ) {
                recyclerView.setAdapter( new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio291144 ) );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist( playlist );
                }
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( null != prefs ) {
                int listIndex;
                listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if ( null != layoutManager ) {
                    layoutManager.scrollToPosition( listIndex );
                }
            }
            // Track 0 starts only when the service is stopped, or paused on a different playlist;
            // with a service present pendingPlay is cleared either way, and without one it stays
            // set for onServiceConnected.
            if ( pendingPlay && ( null != playlist ) ) {
                if ( null != audioService ) {
                    boolean isAudioService = playlist.isSamePlaylist( audioService.getPlaylist() );
                    if ( audioService.isStopped()
                            || ( audioService.isPaused() && !isAudioService ) ) {
                        playTrackAt( 0 );
                    }
                    pendingPlay = false;
                }
            }
        }
    }

    /**
     * Plays one row: marks it current in the playlist, gives the playlist to the service and sends
     * the service's play action with TRACK_INDEX set to the position. The item is looked up
     * through the adapter, so without an adapter, an item or a service nothing is sent, although
     * the current index has already moved. Clearing trackTitleView makes the next updateSeekBar
     * write the now-playing text again; the play intent doubles as the bind intent when the
     * service is not bound, otherwise the seek bar is refreshed now.
     */
    private void playTrackAt( int position ) {
        if ( null != playlist ) {
            playlist.setCurrentIndex( position );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ( null != adapter ) ? adapter.getItem( position ) : null;
        if ( ( null != item ) && ( null != audioService ) ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
            intent.putExtra( "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position );
            startService( intent );
            trackTitleView = null;
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands pl to the service while keeping its track position. Without a service or pl nothing
     * happens. When the service holds a playlist that is neither equal to the playlist field nor
     * the same playlist as pl, the method returns without touching the service; otherwise it
     * relocates the service's current track in pl and copies the service's playback state into pl
     * before installing it. A service with no playlist simply receives pl. Both callers assign pl
     * to the playlist field first, so the two names refer to the same object there.
     */
    private void attachPlaylist( Playlist pl ) {
        //noinspection StatementWithEmptyBody
        if ( ( null == audioService ) || ( null == pl ) ) {
        } else {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( null != servicePlaylist ) {
                Playlist.checkState();
                if ( !servicePlaylist.isEqualTo( playlist ) ) {
                    if ( !servicePlaylist.isSamePlaylist( pl ) ) {
                        return;
                    }
                    // The service's own index is kept only when pl holds the service's current
                    // item at that index. Otherwise the item is looked up in pl, first as an item
                    // and then by uri. The result is -1 when neither lookup matches or the service
                    // has no current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ( !pl.isValidIndex( trackIndex ) || !AudioItem.areSame( pl.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if ( null != item ) {
                            trackIndex = pl.indexOf( item );
                            if ( -1 == trackIndex ) {
                                trackIndex = pl.indexOfUri( item.uri );
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // For example, if the service was on index 4 but pl holds that item at index
                    // 2, indexOf finds 2 and pl's current index becomes 2; a result of -1 leaves
                    // pl's current index unchanged.
                    if ( pl.isValidIndex( trackIndex ) ) {
                        pl.setCurrentIndex( trackIndex );
                    }
                }
                pl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( pl );
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to write the playlist to PLAYLIST_FILENAME. The SAVE intent carries only
     * the file name; the playlist itself goes through the manager's static slot, which is filled
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.action.SAVE",
                null, this, Audio291144_PlaylistManager.class );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        Audio291144_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index, in the activity's private preferences. commit writes
     * synchronously, so the values are stored before the pause or refresh that triggered the save
     * continues.
     */
    private void saveListPosition() {
        if ( null != layoutManager ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( null != prefs ) {
                SharedPreferences.Editor ed = prefs.edit();
                if ( null != ed ) {
                    ed.putInt( LIST_INDEX_KEY, listIndex );
                    if ( null != playlist ) {
                        ed.putString( PLAYER_STATE_KEY, playlist.playbackState.name() );
                        ed.putInt( CURRENT_TRACK_KEY, playlist.getCurrentIndex() );
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads the repeat mode from the preferences file, defaulting to OFF when nothing is stored; a
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     * The fallbacks to the playlist, then the service, then OFF apply only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences( PREFS_FILENAME, Context.MODE_PRIVATE );
        if ( null != prefs ) {
            mode = Playlist.RepeatMode.valueOf( prefs.getString( REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name() ) );
        }
        if ( null == mode ) {
            if ( null != playlist ) {
                mode = playlist.repeatMode;
            } else if ( null != audioService ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL; setShuffleMode
     * writes the stored value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences( PREFS_FILENAME, Context.MODE_PRIVATE );
        if ( null != prefs ) {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString( PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if ( null == mode ) {
            if ( null != playlist ) {
                mode = playlist.shuffleMode;
            } else if ( null != audioService ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED triggers a fresh expansion, SAVED a load of the file with an age
     * limit of 86400000 ms (24*60*60*1000, one day), and any other status does nothing. Playlists
     * built from resources are not touched.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio291144_PlaylistManager.getStoredStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylistAfter( 86400000L );
            }
        }
    }

    /**
     * Produces the string audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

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
        return getString( R.string.Audio291144_activity_title );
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses how the playlist arrives.
     * If the manager service is idle, an expandable playlist is requested from it, while any other
     * playlist is built synchronously from the track resource arrays and shown at once. If the
     * manager is already loading or expanding, the activity only waits for its broadcast. Finally
     * it fixes the volume stream, attaches ads, records the rotation and applies the theme
     * colours.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio291144_activity_title );
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated layout keeps the id of its own root rather than taking an id
            // set on the stub.
            stub.setInflatedId( ViewStub.NO_ID );
            View inflated = stub.inflate();
            if ( null == inflated ) {
                stub.setVisibility(View.GONE);
            }
        }
        // play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need the click listener.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.next );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the size of the
        // RecyclerView itself, so it can skip relayout of the whole view on updates.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager(layoutManager);

        if ( appNameResId == -1 ) {
            appNameResId = ResourceHelper.getAppNameResId( Audio291144.this );
        }

        // refreshTrackInfo is true when the saved state had the info dialog open or a fetch
        // running; the playlist is then loaded with age limit 0 instead of one day.
        boolean refreshTrackInfo = false;
        if ( null != savedInstanceState ) {
            showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_KEY );
            lastBadHtml = savedInstanceState.getString( LAST_BAD_STREAM_HTML_KEY );
            pendingItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY );
            refreshTrackInfo = showingTrackInfo;
            refreshTrackInfo = ( null != pendingItem ) || refreshTrackInfo;

            trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_KEY );
            trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_KEY );
            trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_KEY );
            trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_KEY );
            trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_KEY );
            trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_KEY );

            trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_KEY, 0 );
            statusText = savedInstanceState.getString( STATUS_TEXT_KEY );
            // Restores the status line at once; setTrackTitle looks the title view up when needed.
            if ( null != statusText ) {
                setTrackTitle( statusText );
            }

            progressRequested = savedInstanceState.getBoolean( PROGRESS_VISIBLE_KEY );
            refreshNeeded = savedInstanceState.getBoolean( NEED_REFRESH_ACTION_KEY );
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE_KEY );
        }
        pendingPlay = false;

        if ( !Audio291144_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio291144_track_types, R.array.Audio291144_track_files );
            // Expandable playlist: the refresh menu item is offered and the saved file is
            // requested; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED continues the work.
            if ( playlistExpandable ) {
                refreshNeeded = true;
                loadPlaylistAfter( refreshTrackInfo ? 0
                        : (24 * 60 * 60 * 1000) ); // 1 day
            } else {
                // Playlist built in place from the files, titles, descriptions and types arrays
                // with the stored modes, under the same fixed id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.id = "Audio291144/playlist_773949_703316_291144";
                expander = expander.withResources( this,
                        R.array.Audio291144_track_files,
                        R.array.Audio291144_track_titles,
                        R.array.Audio291144_track_descriptions,
                        R.array.Audio291144_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Recreated while the manager is busy: the saved flags are kept, while a fresh start
            // recomputes expandability; the spinner is shown only during expansion, and the result
            // arrives through PlaylistManagerReceiver once onStart registers it.
            if ( null == savedInstanceState ) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio291144_track_types, R.array.Audio291144_track_files );
                refreshNeeded = playlistExpandable;
            }
            if ( Audio291144_PlaylistManager.isExpanding( this ) ) {
                showRefreshIcon();
            }
            // Playlist info is loaded by the PlaylistManagerReceiver listener.
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adContainer = (LinearLayout) findViewById( R.id.contentAdLayout );
        // Ads go into contentAdLayout; onRestart refreshes them for expandable playlists.
        AdManager.attach( this, adContainer );

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the accent from the toolbar theme; onToolbarSwatchReady
        // may supply a real colour later.
        int defaultBackgroundColor = -1;
        applyToolbarColors( defaultBackgroundColor );
    }

    /**
     * Builds the two managed dialogs: id 2 is the track-info view, inflated into trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children, and id 3 is the
     * indeterminate progress shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch ( id ) {
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int whichButton
                            ) {
                                // Dismissing the dialog either way clears showingTrackInfo, so
                                // onSaveInstanceState records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog
                            ) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( Audio291144.this );
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and forgets the item, and
                        // removeDialog discards the dialog so the next showDialog(3) builds a
                        // fresh one; with no task running, the cancel changes nothing here.
                        if (pendingTask != null) {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the trackInfo fields into
     * the view while showingTrackInfo is set. For id 3 it starts the fetch for pendingItem: live
     * streams get a MetadataTask unless their uri matches lastBadHtml, assets an AssetInfoTask on
     * the opened file, anything else a UrlInfoTask; results come back through the listener
     * objects, and failures post the ShowInfo or Error runnables.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 ) {
            if ( showingTrackInfo && ( null != trackInfoView ) ) {
                TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( null != titleTextView ) {
                    // A missing or empty title shows the track_has_no_title text rather than an
                    // empty line.
                    if ( null != trackInfoTitle && trackInfoTitle.length() > 0 ) {
                        titleTextView.setText( trackInfoTitle );
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section follows one pattern: non-empty text shows heading, divider
                // and text, otherwise all three are set to GONE so no empty heading remains.
                View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
                View artistLineView = trackInfoView.findViewById( R.id.artist_line );
                TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( null != trackInfoArtist && trackInfoArtist.length() > 0 ) {
                    if ( null != artistHeadingView ) {
                        artistHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( null != artistLineView ) {
                        artistLineView.setVisibility( View.VISIBLE );
                    }
                    if ( null != artistTextView ) {
                        artistTextView.setText( trackInfoArtist );
                        artistTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( null != artistHeadingView ) {
                        artistHeadingView.setVisibility( View.GONE );
                    }
                    if ( null != artistLineView ) {
                        artistLineView.setVisibility( View.GONE );
                    }
                    if ( null != artistTextView ) {
                        artistTextView.setVisibility( View.GONE );
                    }
                }
                View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
                View albumLineView = trackInfoView.findViewById( R.id.album_line );
                TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( null != trackInfoAlbum && trackInfoAlbum.length() > 0 ) {
                    if ( null != albumHeadingView ) {
                        albumHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( null != albumLineView ) {
                        albumLineView.setVisibility( View.VISIBLE );
                    }
                    if ( null != albumTextView ) {
                        albumTextView.setText( trackInfoAlbum );
                        albumTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( null != albumHeadingView ) {
                        albumHeadingView.setVisibility( View.GONE );
                    }
                    if ( null != albumLineView ) {
                        albumLineView.setVisibility( View.GONE );
                    }
                    if ( null != albumTextView ) {
                        albumTextView.setVisibility( View.GONE );
                    }
                }
                View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
                View yearLineView = trackInfoView.findViewById( R.id.year_line );
                TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( null != trackInfoYear && trackInfoYear.length() > 0 ) {
                    if ( null != yearHeadingView ) {
                        yearHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( null != yearLineView ) {
                        yearLineView.setVisibility( View.VISIBLE );
                    }
                    if ( null != yearTextView ) {
                        yearTextView.setText( trackInfoYear );
                        yearTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( null != yearHeadingView ) {
                        yearHeadingView.setVisibility( View.GONE );
                    }
                    if ( null != yearLineView ) {
                        yearLineView.setVisibility( View.GONE );
                    }
                    if ( null != yearTextView ) {
                        yearTextView.setVisibility( View.GONE );
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( null != trackInfoShoutcast && trackInfoShoutcast.length() > 0 ) {
                    if ( null != shoutcastHeadingView ) {
                        shoutcastHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( null != shoutcastLineView ) {
                        shoutcastLineView.setVisibility( View.VISIBLE );
                    }
                    if ( null != shoutcastTextView ) {
                        shoutcastTextView.setText( trackInfoShoutcast );
                        shoutcastTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( null != shoutcastHeadingView ) {
                        shoutcastHeadingView.setVisibility( View.GONE );
                    }
                    if ( null != shoutcastLineView ) {
                        shoutcastLineView.setVisibility( View.GONE );
                    }
                    if ( null != shoutcastTextView ) {
                        shoutcastTextView.setVisibility( View.GONE );
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( null != trackInfoDescription && trackInfoDescription.length() > 0 ) {
                    if ( null != descriptionHeadingView ) {
                        descriptionHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( null != descriptionLineView ) {
                        descriptionLineView.setVisibility( View.VISIBLE );
                    }
                    if ( null != descriptionTextView ) {
                        descriptionTextView.setText( trackInfoDescription );
                        descriptionTextView.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( null != scrollView ) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; ScrollView clamps scrollTo to the content height, so
                            // scrolling earlier could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( null != descriptionHeadingView ) {
                        descriptionHeadingView.setVisibility( View.GONE );
                    }
                    if ( null != descriptionLineView ) {
                        descriptionLineView.setVisibility( View.GONE );
                    }
                    if ( null != descriptionTextView ) {
                        descriptionTextView.setVisibility( View.GONE );
                    }
                }
            }
        } else if ( id == 3 ) {
            final AudioItem item = pendingItem;
            if ( null != item ) {
                if ( item.type.isLiveStream() ) {
                    // A stream whose uri equals lastBadHtml skips the network query and goes
                    // straight to showTrackInfo with empty metadata.
                    if ( isNewHtml( item.uri ) ) {
                        pendingItem = item;
                        MetadataTask.ResultListener callback = new Audio291144MetadataListener( this, item );
                        MetadataTask task = new MetadataTask( callback );
                        pendingTask = task;
                        // pendingTask keeps the query so the progress dialog's cancel and
                        // onDestroy can cancel it.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio291144TrackInfoListener( this, item );
                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask( callback );
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            String assetFolder = ( null != playlist ) ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder music
                            // and uri a.mp3 open music/a.mp3; a null or empty folder opens the uri
                            // as given.
                            if ( null != assetFolder && ! "".equals( assetFolder ) ) {
                                filename = assetFolder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio291144ShowInfoRunnable( this, item ));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask( callback );
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if ( handler != null ) {
                handler.post(new Audio291144ErrorRunnable( this ));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control buttons. Play, pause and stop go straight to the service and do
     * nothing while it is unbound; prev and next go to the service only when it holds this
     * playlist, and otherwise just move this playlist's current row and redraw the list. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each change with a toast.
     */
    @Override
    public void onClick( View view ) {
        if ( null != view ) {
            int viewId = view.getId();
            if ( viewId == R.id.play ) {
                if ( audioService != null ) {
                    // Play always reinstalls this playlist in the service first, so pressing play
                    // takes the service over from any other playlist, starting at this playlist's
                    // current index.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    Intent intent = new Intent( audioService.getPlayAction(),
                            null, this, audioService.getClass() );
                    int trackIndex = ( null != playlist ) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getPauseAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if ( viewId == R.id.prev ) {
                if ( isCurrentPlaylistPlaying() ) {
                    Intent intent = new Intent( audioService.getPreviousAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                } else {
                    if ( null != playlist ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( null != adapter ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( viewId == R.id.next ) {
                if ( isCurrentPlaylistPlaying() ) {
                    Intent intent = new Intent( audioService.getNextAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                } else {
                    if ( null != playlist ) {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( null != adapter ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( viewId == R.id.indicator_shuffle ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( viewId == R.id.indicator_repeat ) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays through playTrackAt.
     */
    @Override
    public final void onTrackClick( int position ) {
        if ( position >= 0 ) {
            playTrackAt( position );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every item uses the row position as its item id, so
     * onContextItemSelected can act on it; track info needs a real item, the ringtone entry needs
     * phone hardware, and a position outside the playlist produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position ) {
        if ( ( null != playlist ) && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if ( null != item ) {
                menu.setHeaderTitle( item.title );
                menu.add( GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( ringtoneMenuEnabled && hasPhoneHardware() ) {
                menu.add( GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationMenuEnabled ) {
                menu.add( GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled ) {
                menu.add( GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled ) {
                menu.add( GROUP_SHARE, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Binds AudioService once per start, using serviceBindRequested to avoid a second bind while
     * connecting, and registers the service, ringtone and playlist-manager receivers; onStop
     * unregisters and nulls them, so each start creates fresh ones. updateSeekBar then runs with
     * whatever service reference the activity still holds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent( "com.melnedex.pbdsmguiyw.audio.action.START",
                    null, this, AudioService.class );
            serviceIntent.putExtra( "com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( null == audioServiceReceiver ) {
            IntentFilter filter = new IntentFilter( "com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED" );
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( null != audioServiceReceiver ) {
                registerReceiver( audioServiceReceiver, filter );
            }
        }
        if ( null == setRingtoneReceiver ) {
            IntentFilter filter = new IntentFilter( "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET" );
            filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( null != setRingtoneReceiver ) {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if ( null == playlistManagerReceiver ) {
            IntentFilter filter = new IntentFilter( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( null != playlistManagerReceiver ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters every receiver and drops cached views. Nulling
     * seekBar ends the progressUpdater loop, and nulling trackTitleView makes the next
     * updateSeekBar rewrite the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable ) {
            if ( !Audio291144_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylist();
            }
        }
        if ( null != syncTask ) {
            syncTask.cancel( true );
            syncTask = null;
        }
        if ( serviceBound ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBindRequested = false;

        }
        if ( null != audioServiceReceiver ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( null != setRingtoneReceiver ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( null != playlistManagerReceiver ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * The scroll offset is read from the dialog's ScrollView only while the info dialog is
     * showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if ( null != pendingItem ) {
            outState.putParcelable( GETTING_TRACK_INFO_KEY, pendingItem );
        }
        outState.putString( LAST_BAD_STREAM_HTML_KEY, lastBadHtml );

        outState.putBoolean( SHOWING_TRACK_INFO_KEY, showingTrackInfo );
        if ( showingTrackInfo && ( null != trackInfoView ) ) {
            View scrollViewView = trackInfoView.findViewById( R.id.scrollview );
            if ( null != scrollViewView ) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt( TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY );
            }
        }

        outState.putString( TRACK_INFO_TITLE_KEY, trackInfoTitle );
        outState.putString( TRACK_INFO_ALBUM_KEY, trackInfoAlbum );
        outState.putString( TRACK_INFO_ARTIST_KEY, trackInfoArtist );
        outState.putString( TRACK_INFO_YEAR_KEY, trackInfoYear );
        outState.putString( TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast );
        outState.putString( TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription );

        outState.putBoolean( PROGRESS_VISIBLE_KEY, progressRequested );
        outState.putBoolean( NEED_REFRESH_ACTION_KEY, refreshNeeded );
        outState.putBoolean( PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable );
        outState.putString( STATUS_TEXT_KEY, statusText );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over state for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back after recreation
     * or a reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Cancels any info fetch, forgets the item and the service reference, and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( null != pendingTask ) {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHelper.stop();
    }

    /**
     * Re-reads the seek bar and syncs it with the service. The bar is enabled only while the
     * service holds this playlist; a prepared player sets the maximum to the duration, the
     * progress and both time labels, showing 0:00 for a position or duration of -1, and starts
     * progressUpdater one second later when playing. A user drag seeks the service and moves the
     * time label, and the play and pause buttons follow the playing state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( null != seekBar ) {
            if ( ( audioService != null ) && ( isCurrentPlaylistPlaying() ) ) {
                seekBar.setEnabled( true );
                if ( audioService.isPrepared() ) {
                    seekBar.setMax( audioService.getDuration() );
                    // trackTitleView is null after onStop or playTrackAt, which is when the title
                    // must be rewritten from the service.
                    if ( trackTitleView == null ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int currentPosition = audioService.getPosition();
                    if ( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    } else {
                        setTotalTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        // Programmatic setProgress calls pass fromUser false, so only real drags
                        // seek; seeking also requires this playlist to be the service's.
                        if ( fromUser && ( audioService != null ) ) {
                            if ( isCurrentPlaylistPlaying() ) {
                                audioService.seekTo( progress );
                            }
                            // The label follows the drag even when no seek is sent because the
                            // service is on another playlist.
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar ) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar ) {
                    }
                });
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Polls the service position every 1000 ms while it is playing and reposts itself; the loop
     * ends when playback stops, the service reference is dropped, or onStop clears seekBar. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( null != seekBar ) {
                    int currentPosition = audioService.getPosition();
                    if ( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    } else {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * statusText is set even when the view cannot be found, so the latest text still reaches the
     * bundle and the stopped-state checks.
     */
    private void setTrackTitle( String text ) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Finds the view once and caches it; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText( String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText( String text ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode outside the three handled values checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if ( null != mi ) {
            SubMenu submenu = mi.getSubMenu();
            if ( null != submenu ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(menuItemId);
                if ( null != menuItem ) {
                    menuItem.setChecked( true );
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if ( null != mi ) {
            SubMenu submenu = mi.getSubMenu();
            if ( null != submenu ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch ( repeatMode ) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuItemId);
                if ( null != menuItem ) {
                    menuItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Pins share when shareInActionBar is set, otherwise removes it. The refresh item is kept only
     * when refreshNeeded is set; if showRefreshIcon ran before this menu existed, the spinner is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareInActionBar ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( null != item ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( null != item ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressRequested ) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise records the request so
     * onCreateOptionsMenu can expand it later.
     */
    private void showRefreshIcon() {
        if ( null != refreshMenuItem ) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any request made before the menu existed.
     */
    private void hideRefreshIcon() {
        if ( null != refreshMenuItem ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressRequested = false;
    }

    /**
     * Handles the options menu. Repeat entries need a playlist; shuffle entries apply the mode
     * without a toast and still pass the item on to the superclass, since handled stays false for
     * them. Refresh saves the list position before re-expanding so the list can return to the same
     * row.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        boolean handled = false;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if ( null != playlist ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( null != playlist ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( null != playlist ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            // Stop counts as handled even when the service is unbound.
            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text prefers the service: listening_to with its now-playing text unless that
            // is the no_track placeholder, plus the uri for a remote item. Without a prepared
            // service it falls back to the playlist's current item, and with neither to the app
            // name.
            case R.id.share: {
                String message = "";
                if ( ( audioService != null ) && audioService.isPrepared() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0
                            && !title.equals( getString( R.string.no_track ) ) ) {
                        message = getString( R.string.listening_to, title );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( ( null != currentItem ) && currentItem.isRemote() ) {
                        if ( message.length() > 0 ) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ( ( null != playlist ) && ( playlist.getCurrentIndex() != -1 ) ) {
                    message = buildNowPlayingText( playlist.getCurrentItem() );
                }
                if ( message.length() == 0 ) {
                    String appName = ResourceHelper.getAppName( this, appNameResId );
                    message = getString( R.string.listening_to, appName );
                }
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( sendIntent );
                handled = true;
                break;
            }
        }
        // True when handled here; otherwise the superclass decides.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the row menu; the item id is the row position set by onCreateTrackContextMenu and
     * the group picks the action. An id of -1 or an unknown group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();
        boolean handled = false;
        if ( position != -1 ) {
            handled = true;
            switch ( item.getGroupId() ) {
                case GROUP_CLICK_CURRENT: {
                    playTrackAt( position );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_CLICK_PREVIOUS: {
                    playTrackAt( position );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Info is fetched by showing the progress dialog; its onPrepareDialog reads
                // pendingItem and starts the task.
                case GROUP_TRACK_INFO: {
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( position );
                        if ( null != selectedItem ) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog( 3 );
                        }
                    }
                    break;
                }
                // Acts only on the service's current row of this playlist, by sending the pause
                // action.
                case GROUP_QUICK_PLAY: {
                    if ( null != audioService && null != playlist ) {
                        boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if ( isCurrent && playlist.isCurrentIndex( position ) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            Intent intent = new Intent( audioService.getPauseAction(),
                                    null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                }
                case GROUP_QUICK_STOP: {
                    if ( null != audioService && null != playlist ) {
                        boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if ( isCurrent && playlist.isCurrentIndex( position ) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            Intent intent = new Intent( audioService.getStopAction(),
                                    null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                }
                // Restarting the current row seeks the player to 0 and resets its cached progress;
                // any other row only has its cached progress reset, which needs the cache service.
                // Both need a bound audio service, and the list is redrawn when anything changed.
                case GROUP_QUICK_RESTART: {
                    if ( null != audioService && null != playlist ) {
                        boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
                        boolean update = false;
                        if ( isCurrent && playlist.isCurrentIndex( position ) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( null != audioCacheService ) {
                                audioCacheService.setItemProgress( playlist.getUri( position ), 0 );
                            }
                            update = true;
                        } else if ( null != audioCacheService ) {
                            audioCacheService.setItemProgress( playlist.getUri( position ), 0 );
                            update = true;
                        }
                        if ( update ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( null != adapter ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent to AudioCacheService carrying the uri.
                case GROUP_QUICK_DELETE: {
                    if ( null != playlist ) {
                        AudioItem selectedItem = playlist.getItem( position );
                        if ( null != selectedItem ) {
                            if ( null != audioCacheService ) {
                                audioCacheService.deleteCachedFile( selectedItem.uri );
                            } else {
                                Intent intent = new Intent( "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.melnedex.pbdsmguiyw.extra.FROM_URI", selectedItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                }
                // Setting a sound has two stages: without write-settings access the user is first
                // sent to the system screen, and onActivityResult continues with
                // requestRingtonePermission; codes 1, 2 and 3 select ringtone, notification and
                // alarm.
                case GROUP_RINGTONE: {
                    if ( ringtoneMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission( 1, position );
                        } else {
                            requestWriteSettingsPermission( 1, position );
                        }
                    }
                    break;
                }
                case GROUP_NOTIFICATION: {
                    if ( notificationMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission( 2, position );
                        } else {
                            requestWriteSettingsPermission( 2, position );
                        }
                    }
                    break;
                }
                case GROUP_ALARM: {
                    if ( alarmMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission( 3, position );
                        } else {
                            requestWriteSettingsPermission( 3, position );
                        }
                    }
                    break;
                }
                // Shares one row using buildNowPlayingText, falling back to the app name when the
                // text is empty.
                case GROUP_SHARE: {
                    if ( shareMenuEnabled ) {
                        Intent intent = null;
                        if ( null != playlist ) {
                            AudioItem playlistItem = playlist.getItem( position );
                            if ( playlistItem != null ) {
                                String message = buildNowPlayingText( playlistItem );
                                if ( message.length() == 0 ) {
                                    String appName = ResourceHelper.getAppName( this, appNameResId );
                                    message = getString( R.string.listening_to, appName );
                                }
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, message );
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( intent != null ) {
                            startActivity( intent );
                        }
                    }
                    break;
                }
                // Cache play and cache download differ only in the third download argument and the
                // AUTOPLAY extra, both true here and false in GROUP_CACHE_DOWNLOAD.
                case GROUP_CACHE_PLAY: {
                    if ( null != playlist ) {
                        AudioItem playlistItem = playlist.getItem( position );
                        if ( null != playlistItem ) {
                            if ( playlistItem.isCacheable() && !playlistItem.type.isLiveStream() ) {
                                if ( null != audioCacheService ) {
                                    audioCacheService.download( playlistItem.uri, false, true );
                                } else {
                                    Intent intent = new Intent( "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.FROM_URI", playlistItem.uri );
                                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true );
                                    startService( intent );
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE_DOWNLOAD: {
                    if ( null != playlist ) {
                        AudioItem playlistItem = playlist.getItem( position );
                        if ( null != playlistItem ) {
                            if ( playlistItem.isCacheable() && !playlistItem.type.isLiveStream() ) {
                                if ( null != audioCacheService ) {
                                    audioCacheService.download( playlistItem.uri, false, false );
                                } else {
                                    Intent intent = new Intent( "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.FROM_URI", playlistItem.uri );
                                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancels an item's download; this needs a bound cache service and has no intent
                // fallback.
                case GROUP_CACHE_DELETE: {
                    if ( ( null != playlist ) && ( null != audioCacheService ) ) {
                        AudioItem playlistItem = playlist.getItem( position );
                        if ( null != playlistItem ) {
                            audioCacheService.cancelDownload( playlistItem.uri );
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Entry point for fetch results. It clears the pending fetch at once, then on the handler's
     * thread removes the progress dialog, fills the trackInfo fields and shows dialog 2. Stream
     * metadata other than the empty instance adds the song title under the item title, separated
     * by a blank line, and a status block of listener counts and bitrate; otherwise only title and
     * description are filled.
     */
    void showTrackInfo( final AudioItem item, final StreamMetadata streamMetadata ) {
        pendingTask = null;
        pendingItem = null;
        if ( null != handler ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // empty() is compared by reference, so only that exact instance counts as no
                    // metadata.
                    if ( ( null != streamMetadata ) && ( streamMetadata != StreamMetadata.empty() ) ) {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitleText;
                        if ( streamMetadata.getSongTitle().length() > 0 ) {
                            songTitleText = item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            songTitleText = item.title;
                        }
                        trackInfoTitle = songTitleText;
                        // status is treated as a flag: any non-zero value shows the online text.
                        String statusText = (streamMetadata.status != 0)
                                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // The status block stacks online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, each through its own format
                        // string.
                        trackInfoShoutcast = statusText +
                                lineSeparator + getString( R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners ) +
                                lineSeparator + getString( R.string.metadata_peak_listeners, streamMetadata.peakListeners ) +
                                lineSeparator + getString( R.string.metadata_max_listeners, streamMetadata.maxListeners ) +
                                lineSeparator + getString( R.string.metadata_bitrate, streamMetadata.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Description comes from the item in both branches; artist, album and year
                    // stay empty on this path.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml( item.uri );
                }
            });
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml; callers pass a stream uri, and
     * null counts as not new.
     */
    private boolean isNewHtml( String html ) {
        boolean isNew = ( html != null )
                && !html.equals( lastBadHtml );
        return isNew;
    }

    /**
     * True whenever the bound service holds a playlist that isSamePlaylist with this one, whether that
     * playlist is playing, paused or stopped. Every playback control and broadcast handler in this
     * class keys off this test, not off the actual playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ( audioService != null )
                && ( playlist != null )
                && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Before Android 6.0 (API 23, M) write-settings access needs no runtime grant, so this returns
     * true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite( this );
        }
        return canWrite;
    }

    /**
     * First stage of the set-as-sound flow: remembers the type code and position, asks for
     * confirmation, and on OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult checks. Any other button or a cancel drops the pending
     * request.
     */
    private void requestWriteSettingsPermission( int requestCode, int position ) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog( getString( R.string.write_settings_permission_request ), listener, cancelListener );
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button; cancelling the dialog
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }

    /**
     * Finishes the storage-permission stage: a grant for code 1, 2 or 3 applies the matching sound
     * at pendingPosition, while an empty result array or a denial does nothing. Other codes go to
     * the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults ) {
        switch ( requestCode ) {
            case 1: {
                if ( ( grantResults.length > 0 )
                        && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setAsRingtone( pendingPosition, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2: {
                if ( ( grantResults.length > 0 )
                        && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setAsRingtone( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3: {
                if ( ( grantResults.length > 0 )
                        && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    setAsRingtone( pendingPosition, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is still
     * pending, the storage-permission stage starts; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( ( pendingRequestCode != -1 ) && ( pendingPosition != -1 ) ) {
                    requestRingtonePermission( pendingRequestCode, pendingPosition );
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Shows pause only when playback is running on this playlist and play otherwise, including
     * while the service plays another playlist.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        boolean isCurrentTrack = isPlaying
                && isCurrentPlaylistPlaying();
        if ( null == playButton ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( null != playButton ) {
            if ( isCurrentTrack ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( null == pauseButton ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( null != pauseButton ) {
            if ( isCurrentTrack ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, stores it and
     * optionally shows a toast. Switching to SHUFFLE reshuffles this playlist and redraws the
     * list; the service's playlist is shuffled only when hasSameOrder reports that its order
     * differs from this one's. A null or empty message, as passed from the options menu, shows no
     * toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {
        if ( null != playlist ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( null != adapter ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = ( null != audioService ) ? audioService.getPlaylist() : null;
        if ( null != servicePlaylist ) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                boolean isTheSame = ( null != playlist ) && ( servicePlaylist.hasSameOrder( playlist ) );
                if ( !isTheSame ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator( mode );
        SharedPreferences prefs = getSharedPreferences( PREFS_FILENAME, Context.MODE_PRIVATE );
        if ( null != prefs ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( null != ed ) {
                ed.putString( PLAYLIST_MODE_KEY, mode.name() );
                ed.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * SHUFFLE tints the icon with the accent; SEQUENTIAL and anything else restore the plain icon
     * in the inactive colour.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( view != null ) {
            switch ( mode ) {
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on this playlist, redraws the indicator,
     * stores the mode, and shows a toast for a non-empty message.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
        if ( null != audioService ) {
            audioService.setRepeatMode( mode );
        }
        if ( null != playlist ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );
        SharedPreferences prefs = getSharedPreferences( PREFS_FILENAME, Context.MODE_PRIVATE );
        if ( null != prefs ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( null != ed ) {
                ed.putString( REPEAT_MODE_KEY, mode.name() );
                ed.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the accent tint; OFF and ALL_TRACKS share the plain
     * repeat icon and differ only by tint, inactive for OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if ( view != null ) {
            switch ( mode ) {
                case OFF:
                    view.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp ) );
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter(ThemeUtils.resolveColor( this, R.attr.colorPrimary) );
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then
     * reused.
     */
    private void showToast( String message ) {
        if ( ( null != message ) && ( message.length() > 0 ) ) {
            if ( null == toast ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( null != toast ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. It refuses with a toast when external storage is not mounted, when the
     * playlist or item is missing, when the track is a live stream, or when a ringtone is asked
     * for on a device without phone hardware; SetRingtoneReceiver listens for the service's
     * RINGTONE_SET and ERROR actions.
     */
    private void setAsRingtone(int position, int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( externalStorageState ) ) {
            AudioItem playlistItem = null;
            if ( null != playlist ) {
                if ( playlist.isValidIndex( position ) ) {
                    playlistItem = playlist.getItem(position);
                }
                if ( null != playlistItem ) {
                    if ( playlistItem.type.isLiveStream() ) {
                        String ringtoneText = getRingtoneTypeName( type );
                        String message = getString( R.string.unable_to_set_live_stream, ringtoneText );
                        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                    } else if ( !hasPhoneHardware() && ( type == RingtoneManager.TYPE_RINGTONE ) ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    } else {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra( "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneText = getRingtoneTypeName( type );
            String message = getString( R.string.unable_to_set_no_external_storage, ringtoneText );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for anything else; this class passes only those three.
     */
    private String getRingtoneTypeName( int type ) {
        String text;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return text;
    }

    /**
     * A missing TelephonyManager is treated as phone hardware present; only PHONE_TYPE_NONE counts
     * as absent.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ( null == telephonyManager ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. An expander holding only the id, source, modes and class name is placed in the
     * manager's static slot first, while the resource ids travel in the intent; the refresh
     * spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio291144_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = "Audio291144/playlist_773949_703316_291144";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio291144_PlaylistManager.setLoadedPlaylist( expander.build() );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291144_track_files );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291144_track_titles );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291144_track_descriptions );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291144_track_types );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        showRefreshIcon();
    }

    /**
     * A primary colour of -1 leaves the controls' background alone; the accent, -1 included, goes
     * to applyToolbarColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int primaryColor, int accentColor ) {
        if ( primaryColor != -1 ) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if ( null != musicControls ) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }
        applyToolbarColors( accentColor );
    }

    private void applyToolbarColors( int accentColor ) {
        // -1 falls back to the toolbar theme's text colour. With no toolbar theme, the
        // previous accent is kept.
        if ( accentColor == -1 ) {
            int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 ) {
                this.accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            }
        } else {
            this.accentColor = accentColor;
        }
        // inactiveColor starts equal to the accent and becomes the toolbar theme's secondary text
        // colour when a toolbar theme exists.
        inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ), this.accentColor );
        }

        // Playback controls and labels get the accent, while both mode indicators get the inactive
        // colour whatever the current modes, until updateShuffleIndicator or updateRepeatIndicator
        // runs again.
        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( null != imageView ) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.pause );
        if ( null != imageView ) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( null != textView ) {
            textView.setTextColor( this.accentColor );
        }
        textView = (TextView) findViewById( R.id.time_current );
        if ( null != textView ) {
            textView.setTextColor( this.accentColor );
        }
        imageView = (ImageView) findViewById( R.id.prev );
        if ( null != imageView ) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.next );
        if ( null != imageView ) {
            imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( null != imageView ) {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.indicator_repeat);
        if ( null != imageView ) {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        textView = (TextView) findViewById( R.id.time_total );
        if ( null != textView ) {
            textView.setTextColor(this.accentColor);
        }
    }
}
