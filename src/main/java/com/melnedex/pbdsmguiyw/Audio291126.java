/*
 * Drives an audio-list screen: it obtains one playlist, shows it in a RecyclerView, and mirrors
 * the bound AudioService in the play, pause, seek and title controls. Lists come either from the
 * resource arrays, built inline in onCreate, or from Audio291126_PlaylistManager broadcasts. Each
 * new list is stored in the playlist field, handed to the service by syncPlaylists and drawn by
 * refreshList. User actions flow the other way as Intents started against AudioService,
 * AudioCacheService, SetRingtoneService and the playlist manager. Track info runs through managed
 * dialogs: a context choice stores pendingItem and shows dialog 3, whose preparation starts a
 * background task; the task's callback fills the trackInfo fields and shows dialog 2. Shuffle and
 * repeat live in shared preferences and are copied into the playlists on every change.
 */
package com.melnedex.pbdsmguiyw;

import android.Manifest;
import android.app.Activity;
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

import com.melnedex.pbdsmguiyw.AudioService.PlaybackState;
import com.melnedex.pbdsmguiyw.CacheItem.CacheState;
import com.melnedex.pbdsmguiyw.Playlist.AdvanceReason;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistSource;
import com.melnedex.pbdsmguiyw.Playlist.RepeatMode;
import com.melnedex.pbdsmguiyw.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one fixed playlist built from the Audio291126 resource arrays. Playback goes
 * through a bound AudioService, downloads through AudioCacheService, and loading, expanding and
 * saving the list through Audio291126_PlaylistManager. All three broadcast receivers are
 * registered in onStart and removed in onStop, so they live only while the screen is visible.
 */
public class Audio291126
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /* ================================================================================ */
    // Members
    /* ================================================================================ */

    // Parent reachability check
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start at the same value and are replaced by applyColors, which onCreate calls
     * after the controls are set up and onToolbarSwatchReady calls again when a swatch arrives.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set only from a swatch body color other than -1, and used as the music controls' background.
     */
    private int toolbarColor;

    // Default name
    int defaultNameResId = -1;

    // Pending item (for track information dialog)
    AudioItem pendingItem;

    // This field is used by save ringtone
    private int pendingType = -1;

    // This field is used by save ringtone
    private int pendingIndex = -1;

    // Track info
    String trackInfoTitle;
    /**
     * These strings back the track-info dialog. onPrepareDialog reads them for id 2,
     * onSaveInstanceState writes them to the bundle, and onCreate reads them back, so the dialog
     * shows the same text after rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save and
     * reapplied by a posted scrollTo in onPrepareDialog, and 0 means the top.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch, if any. Cancelling dialog 3 and onDestroy both cancel it, and
     * showTrackInfo and the helper runnables null it when the fetch ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It is saved and
     * restored, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The layout inflated by onCreateDialog(2). It is null until that dialog is first created, and
     * onSaveInstanceState checks for that before reading the scroll position.
     */
    private View trackInfoView;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toasts
    private Toast toast = null;

    // AudioCacheService connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Unwraps the service through the ServiceBinder's reference, marks the cache as bound, and
        // calls requestPlay with this screen's cache file name.
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder service )
        {
            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay( "Audio291126_cache.dat" );
        }

        // cacheBound and cacheInfo are cleared, while the cacheService field keeps its last value.
        @Override
        public final void onServiceDisconnected( final ComponentName name )
        {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    // AudioService connection
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder service )
        {
            // On connect, the service's list wins when it is non-empty and matches ours. Adopting
            // the service's instance makes the activity and the service share one object, so the
            // current index and state agree. An empty or missing service list is replaced by ours
            // instead.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;
            // refreshPlayback runs before the two playlists are reconciled below. It enables the
            // seek bar only if the service already plays this screen's list, and disables it
            // otherwise.
            refreshPlayback();
            // Restarts the blinking current time when the screen comes back to a player that was
            // already paused.
            if ( audioService.getPlaybackState() == PlaybackState.Paused )
            {
                if ( blinker != null ) { blinker.start(); }
            }
            // Without an activity playlist nothing is reconciled here, and a pending auto play is
            // not started either.
            if ( Audio291126.this.playlist != null )
            {
                if ( Audio291126.this.audioService != null )
                {
                    Playlist newPlaylist = Audio291126.this.audioService.getPlaylist();
                    if ( newPlaylist != null && newPlaylist.size() != 0 )
                    {
                        // A non-empty service list that does not match is left alone, and the
                        // activity keeps its own list as well.
                        if ( Audio291126.this.playlist.isSamePlaylist( newPlaylist ) )
                        {
                            // From here the activity and the service hold the same instance. The
                            // adapter is pointed at it as well, so the rows reflect the shared
                            // object's index and state.
                            Audio291126.this.playlist = newPlaylist;
                            // startIndex 0 and auto play off are applied wherever this class hands
                            // a list to the service, so the service never starts on its own from a
                            // hand-over.
                            Audio291126.this.audioService.startIndex = 0;
                            Audio291126.this.audioService.setAutoPlay( false );
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if ( playlistAdapter != null )
                            {
                                playlistAdapter.setPlaylist( newPlaylist );
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist( Audio291126.this.playlist );
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                    }
                    // Pending auto play can only run once the service exists, so it is done here
                    // and the flag is cleared so it fires at most once.
                    if ( autoPlayPending )
                    {
                        // serviceBound is already true at this point, so playTrack ends with
                        // refreshPlayback rather than another bind.
                        playTrack( 0 );
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are drawn from the stored preferences, not from either playlist.
            updateShuffleIndicator( loadShuffleMode() );
            updateRepeatIndicator( loadRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( final ComponentName name )
        {
            // Only serviceBound is cleared here. The audioService reference itself is nulled in
            // onDestroy.
            serviceBound = false;
        }
    };

    // Current playlist
    private Playlist playlist;

    // Music control views
    private TextView currentTimeView;
    /**
     * These views are looked up lazily by the setters and by updatePlayPause. titleView and
     * seekBar are nulled in onStop and found again on their next use.
     */
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    // Blinks the current time while paused
    private Blinker blinker = new Blinker( new Runnable()
    {
        // Each tick flips the current time between visible and invisible; blinkVisible holds the
        // state for the next tick.
        @Override public final void run()
        {
            // Nothing changes until setCurrentTimeText has looked the time view up, so a tick
            // before that only waits for the next one.
            if ( currentTimeView != null )
            {
                if ( blinkVisible ) { currentTimeView.setVisibility( View.VISIBLE ); }
                else { currentTimeView.setVisibility( View.INVISIBLE ); }
                blinkVisible = !blinkVisible;
            }
        }
    } );
    /**
     * Reposts itself every 1000 ms only while the service is playing. A position of -1 means
     * unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public final void run()
        {
            // The loop ends by itself once the service is gone, the seek bar was cleared in
            // onStop, or playback stops, since only the playing branch reposts.
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                    {
                        // Posting through the seek bar runs the next update on the main thread
                        // about one second later.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    // Task that syncs the cache state with the playlist
    private StateTask stateTask;

    // Current track title text
    private String statusText;

    // Enables/disables context menu items
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags gates both the context menu entry and the matching case in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Enables/disables sharing
    private boolean shareEnabled = true;

    // Show Share menu
    private boolean shareActionShown = true;

    // Cache service (for downloading)
    private AudioCacheService cacheService;

    // Cache info
    private CacheSession cacheInfo;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Service
    private AudioService audioService;

    // Service binding and state flags
    private boolean bindRequested = false;
    private boolean serviceBound   = false;
    private boolean cacheBound;
    /**
     * True when the track type and file arrays call for expansion through the manager. It decides
     * whether onStop saves and whether onRestart resyncs, and it is saved across rotation.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh was asked for before the refresh menu item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the options menu. It is set together with playlistExpandable
     * and saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Asks for the first track to play once both the list and the service exist. refreshList and
     * onServiceConnected each clear it after acting on it.
     */
    private boolean autoPlayPending;

    // Content controller views
    protected RecyclerView      recyclerView;
    /**
     * Its first fully visible row is stored by savePosition and scrolled back to by refreshList.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh menu item
    private MenuItem refreshMenuItem;

    // Save state
    private boolean retainingInstance;
    /**
     * The visibility the blinker applies on its next tick. Starting false means the first tick
     * hides the time.
     */
    private boolean blinkVisible   = false;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int lastRotation = -1;

    /* ================================================================================ */
    // Lifecycle
    /* ================================================================================ */

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Set title
        setToolbarTitle( R.string.Audio291126_activity_title );

        // Set up music controls
        ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls );
        if ( musicControlsStub != null )
        {
            // With NO_ID the inflated root keeps the id given in the music_controls layout.
            musicControlsStub.setLayoutResource( R.layout.music_controls );
            musicControlsStub.setInflatedId( View.NO_ID );
            // If inflate returns no view, the stub is hidden so it takes no space.
            if ( musicControlsStub.inflate() == null )
            {
                musicControlsStub.setVisibility( View.GONE );
            }
        }

        // Register play button
        if ( playButton == null )
        {
            // An existing button reference is reused, otherwise it is looked up; both play and
            // pause route to onClick.
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        // Register pause button
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // Register back button
        ImageButton backButton = (ImageButton) findViewById( R.id.prev );
        // Missing controls are skipped rather than treated as errors, so a layout without some of
        // these buttons still works.
        if ( backButton != null )
        {
            backButton.setOnClickListener( this );
        }

        // Register forward button
        ImageButton forwardButton = (ImageButton) findViewById( R.id.next );
        if ( forwardButton != null )
        {
            forwardButton.setOnClickListener( this );
        }

        // Register shuffle indicator
        ImageButton shuffleButton = (ImageButton)
                findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            shuffleButton.setOnClickListener( this );
        }

        // Register repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        {
            repeatButton.setOnClickListener( this );
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // item updates avoid a full relayout of the parent.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Default name
        if ( defaultNameResId == -1 )
        {
            // -1 means the name resource was not looked up yet.
            defaultNameResId = ResourceHelper.getAppNameResId( this );
        }

        // Restore settings
        boolean gettingTrackInfo = false;
        // Every key read below is written in onSaveInstanceState, and the names in both places
        // must stay identical.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // Restores the last value stored by the metadata error path, so isNewHtml compares
            // against the same value after rotation.
            lastHtml = savedInstanceState.getString( "LastBad7Html" );
            // getParcelable returns null when the key was never written, which happens when no
            // item was pending at save time.
            pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null )
            {
                gettingTrackInfo = true;
            }
            // True when the info dialog was open or an item was still waiting for its info.
            gettingTrackInfo = showingTrackInfo || gettingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            // 0 is the default when the dialog was not showing at save time, since the scroll key
            // is written only then.
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The title is set again only if one was saved; otherwise the view keeps the text from
            // its layout.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Playlist
        autoPlayPending = false;
        // While the manager is already loading or expanding, nothing new is started; its broadcast
        // delivers the list.
        if ( !Audio291126_PlaylistManager.isLoadingOrExpanding( this ) )
        {

            // Lists that need expanding go through the manager, loaded from the saved JSON.
            // Otherwise the list is built here, synchronously, from the resource arrays.
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio291126_track_types, R.array.Audio291126_track_files );
            if ( playlistExpandable )
            {
                // The refresh menu item is kept only for lists that can be expanded again.
                needRefreshAction = true;
                // Max age is 0 while track info was showing or pending; otherwise it is 86400000
                // ms (24 hours).
                startPlaylistLoad( showingTrackInfo || gettingTrackInfo
                        ? 0L : 86400000L );
            }
            else
            {
                // The builder reads files, titles, descriptions and types from four parallel
                // resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.id = "Audio291126/playlist_773949_703316_291126";
                Playlist.PlaylistExpander trackExpander = expander.withResources( this,
                        R.array.Audio291126_track_files,
                        R.array.Audio291126_track_titles,
                        R.array.Audio291126_track_descriptions,
                        R.array.Audio291126_track_types );
                trackExpander.source = PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's last choices.
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                // build() returns the finished list at once, so refreshList can attach the adapter
                // in the same call.
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after rotation they came from the
            // bundle.
            if ( savedInstanceState == null )
            {
                // One isExpandable call sets both flags to the same value.
                needRefreshAction =
                        playlistExpandable = Playlist.isExpandable( this,
                                R.array.Audio291126_track_types, R.array.Audio291126_track_files );
            }
            // Shows the refresh progress for an expand already in flight.
            if ( Audio291126_PlaylistManager.isExpanding( this ) )
            {
                startRefresh();
            }
        }

        // Volume control
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Set up ads
        AdManager.attach( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Save rotation state
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) )
                .getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // Apply colors
        applyColors( -1 );
    }

    /**
     * Handles the return from the write-settings screen that requestWriteSettings opens with
     * request code 50. Any other code goes straight to the superclass.
     */
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, Intent data )
    {
        // Returning from the write settings screen
        if ( requestCode == 50 )
        {
            // Resumes the stored choice only if permission was granted and a choice is still
            // pending; otherwise the stored choice is dropped.
            if ( canWriteSettings() )
            {
                // Both values must still be set. A cancel in the explanation dialog would already
                // have reset them to -1, in which case nothing is resumed.
                if ( pendingType != -1 && pendingIndex != -1 )
                {
                    // setRingtoneWithPermission then checks the storage permission, which may show
                    // a second prompt before the ringtone is set.
                    setRingtoneWithPermission( pendingType, pendingIndex );
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );
        // The pending item is written only when present, and that is how onCreate tells a waiting
        // fetch from none.
        if ( pendingItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        savedInstanceState.putString( "LastBad7Html", lastHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll position is read from the live view only while the dialog is showing.
        if ( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                // When the dialog is not showing, this key is absent and onCreate falls back to 0.
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        // The text fields are saved even while the dialog is closed, so the bundle always holds
        // the most recent values.
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * All restoring happens in onCreate from the same bundle; this override only defers to the
     * superclass.
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Sets retainingInstance when the framework asks for a non-configuration instance. onPause
     * sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a stop, an expandable list is synced with the manager: EXPANDED triggers a new
        // expand, and SAVED reloads with a 24-hour maximum age.
        if ( playlistExpandable )
        {
            AdManager.refresh();
            // readStatus returns the manager's stored status. Any status other than EXPANDED or
            // SAVED causes nothing here.
            PlaylistStatus playlistStatus = Audio291126_PlaylistManager.readStatus( this );
            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED )
            {
                startPlaylistLoad( 86400000L );
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType( this );

        // Connect to playback service
        if ( !serviceBound && !bindRequested )
        {
            // serviceBound turns true only in onServiceConnected; bindRequested keeps a second
            // bind from being issued while the first is pending.
            bindRequested = true;
            // Naming the service class makes this an explicit Intent, so only AudioService
            // receives it.
            Intent intent = new Intent( "com.melnedex.pbdsmguiyw.audio.action.START",
                    null, Audio291126.this, AudioService.class );
            // Player type 0 goes with this bind request and with the play button's request in
            // onClick.
            intent.putExtra( "com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0 );
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }

        // Register audio service receiver
        if ( audioServiceReceiver == null )
        {
            // Receivers are registered only when null, and onStop unregisters and nulls them, so
            // each is registered at most once per start.
            IntentFilter filter = new IntentFilter( "com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED" );
            // One receiver covers all five service broadcasts, and AudioServiceReceiver tells them
            // apart by action.
            filter.addAction( "com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.melnedex.pbdsmguiyw.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Register SetRingToneService broadcast receiver
        if ( ringtoneReceiver == null )
        {
            // Ringtone results arrive here, but SetRingtoneReceiver takes no action on either of
            // them.
            IntentFilter filter = new IntentFilter( "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                registerReceiver( ringtoneReceiver, filter );
            }
        }

        // Register playlist manager broadcast receiver
        if ( playlistReceiver == null )
        {
            // Only broadcasts using these exact action names, which carry Audio291126, reach this
            // receiver.
            IntentFilter filter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction(
                    "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction(
                    "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction(
                    "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction(
                    "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                registerReceiver( playlistReceiver, filter );
            }
        }

        // Restore UI
        refreshPlayback();
    }

    /**
     * Nothing beyond the superclass happens on resume. Restoring state is split between onCreate
     * and onStart.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // savePosition runs on every pause, so refreshList can scroll back after any return to
        // this screen.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist
        if ( playlistExpandable )
        {
            // No save is started while the manager is already saving or expanding.
            if ( !Audio291126_PlaylistManager.isSavingOrExpanding( this ) )
            {
                // savePlaylist registers the current list with the manager and asks it to write
                // Audio291126_playlist.json.
                savePlaylist();
            }
        }

        // State task
        if ( stateTask != null )
        {
            // Cancelled so the background pass stops at its next isCancelled check.
            stateTask.cancel( true );
            // The reference is dropped so no handle to the cancelled task remains.
            stateTask = null;
        }

        // Disconnect from player
        if ( serviceBound )
        {
            // bindRequested is reset so the next onStart binds again.
            unbindService( playbackConnection );
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receiver
        if ( audioServiceReceiver != null )
        {
            // Each reference is non-null only after onStart registered it, so unregisterReceiver
            // is called only for registered receivers.
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        // Unregister SetRingToneService broadcast receiver
        if ( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        // Unregister PlaylistManager broadcast receiver
        if ( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Clear UI components
        titleView = null;
        seekBar = null;

        // Stop refresh animation
        stopRefresh();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running info fetch is cancelled so its callback does not reach a destroyed activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinker is stopped so it no longer toggles the time view of a destroyed screen.
        blinker.stop();
    }

    /**
     * The body is empty and the superclass version is not called, so leaving through Home triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the manager's load, save, expand and error broadcasts. A failed load leads to a new
     * expand, and both successful outcomes install the manager's current playlist on this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Action
            String action = intent.getAction();

            // Playlist loaded
            if ( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals( action ) )
            {
                // Check whether the service has no playlist or plays this one
                boolean wasPlayingTracks = !( audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist( Audio291126.this.playlist ) );

                // Get settings
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // Switch playlist references
                Playlist newPlaylist = Audio291126_PlaylistManager.getCurrentPlaylist();
                // getCurrentPlaylist reads the manager's static slot. A null there leaves the old
                // list and all controls untouched.
                if ( newPlaylist != null )
                {
                    // Save
                    playlist = newPlaylist;

                    // Set initial settings
                    playlist.repeatMode = repeatMode;
                    // The stored modes override whatever the loaded file held, so the preferences
                    // stay the single source of both modes.
                    playlist.shuffleMode = shuffleMode;

                    // Sync
                    syncPlaylists( playlist );

                    // Refresh list
                    refreshList();

                    // Show indicators
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // Save
                    savePlaylist();

                    // Sync with service
                    if ( wasPlayingTracks )
                    {
                        // wasPlayingTracks was computed before playlist was replaced. It is true
                        // only when the service had no playlist or was on the old list, so the new
                        // list is pushed only then; a service playing some other list keeps it.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    // Refresh playback
                    refreshPlayback();

                    // If paused, restart blinking
                    if ( audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == PlaybackState.Paused )
                    {
                        if ( blinker != null ) { blinker.start(); }
                    }
                }
            }

            // Handle playlist not loaded--expand it
            else if ( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( action ) )
            {
                // When the manager reports no loaded list, the list is rebuilt by expanding the
                // resource arrays, which also starts the refresh display.
                expandPlaylist();
            }

            // Playlist expanded
            else if ( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals( action ) )
            {
                // Check whether the service has no playlist or plays this one
                boolean wasPlayingTracks = !( audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist( Audio291126.this.playlist ) );

                // Get settings
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // Switch playlist references
                Playlist newPlaylist = Audio291126_PlaylistManager.getCurrentPlaylist();
                // Without a list only the refresh display is stopped below.
                if ( newPlaylist != null )
                {
                    // Set initial settings
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync
                    syncPlaylists( playlist );

                    // Refresh list
                    refreshList();

                    // Show indicators
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // Sync with service
                    if ( wasPlayingTracks )
                    {
                        // Same rule as the loaded branch: wasPlayingTracks reflects the list the
                        // service held before this broadcast, and only then is the expanded list
                        // handed over.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh animation
                stopRefresh();
            }

            // Playlist saved
            else if ( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals( action ) )
            {
                // nothing
            }

            // Error loading or expanding playlist
            else if ( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.broadcast.ERROR"
                    .equals( action ) )
            {
                // Parse status
                String statusText = intent.getStringExtra(
                        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS" );
                // An error broadcast without a status extra is ignored.
                if ( statusText != null )
                {
                    // PlaylistStatus.valueOf throws on a name that is not a constant; null is
                    // skipped above.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusText );
                    // Only ERROR_EXPANDING stops the refresh display; other error statuses leave
                    // it running.
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * events from another list never touch these controls.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Action and data
            String action = intent.getAction();

            // Handle stream changes if still streaming
            if ( isPlayingCurrentPlaylist() )
            {
                // State changed
                if ( "com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals( action ) )
                {
                    // Update UI
                    String stateText = intent.getStringExtra( "com.melnedex.pbdsmguiyw.extra.STATE" );
                    intent.getIntExtra( "com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0 );
                    // The STATE extra must be an exact PlaybackState name. A null or any other
                    // string is ignored.
                    PlaybackState state = PlaybackState.fromName( stateText );
                    if ( state == null )
                    {
                        return;
                    }
                    switch ( state )
                    {
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPause( false );
                            blinkStart();
                            break;
                        // Playing refreshes the controls first, which also restarts the one-second
                        // progress loop, then shows pause and stops the blink.
                        case Playing:
                            refreshPlayback();
                            updatePlayPause( true );
                            blinkStop();
                            break;
                        // While preparing, the title shows the service's text, the button shows
                        // pause, and the bar and time return to the start.
                        case Preparing:
                            if ( audioService != null )
                            {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPause( true );
                            blinkStop();
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again here before
                            // being reset.
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            updatePlayPause( false );
                            blinkStop();
                            // On stop the title is blanked, unless it is already empty-of-track
                            // (null or the no_track text), in which case it is left as is.
                            if ( statusText == null ||
                                    statusText.equals( getString( R.string.no_track ) ) )
                            {
                                // nothing
                            }
                            else
                            {
                                setTrackTitle( "" );
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their playing or paused marks
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Position changed
                else if ( "com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    // Without a seek bar, after onStop, the position is dropped; the next refresh
                    // reads it from the service instead.
                    if ( seekBar != null )
                    {
                        int position = intent.getIntExtra(
                                "com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                }

                // Now playing text changed
                else if ( "com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    // Data
                    String nowPlayingText = intent.getStringExtra
                            ( "com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT" );

                    // Set title
                    if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    else if ( audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        // Explicitly set UI to have "" as the text
                        nowPlayingText = "";
                    }
                    // A null or empty now-playing text shows no_track. While the service is
                    // stopped and a real title is on screen, any new text is replaced by "" so the
                    // stopped player keeps a blank title.
                    setTrackTitle( nowPlayingText );
                }

                // Track changed
                else if ( "com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals( action ) )
                {
                    // nothing
                }

                // Error
                else if ( "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals( action ) )
                {
                    // Refresh UI
                    String errorMessage = intent.getStringExtra(
                            "com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null )
                    {
                        // A null message leaves the title as it is.
                        setTrackTitle( errorMessage );
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Both ringtone broadcasts are received, but neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Action
            String action = intent.getAction();

            // Ringtone set
            if ( "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                // nothing
            }

            // Error
            else if ( "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals( action ) )
            {
                // nothing
            }
        }
    }

    /* ================================================================================ */
    // Event handlers
    /* ================================================================================ */

    // Click handler
    @Override
    public void onClick( View v )
    {
        if ( v != null )
        {
            // Dispatch is by view id, and unknown ids fall through with no effect.
            int viewId = v.getId();

            // Play
            if ( viewId == R.id.play )
            {
                // Without a bound service a play tap does nothing at all.
                if ( audioService != null )
                {
                    // Play always hands the activity's list to the service first and starts at the
                    // activity's current index, or 0 when there is no list.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    // The service's own play action and class build the Intent, so the request
                    // reaches that service through startService.
                    Intent intent = new Intent( audioService.getPlayAction(),
                            null, Audio291126.this, audioService.getClass() );
                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            // Pause
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(),
                            null, Audio291126.this, audioService.getClass() );
                    startService( intent );
                }
            }

            // Stop
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(),
                            null, Audio291126.this, audioService.getClass() );
                    startService( intent );
                }
            }

            // Previous track
            else if ( viewId == R.id.prev )
            {
                // If we are playing the current playlist, let the service change tracks
                if ( isPlayingCurrentPlaylist() )
                {
                    // isPlayingCurrentPlaylist has already checked that audioService is non-null,
                    // so it can be used directly here.
                    Intent intent = new Intent( audioService.getPreviousAction(),
                            null, Audio291126.this, audioService.getClass() );
                    startService( intent );
                }

                // Else manage playlist in the Activity
                else
                {
                    if ( playlist != null )
                    {
                        // The service is not on this list, so only the activity's cursor moves and
                        // the rows redraw; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }

            // Next track
            else if ( viewId == R.id.next )
            {
                // If we are playing the current playlist, let the service change tracks
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(),
                            null, Audio291126.this, audioService.getClass() );
                    startService( intent );
                }

                // Else manage playlist in the Activity
                else
                {
                    if ( playlist != null )
                    {
                        // Unlike previous, advance takes a reason, and MANUAL marks a user tap.
                        playlist.advance( AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }

            // Shuffle mode
            else if ( viewId == R.id.indicator_shuffle )
            {
                // Reads the stored preference, not the playlist field, and toggles between the two
                // modes.
                if ( loadShuffleMode() == ShuffleMode.SEQUENTIAL )
                {
                    // setShuffleMode also reshuffles the lists, redraws the indicator, stores the
                    // preference and shows the toast.
                    setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                }
            }

            // Repeat mode
            else if ( viewId == R.id.indicator_repeat )
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = loadRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Handle back button
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Options menu handler
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // true stops the item in this class; false passes it on to the superclass handler.
        boolean processed = false;

        // Handle refresh
        if ( item.getItemId() == R.id.refresh )
        {
            // The scroll index is stored before the list is rebuilt, so refreshList can scroll
            // back to it.
            savePosition();
            // expandPlaylist asks the manager to rebuild the list from the arrays and save it; the
            // new list arrives later as PLAYLIST_EXPANDED.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
        }

        // Handle go to current track
        else if ( item.getItemId() == R.id.goto_current_track )
        {
            // This item only shows the no_current_track toast, whatever is playing.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            processed = true;
        }

        // Handle shuffle
        else if ( item.getItemId() == R.id.shuffle_mode_on )
        {
            // processed stays false for both shuffle items, so they are also passed on to the
            // superclass handler.
            setShuffleMode( ShuffleMode.SHUFFLE, null );
        }
        else if ( item.getItemId() == R.id.shuffle_mode_off )
        {
            setShuffleMode( ShuffleMode.SEQUENTIAL, null );
        }

        // Handle repeat
        else if ( item.getItemId() == R.id.repeat_mode_off )
        {
            // Without a playlist the repeat items are not handled here and go to the superclass.
            if ( playlist != null )
            {
                setRepeatMode( RepeatMode.OFF, null );
                processed = true;
            }
        }
        else if ( item.getItemId() == R.id.repeat_mode_single )
        {
            if ( playlist != null )
            {
                setRepeatMode( RepeatMode.ONE_TRACK, null );
                processed = true;
            }
        }
        else if ( item.getItemId() == R.id.repeat_mode_all )
        {
            if ( playlist != null )
            {
                setRepeatMode( RepeatMode.ALL_TRACKS, null );
                processed = true;
            }
        }

        // Handle stop
        else if ( item.getItemId() == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(),
                        null, Audio291126.this, audioService.getClass() );
                startService( intent );
            }
            // Stop counts as handled even when no service is bound.
            processed = true;
        }

        // Handle share
        else if ( item.getItemId() == R.id.share )
        {
            // Initialize the message
            String msg = "";

            // Use current track
            if ( audioService != null && audioService.isPrepared() )
            {
                // The service's current track takes priority. Its title is used unless it is empty
                // or the no_track text, and its URL is appended only when the item allows showing
                // it.
                final String title = audioService.getNowPlayingText();
                // title is checked for null and length first, so the no_track comparison runs only
                // on real text.
                if ( title != null && title.length() > 0 &&
                     !title.equals( getString( R.string.no_track ) ) )
                {
                    msg = getString( R.string.listening_to, title );
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ( currentItem != null && currentItem.isRemote() )
                {
                    if ( msg.length() > 0 )
                    {
                        msg = msg + " ";
                    }
                    // The URI follows the title text after a single space, or stands alone when no
                    // title qualified.
                    msg = msg + currentItem.uri;
                }
            }

            // Try to get shareable info for the current track
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
                // Used only when the service has no track; -1 means the activity's list has no
                // current item.
                msg = describeItem( playlist.getCurrentItem() );
            }

            // Use default message if empty
            String text = msg.length() == 0 ?
                    getString( R.string.listening_to,
                            ResourceHelper.getAppName( this, defaultNameResId ) ) : msg;

            // Create the Intent
            Intent intent = new Intent( Intent.ACTION_SEND );
            // A plain-text ACTION_SEND lets the user choose any app that accepts shared text.
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, text );

            // Send it
            startActivity( intent );
            processed = true;
        }

        // Pass to parent
        return processed || super.onOptionsItemSelected( item );
    }

    /**
     * Builds the share text "title (artist, album, year) url", leaving out missing parts and their
     * commas. For example, title T with artist A and year Y but no album gives "T (A, Y)". Without
     * a title only the URL is used. The result is always wrapped in the listening_to string, even
     * when the description is empty.
     */
    private String describeItem( AudioItem item )
    {
        // Starts empty, so an item with neither title nor URI yields listening_to wrapped around
        // an empty description.
        String description = "";
        if ( item != null )
        {

            if ( item.title != null && item.title.length() > 0 )
            {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each part counts only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear )
                {
                    // Further examples: title T with only album B and year Y gives "T (B, Y)";
                    // with only year Y it gives "T (Y)"; with only artist A it gives "T (A)".
                    description += " (";
                    if ( hasArtist )
                    {
                        description += artist;
                        if ( hasAlbum )
                        {
                            description += ", " + album;
                        }
                        if ( hasYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        description += album;
                        if ( hasYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        description += year;
                    }
                    description += ")";
                }
                // Only remote items get the URI appended, after a space that follows the title
                // part.
                if ( item.isRemote() )
                {
                    if ( description.length() > 0 )
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else if ( item.uri != null && item.uri.length() > 0 )
            {
                // Without a title the URI is used as it is, even for an item that is not remote.
                description = item.uri;
            }
        }
        // Even an empty description goes through listening_to.
        return getString( R.string.listening_to, description );
    }

    // Create options menu
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );
        // Nothing in this class changes shareActionShown from true, so the share item is pinned to
        // the action bar whenever this menu is built.
        if ( shareActionShown )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        // The refresh item exists only for expandable playlists. A refresh requested before the
        // menu was built, recorded in startProgressWhenReady, is started now.
        if ( needRefreshAction )
        {
            // The item is kept so startRefresh and stopRefresh can expand and collapse its action
            // view.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                startRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }


    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Check the shuffle mode
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if ( shuffleSubmenu != null )
            {
                ShuffleMode shuffleMode = loadShuffleMode();
                // SEQUENTIAL maps to the off item, and any other mode maps to the on item.
                MenuItem submenuItem = shuffleSubmenu.findItem(
                        shuffleMode == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( submenuItem != null )
                {
                    submenuItem.setChecked( true );
                }
            }
        }

        // Check the repeat mode
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu repeatSubmenu = item.getSubMenu();
            if ( repeatSubmenu != null )
            {
                RepeatMode repeatMode = loadRepeatMode();
                MenuItem submenuItem;
                switch ( repeatMode )
                {
                    // OFF and any mode not listed both mark the off item.
                    case OFF: default:
                        submenuItem = repeatSubmenu.findItem( R.id.repeat_mode_off );
                        break;
                    case ONE_TRACK:
                        submenuItem = repeatSubmenu.findItem( R.id.repeat_mode_single );
                        break;
                    case ALL_TRACKS:
                        submenuItem = repeatSubmenu.findItem( R.id.repeat_mode_all );
                        break;
                }
                if ( submenuItem != null )
                {
                    submenuItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int trackIndex )
    {
        // Group ids pick the action in onContextItemSelected and the item id carries the track
        // index. The two places must keep the same numbers: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info.
        if ( playlist != null && playlist.isValidIndex( trackIndex ) )
        {
            AudioItem item = playlist.getItem( trackIndex );
            if ( item != null )
            {
                // The track title becomes the header, and track info is offered only for a real
                // item.
                menu.setHeaderTitle( item.title );
                menu.add( 6, trackIndex, 0,
                        R.string.audio_context_menu_track_info );
            }
            else
            {
                // With no item the generic title is used, and the other entries are still offered
                // for the index.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // Ringtone is offered only when hasPhone reports telephony.
            if ( ringtoneEnabled && hasPhone() )
            {
                menu.add( 1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone );
            }
            if ( notificationEnabled )
            {
                menu.add( 2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled )
            {
                menu.add( 3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled )
            {
                menu.add( 4, trackIndex, 0,
                        R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean processed = false;
        int index = item.getItemId();
        // The item id is the track index; -1 is never acted on.
        if ( index != -1 )
        {
            int groupId = item.getGroupId();
            // Groups 11 to 19 carry cache and playback actions for the same track index.
            switch ( groupId )
            {
                // Set ringtone
                case 1:
                    if ( ringtoneEnabled )
                    {
                        // On API 23 and later, system settings need write permission first.
                        // requestWriteSettings stores type and index, and onActivityResult resumes
                        // with them.
                        if ( canWriteSettings() )
                        {
                            setRingtoneWithPermission( 1, index );
                        }
                        else
                        {
                            requestWriteSettings( 1, index );
                        }
                    }
                    // processed is true even when the feature is off, so the superclass never sees
                    // these groups.
                    processed = true;
                    break;

                // Set notification sound
                case 2:
                    if ( notificationEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setRingtoneWithPermission( 2, index );
                        }
                        else
                        {
                            requestWriteSettings( 2, index );
                        }
                    }
                    processed = true;
                    break;

                // Set alarm sound
                case 3:
                    if ( alarmEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setRingtoneWithPermission( 3, index );
                        }
                        else
                        {
                            requestWriteSettings( 3, index );
                        }
                    }
                    processed = true;
                    break;

                // Share list item
                case 4:
                    if ( shareEnabled )
                    {
                        // Initialize intent
                        Intent intent = null;

                        // Create new intent with audio item
                        if ( playlist != null )
                        {
                            // A null item shows a toast instead of sharing.
                            AudioItem audioItem = playlist.getItem( index );
                            if ( audioItem != null )
                            {
                                String msg = describeItem( audioItem );
                                if ( msg.length() == 0 )
                                {
                                    msg = getString( R.string.listening_to,
                                            ResourceHelper.getAppName( this, defaultNameResId ) );
                                }
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, msg );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        // Start the activity
                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    processed = true;
                    break;

                // Track info
                case 6:
                    // Without a playlist or an item nothing is shown, but the choice still counts
                    // as handled.
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null )
                        {
                            audioItem.type.isLiveStream();
                            // Kept so dialog 3's prepare step can start the metadata fetch, and so
                            // it survives rotation in the saved state.
                            pendingItem = audioItem;
                            // Show the "getting track info" progress dialog
                            showDialog( 3 );
                        }
                    }
                    processed = true;
                    break;

                // Download track and play
                case 11:
                    {
                        AudioItem audioItem = playlist != null ? playlist.getItem( index ) : null;
                        // Only cacheable, non-live items are downloaded. Without a bound cache
                        // service the same request is sent as an Intent to AudioCacheService.
                        if ( audioItem != null && audioItem.isCacheable() &&
                             !audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                            {
                                // The last argument is true here and false in group 12.
                                cacheService.download( audioItem.uri, false, true );
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri );
                                // AUTOPLAY is true here and false for the plain download in group
                                // 12; that is the only difference between the two.
                                intent.putExtra( "com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true );
                                startService( intent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;

                // Download track
                case 12:
                    {
                        AudioItem audioItem = playlist != null ? playlist.getItem( index ) : null;
                        if ( audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( audioItem.uri, false, false );
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    processed = true;
                    break;

                // Cancel download
                case 13:
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null )
                        {
                            // Cancelling needs a bound cache service; unlike download and delete,
                            // there is no Intent fallback.
                            cacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    processed = true;
                    break;

                // Start
                case 14:
                    {
                        // Groups 14 and 15 both run playTrack, which hands this list to the
                        // service and plays the row.
                        playTrack( index );
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    processed = true;
                    break;

                // Play
                case 15:
                    {
                        playTrack( index );
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    processed = true;
                    break;

                // Pause
                case 16:
                    {
                        if ( audioService != null )
                        {
                            // Pause and stop act only when the tapped row is the current item of
                            // the list the service is playing, never on another row.
                            boolean isCurrent = ( playlist != null &&
                                    playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                    playlist.isCurrentIndex( index ) );
                            if ( isCurrent )
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay( false );
                                Intent intent = new Intent( audioService.getPauseAction(),
                                        null, Audio291126.this, audioService.getClass() );
                                startService( intent );
                            }
                        }
                    }
                    processed = true;
                    break;

                // Stop
                case 17:
                    {
                        if ( audioService != null )
                        {
                            boolean isCurrent = ( playlist != null &&
                                    playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                    playlist.isCurrentIndex( index ) );
                            if ( isCurrent )
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay( false );
                                Intent intent = new Intent( audioService.getStopAction(),
                                        null, Audio291126.this, audioService.getClass() );
                                startService( intent );
                            }
                        }
                    }
                    processed = true;
                    break;

                // Stop and reset
                case 18:
                    {
                        if ( audioService != null && playlist != null )
                        {
                            // updating records whether progress was reset anywhere, so the rows
                            // redraw only when it was.
                            boolean updating = false;
                            boolean isCurrent = ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                    playlist.isCurrentIndex( index ) );
                            // For the current track, the service seeks to 0 and the stored
                            // progress is reset. For any other row, only the stored progress is
                            // reset, and only if the cache service is bound. Rows are redrawn only
                            // when something changed.
                            if ( isCurrent )
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay( false );
                                audioService.seekTo( 0 );
                                if ( cacheService != null )
                                {
                                    cacheService.setItemProgress( playlist.getUri( index ), 0 );
                                }
                                updating = true;
                            }
                            else if ( cacheService != null )
                            {
                                cacheService.setItemProgress( playlist.getUri( index ), 0 );
                                updating = true;
                            }
                            if ( updating )
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if ( adapter != null )
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    processed = true;
                    break;

                // Delete download
                case 19:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteCachedFile( audioItem.uri );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    processed = true;
                    break;

                default:
                    break;
            }
        }
        // Unhandled groups and the -1 id go to the superclass.
        return processed || super.onContextItemSelected( item );
    }

    /* ================================================================================ */
    // Audio service methods
    /* ================================================================================ */

    private void refreshPlayback()
    {
        // Connect to UI
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        // seekBar is fetched on every call because onStop nulls it.
        if ( seekBar != null )
        {
            // The seek bar is enabled and wired only while the service plays this screen's list.
            if ( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.isPrepared() )
                {
                    // Max and progress use the units the service reports, and TimeFormatter
                    // formats those same values.
                    seekBar.setMax( audioService.getDuration() );
                    // The title is set only after titleView was cleared (by onStop or playTrack),
                    // so a newer broadcast title is not overwritten on every refresh.
                    if ( titleView == null )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    // A position of -1 means unknown, so the bar goes to 0 and the text shows
                    // 0:00.
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                    // A duration of -1 shows as 0:00 in the total time text.
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                    {
                        // Starts the one-second progress loop only while playing; progressUpdater
                        // stops reposting itself once playback stops.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else
                {
                    // An unprepared service leaves the maximum as it was and resets progress to 0.
                    seekBar.setProgress( 0 );
                }
                // A fresh listener is installed on each refresh. A user drag seeks only while the
                // service plays this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress,
                                                   boolean fromUser )
                    {
                        // Only drags by the user seek. setProgress calls from the updater and the
                        // broadcasts arrive with fromUser false.
                        if ( fromUser )
                        {
                            if ( audioService != null )
                            {
                                // If is playing this playlist, seek
                                if ( isPlayingCurrentPlaylist() )
                                {
                                    audioService.seekTo( progress );
                                }

                                // Set time text
                                Audio291126.this.setCurrentTimeText
                                        ( TimeFormatter.format( progress ) );
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar ) { }

                    @Override
                    public final void onStopTrackingTouch ( SeekBar seekBar ) { }
                } );
                // updatePlayPause checks isPlayingCurrentPlaylist again, so the pause button
                // appears only for this list.
                updatePlayPause( audioService.isPlaying() );
            }
            else
            {
                // With no service, or with the service on another list, the bar cannot be dragged.
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Attaches the adapter on the first call, swaps its playlist on later ones, restores the
     * scroll row, then starts a pending auto play if the service is ready for it.
     */
    private void refreshList()
    {
        // Set up the list adapter
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                // The adapter is created once; later calls only swap its playlist so scroll and
                // row views are kept.
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                        R.layout.audio_list_row_audio291126 ) );
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( playlistAdapter != null )
                {
                    playlistAdapter.setPlaylist( playlist );
                }
            }

            // Scroll to the last position
            SharedPreferences sharedPrefs = getPreferences( Context.MODE_PRIVATE );
            if ( sharedPrefs != null )
            {
                // Scroll position comes from "listIndex", written by savePosition; 0 when nothing
                // was stored.
                int listIndex = sharedPrefs.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            // Start playing if pending
            if ( autoPlayPending && playlist != null && audioService != null )
            {
                // && binds tighter than ||, so the test reads: stopped, or paused on another list.
                boolean isPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Auto play starts only if the service is starting, or is paused on a different
                // list. The pending flag is cleared either way.
                if ( audioService.isStopped() || audioService.isPaused() && !isPlaylist )
                {
                    playTrack( 0 );
                }
                autoPlayPending = false;
            }
        }
    }

    // Start playback
    private void playTrack( int index )
    {
        if ( playlist != null )
        {
            // The activity's index is set before the item is read from the adapter, so both refer
            // to the same row.
            playlist.setCurrentIndex( index );
        }

        // Find the item to start
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index it cannot resolve ends the call without
        // touching the service.
        AudioItem audioItem = adapter != null ? adapter.getItem( index ) : null;
        if ( audioItem != null )
        {
            if ( audioService != null )
            {
                // The activity's list, with the index just set, becomes the service's list.
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                audioService.setAutoPlay( false );
                final Intent intent = new Intent( audioService.getPlayAction(), null,
                        Audio291126.this, audioService.getClass() );
                // TRACK_INDEX tells the service which row to start; unlike the play button, no
                // PLAYER_TYPE extra is added.
                intent.putExtra( "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index );
                startService( intent );
                // Clearing titleView lets refreshPlayback write the new track's title.
                titleView = null;
                // If not yet bound, the same play intent is used to bind, and the connection
                // callback does the refresh; bindRequested blocks a second bind from onStart.
                if ( !serviceBound )
                {
                    bindRequested = true;
                    bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
                }
                else
                {
                    // Already bound, so the controls are refreshed at once.
                    refreshPlayback();
                }
            }
        }
    }

    // Hand the playlist to the service, keeping the service's current track if it plays the same list
    private void syncPlaylists( Playlist newPlaylist )
    {
        // Hands newPlaylist to the service. If the service already holds a different list that
        // does not match newPlaylist, it returns early and the service keeps its list. Otherwise
        // the service's current track and playback state are carried into newPlaylist first. If
        // the service holds no list at all, newPlaylist is handed over as it is.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.checkState();
                // The index is carried over only when the service's list is not isEqualTo the
                // activity's current field.
                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    // For example, with the service at index 3 and the same item at 3 in
                    // newPlaylist, 3 is kept; if that item now sits at 5, indexOf finds 5 instead.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if newPlaylist holds the item the
                    // service reports as current at it. Otherwise the item is looked up in
                    // newPlaylist, first by item and then by URL, and -1 means it was not found.
                    if ( !newPlaylist.isValidIndex( index ) ||
                            !AudioItem.areSame( newPlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves the new list's current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // Playback state is copied whenever the service has a list, even when the lists
                // were the same object and no index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The list is handed over even when the service held none, and startIndex is reset to
            // 0 as everywhere else.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service gives for that URL. StateTask uses it to clear downloaded flags.
     */
    private boolean isCachedFileAvailable( String url )
    {
        return cacheService != null && url != null && url.length() > 0 &&
               new File( cacheService.getItemPath( url ) ).exists();
    }

    /**
     * Starts blinking even before currentTimeView exists; the ticks do nothing until the view is
     * looked up.
     */
    private void blinkStart()
    {
        if ( blinker != null ) { blinker.start(); }
    }

    /**
     * Needs currentTimeView, so before the view is looked up the blinker is left running.
     */
    private void blinkStop()
    {
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            // The time is left visible after stopping so it is never stuck hidden.
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /* ================================================================================ */
    // Audio control widgets
    /* ================================================================================ */

    private void updatePlayPause( boolean isPlaying )
    {
        // Playing is shown only when the service plays this list; exactly one of the play and
        // pause buttons is visible.
        if ( isPlaying && isPlayingCurrentPlaylist() )
        {
            // nothing
        }
        else
        {
            // Any other case is treated as not playing, even a true argument for a service on
            // another list.
            isPlaying = false;
        }

        // Update the play button
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        // Update the pause button
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Looks the view up on first use and drops the text when the layout has no total time view.
     */
    private void setTotalTimeText( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * Same lazy lookup for the current time, which the blinker also toggles.
     */
    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    private void setTrackTitle( String text )
    {
        // statusText is updated even when the view is missing, so saved state and the stop and
        // now-playing checks see the latest text.
        statusText = text;
        if ( titleView == null )
        {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( text );
        }
    }

    /**
     * SHUFFLE only tints the button with the active color and keeps its current image. SEQUENTIAL
     * and any other mode reset the image and use the inactive color.
     */
    private void updateShuffleIndicator( ShuffleMode shuffleMode )
    {
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            switch ( shuffleMode )
            {
                case SEQUENTIAL: default:
                    shuffleButton.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one image. OFF, ALL_TRACKS and any other mode use the plain
     * repeat image, and only OFF and unlisted modes are tinted inactive.
     */
    private void updateRepeatIndicator( RepeatMode repeatMode )
    {
        ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                    repeatButton.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp ) );
                    repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary ) );
                    repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    repeatButton.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
                    repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void savePlaylist()
    {
        // The same file name is used by startPlaylistLoad and expandPlaylist, so a save is what a
        // later load reads.
        Intent intent = new Intent( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.action.SAVE",
                null, Audio291126.this, Audio291126_PlaylistManager.class );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291126_playlist.json" );
        // The manager reads the list from its static current playlist, so it must be set before
        // the save request is sent.
        Audio291126_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void savePosition()
    {
        // Save the currently browsed index and state
        if ( layoutManager != null )
        {
            // This is the first fully visible row, so a partly hidden top row is skipped; for
            // example, if row 4 is cut off at the top, 5 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0.
            if ( listIndex == RecyclerView.NO_POSITION )
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );
                    if ( playlist != null )
                    {
                        // The playback state name and current index are stored alongside the
                        // scroll index.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    // commit writes synchronously; this runs from onPause, so the values are on
                    // disk before the screen goes away.
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // Started against the application context. The manager sends its result back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.action.EXPAND",
                null, Audio291126.this.getApplicationContext(), Audio291126_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        // Must stay equal to the path used in onCreate, so both build paths describe the same
        // playlist.
        expander.id = "Audio291126/playlist_773949_703316_291126";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // An empty playlist carrying the current modes is registered before the expand request,
        // and the manager fills it from the arrays below. The expanded result is saved to the same
        // file that startPlaylistLoad and savePlaylist use.
        Audio291126_PlaylistManager.setCurrentPlaylist( expander.build() );

        // Expand from arrays
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291126_track_files );
        // The manager receives resource ids, not the arrays, and reads the arrays itself.
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291126_track_titles );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291126_track_descriptions );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291126_track_types );

        // Put filename
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291126_playlist.json" );

        // Save after expanding
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        // Request expansion
        startService( intent );

        // Start refresh
        startRefresh();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // The shared test for "the service is playing this screen's list", used to gate the
        // controls, broadcasts and seeking.
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Null or empty messages show nothing. setShuffleMode and setRepeatMode pass null from the
     * options menu, so those changes happen without a toast.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            // One Toast is reused, so quick repeated mode taps replace the text instead of
            // queueing several toasts.
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    // Get and set shuffle mode
    private ShuffleMode loadShuffleMode()
    {
        // PLAYLIST_MODE is read from the shared AudioActivity preferences file, so the mode is
        // shared by every screen that uses that file name.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", Activity.MODE_PRIVATE );
        if ( prefs != null )
        {
            String modeName = prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() );
            // The stored name must be a ShuffleMode constant, since valueOf throws otherwise.
            // SEQUENTIAL is the default when nothing is stored.
            shuffleMode = ShuffleMode.valueOf( modeName );
        }
        if ( shuffleMode == null )
        {
            // Reached only when the preferences object is null.
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                    ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets both lists, redraws the indicator, stores the preference and shows the message; the
     * stored preference is what every later load reads.
     */
    private void setShuffleMode( ShuffleMode shuffleMode, String message )
    {
        // Set the activity playlist's shuffle mode
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == ShuffleMode.SHUFFLE )
            {
                // The activity's list is reshuffled every time SHUFFLE is chosen.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Update the service's playlist too
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if ( serviceList != null )
        {
            // When the service holds the activity's own instance, as after onServiceConnected
            // adopts it, this sets the same object again.
            serviceList.shuffleMode = shuffleMode;
            if ( shuffleMode == ShuffleMode.SHUFFLE )
            {
                // The service's list is reshuffled only when there is no activity list, or when
                // the service's list does not hold the same tracks as the activity's list.
                if ( playlist != null ? !serviceList.hasSameOrder( playlist ) : true )
                {
                    serviceList.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator( shuffleMode );

        // Save the shuffle state as a preference
        SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", Activity.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                // commit writes synchronously, so a loadShuffleMode right after this call sees the
                // new value.
                editor.commit();
            }
        }

        // Show the message, if any
        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    // Get and set repeat mode
    private RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", Activity.MODE_PRIVATE );
        if ( prefs != null )
        {
            final String modeName = prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() );
            // Same rule as shuffle: the stored name must be a RepeatMode constant, with OFF by
            // default.
            repeatMode = RepeatMode.valueOf( modeName );
        }
        if ( repeatMode == null )
        {
            repeatMode = playlist != null ? playlist.repeatMode :
                         audioService != null ? audioService.getRepeatMode() :
                         RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Repeat changes never reorder either list; only shuffle does that.
     */
    private void setRepeatMode( RepeatMode repeatMode, String message )
    {
        // Set the repeat mode
        if ( audioService != null )
        {
            // The service, the activity's list, the indicator and the preference are all updated,
            // so they stay in agreement.
            audioService.setRepeatMode( repeatMode );
        }

        // Set the activity playlist's repeat mode
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the widget
        updateRepeatIndicator( repeatMode );

        // Save the repeat state as a preference
        SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", Activity.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                // commit writes synchronously, as in setShuffleMode.
                editor.commit();
            }
        }

        // Show the message, if any
        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /* ================================================================================ */
    // Colors
    /* ================================================================================ */

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Called with the toolbar's swatch colors; the body color tints the controls' background and
     * the title color drives applyColors.
     */
    @Override
    protected void onToolbarSwatchReady( final int swatchBodyColor, int swatchTitleColor )
    {
        // -1 means no body color, and the controls keep their background. The title color is still
        // applied, where -1 again means the theme color.
        if ( swatchBodyColor != -1 )
        {
            toolbarColor = swatchBodyColor;
            final LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }
        applyColors( swatchTitleColor );
    }

    /**
     * Computes the active color from the argument or from the toolbar theme and tints every
     * control. Shuffle and repeat get the inactive color, so the indicator updates must run
     * afterwards to show a mode.
     */
    private void applyColors( final int textColor )
    {

        // Update active color
        if ( textColor == -1 )
        {
            int toolbarThemeRes = ThemeUtils.resolveResourceId( this,
                    R.attr.toolbar_theme );
            // A resource id of 0 means no toolbar_theme attribute resolved, and activeColor then
            // keeps its earlier value.
            if ( toolbarThemeRes != 0 )
            {
                activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarThemeRes ) );
            }
        }
        else
        {
            activeColor = textColor;
        }
        // Inactive starts equal to active and differs only when the toolbar theme supplies its own
        // color. Shuffle and repeat are drawn inactive until the indicators are updated.
        inactiveColor = activeColor;
        final int toolbarThemeRes = ThemeUtils.resolveResourceId( this,
                R.attr.toolbar_theme );
        if ( toolbarThemeRes != 0 )
        {
            // getSecondaryTextColor receives activeColor along with the themed context.
            inactiveColor = ThemeUtils.getSecondaryTextColor
                    ( ThemeUtils.getThemedContext( this, toolbarThemeRes ), activeColor );
        }

        // Update player buttons
        final ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null )
        {
            play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null )
        {
            pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Update title
        final TextView title = (TextView) findViewById( R.id.track_title );
        if ( title != null )
        {
            title.setTextColor( activeColor );
        }

        // Update current time
        final TextView time = (TextView) findViewById( R.id.time_current );
        if ( time != null )
        {
            time.setTextColor( activeColor );
        }

        // Previous button
        final ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Next button
        final ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null )
        {
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Shuffle button
        final ImageView shuffleMode = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleMode != null )
        {
            shuffleMode.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        // Repeat button
        final ImageView repeatMode = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatMode != null )
        {
            repeatMode.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        // Update total time
        final TextView totalTimeTextView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeTextView != null )
        {
            totalTimeTextView.setTextColor( activeColor );
        }
    }

    /* ================================================================================ */
    // Ringtone
    /* ================================================================================ */

    private boolean hasPhone()
    {
        // Context.TELEPHONY_SERVICE yields a TelephonyManager, and PHONE_TYPE_NONE marks a device
        // without a voice radio.
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager is treated as having a phone, so ringtone is still offered.
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write-settings grant, so this is always true.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    private void requestWriteSettings( final int type, final int index )
    {
        // Remembered so onActivityResult can finish the request once the user returns from the
        // settings screen.
        pendingType = type;
        pendingIndex = index;
        // This is the three-argument helper of this class, not the managed
        // Activity.showDialog(int).
        showDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick( DialogInterface dialog, int which )
            {
                // The helper passes this listener to both buttons, so which tells OK from Cancel.
                switch ( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package URI opens the write-settings page for this app.
                        intent.setData( Uri.parse( "package:com.melnedex.pbdsmguiyw" ) );
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult( intent, 50 );
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel( DialogInterface dialog )
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        } );
    }

    private void setRingtoneWithPermission( final int type, final int index )
    {
        // The ringtone type (1, 2 or 3) doubles as the storage-permission request code, and
        // onRequestPermissionsResult maps it back. pendingIndex carries the track across the
        // permission prompt.
        pendingType = type;
        pendingIndex = index;
        // The storage permission is checked through the support library, so the same code runs on
        // all API levels.
        if ( ContextCompat.checkSelfPermission
                ( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
             PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale
                    ( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Show an explanation, then request the permission if the user agrees
                showDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when OK is pressed, so it is the type stored
                                // at the top of this method.
                                ActivityCompat.requestPermissions( Audio291126.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType );
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                } );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );

                // After this point, onRequestPermissionsResult() will be called
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm
            switch ( type )
            {
                // Request codes 1, 2 and 3 pick the RingtoneManager type passed to setRingtone.
                case 1:
                    setRingtone( index, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setRingtone( index, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            // Cleared after a direct set so a later permission result cannot act on it again.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission, and pendingIndex still holds
     * the track chosen before the prompt.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                        grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                        grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 &&
                        grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                // Other codes belong to the superclass.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // Pending values are cleared after every result, granted or not, including codes passed to
        // the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void setRingtone( final int index, final int type )
    {
        // External storage must be mounted. Live streams are refused, and so is a ringtone on a
        // device without telephony.
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    getTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
        else if ( playlist != null )
        {
            // An index outside the list gives a null item and the could-not-get toast.
            AudioItem audioItem = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream,
                            getTypeName( type ) ), Toast.LENGTH_LONG ).show();
                }
                else if ( !hasPhone() && type == RingtoneManager.TYPE_RINGTONE )
                {
                    Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                }
                else
                {
                    // Start ringtone service
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    intent.putExtra( "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder );
                    intent.putExtra( "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type );
                    // The actual write is done by SetRingtoneService, whose broadcasts
                    // SetRingtoneReceiver hears.
                    startService( intent );
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    private String getTypeName( final int type )
    {
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
            default:
                // Only the three RingtoneManager types reach this; any other value throws.
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
    }

    /**
     * Builds and shows an unmanaged AlertDialog on each call, so it is not recreated after
     * rotation; the message and listeners come from the caller.
     */
    private void showDialog( final String message,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnCancelListener cancelListener )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
        // The positive listener is also set on the negative button, and callers switch on which.
        builder.setMessage( message ).setPositiveButton( android.R.string.ok, positiveListener ).setNegativeButton( android.R.string.cancel, positiveListener ).setOnCancelListener( cancelListener ).create().show();
    }

    /* ================================================================================ */
    // Track info
    /* ================================================================================ */

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        // Managed dialogs are created once per id and reused, so trackInfoView stays the same view
        // until the dialog is removed, and onPrepareDialog refills it on each show.
        switch ( id )
        {
            // Track info dialog
            case 2:
                LayoutInflater infoInflater = LayoutInflater.from( this );
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = infoInflater.inflate( R.layout.audio_track_info, null );
                android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder( this );
                dialog = infoBuilder.setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                // Cleared on the button and on cancel, so a closed dialog is not
                                // reopened after rotation.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;

            // Waiting for track info
            case 3:
                // An indeterminate spinner with the getting_track_info message; its cancel
                // listener below stops a running fetch.
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        // Cancelling matters only while a fetch is running. removeDialog drops the
                        // cached dialog so the next show builds a fresh one.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
            default:
                // Ids other than 2 and 3 are built by the superclass.
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 )
        {
            // Fields are filled only while showingTrackInfo is set. Each section is shown when its
            // text is non-empty and hidden with its heading and divider otherwise.
            if ( showingTrackInfo )
            {
                if ( trackInfoView != null )
                {
                    TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( titleText != null )
                    {
                        // An empty or null title shows track_has_no_title instead.
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            titleText.setText( trackInfoTitle );
                        }
                        else
                        {
                            titleText.setText( getString( R.string.track_has_no_title ) );
                        }
                    }
                    View artistLabel = trackInfoView.findViewById( R.id.artist_heading );
                    View artistDivider = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistLabel != null ) { artistLabel.setVisibility( View.VISIBLE ); }
                        if ( artistDivider != null ) { artistDivider.setVisibility( View.VISIBLE ); }
                        if ( artistText != null )
                        {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistLabel != null ) { artistLabel.setVisibility( View.GONE ); }
                        if ( artistDivider != null ) { artistDivider.setVisibility( View.GONE ); }
                        if ( artistText != null )
                        {
                            artistText.setVisibility( View.GONE );
                        }
                    }
                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null ) { albumHeading.setVisibility( View.VISIBLE ); }
                        if ( albumLine != null ) { albumLine.setVisibility( View.VISIBLE ); }
                        if ( albumText != null )
                        {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null ) { albumHeading.setVisibility( View.GONE ); }
                        if ( albumLine != null ) { albumLine.setVisibility( View.GONE ); }
                        if ( albumText != null )
                        {
                            albumText.setVisibility( View.GONE );
                        }
                    }
                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null ) { yearHeading.setVisibility( View.VISIBLE ); }
                        if ( yearLine != null ) { yearLine.setVisibility( View.VISIBLE ); }
                        if ( yearText != null )
                        {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null ) { yearHeading.setVisibility( View.GONE ); }
                        if ( yearLine != null ) { yearLine.setVisibility( View.GONE ); }
                        if ( yearText != null ) { yearText.setVisibility( View.GONE ); }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null ) { shoutcastLine.setVisibility( View.VISIBLE ); }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null ) { shoutcastLine.setVisibility( View.GONE ); }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setVisibility( View.GONE );
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    final TextView descriptionText =
                            (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                // Posted so the saved scroll offset is applied after the dialog's
                                // views are laid out.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // trackInfoScrollY is read when the posted task runs,
                                        // after layout.
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setVisibility( View.GONE );
                        }
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            // Runs every time dialog 3 is shown, including when Android restores the managed
            // dialog after rotation. The fetch then restarts from pendingItem, which
            // onSaveInstanceState kept as a Parcelable.
            final AudioItem currentTrack = pendingItem;
            if ( currentTrack != null )
            {
                // Live streams fetch stream metadata; other items fetch tags from an asset or from
                // the URL.
                if ( currentTrack.type.isLiveStream() )
                {
                    // Remote metadata is fetched only for a URL other than lastHtml. A null URL
                    // or a repeat of lastHtml goes straight to the info dialog with empty
                    // metadata.
                    if ( isNewHtml( currentTrack.uri ) )
                    {
                        pendingItem = currentTrack;
                        StreamMetadataListener callback = new StreamMetadataListener
                                ( Audio291126.this, currentTrack );
                        // The task reports to StreamMetadataListener, which calls showTrackInfo on
                        // success or stores lastHtml on error reasons -3 and -1.
                        MetadataTask task = new MetadataTask( callback );
                        trackInfoTask = task;
                        task.execute( new String[]{ currentTrack.uri } );
                    }
                    else
                    {
                        // showTrackInfo posts its work, so dialog 2 opens after this preparation
                        // returns.
                        showTrackInfo( currentTrack, StreamMetadata.empty() );
                    }
                }
                else
                {
                    pendingItem = currentTrack;
                    // One receiver serves both the asset task and the URL task.
                    TrackInfoReceiver callback = new TrackInfoReceiver
                            ( Audio291126.this, currentTrack );
                    if ( currentTrack.isAsset() )
                    {
                        AssetInfoTask task = new AssetInfoTask( callback );
                        trackInfoTask = task;
                        try
                        {
                            String url = currentTrack.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset path is folder + "/" + url. With folder null or "" the bare
                            // url is used; for example, folder "a" and url "b.mp3" give "a/b.mp3".
                            String path = folder != null && !"".equals( folder ) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. The catch clears the task and pending item so the
                            // progress dialog is not left waiting on nothing.
                            task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if ( handler != null )
                            {
                                // The fallback shows the item's own title and description through
                                // ShowTrackInfoTask, posted to the main handler.
                                handler.post( new ShowTrackInfoTask( this, currentTrack ) );
                            }
                        }
                    }
                    else // !currentTrack.isAsset()
                    {
                        UrlInfoTask task = new UrlInfoTask( callback );
                        trackInfoTask = task;
                        task.execute( new String[]{ currentTrack.uri } );
                    }
                }
            }
            else
            {
                if ( handler != null )
                {
                    // No pending item means there is nothing to fetch; the outcome is posted
                    // rather than run during dialog preparation.
                    handler.post( new TrackInfoErrorTask( this ) );
                }
            }
        }
    }

    /**
     * Ends a metadata fetch: the task and pending item are cleared at once, then the swap from
     * dialog 3 to dialog 2 is posted.
     */
    void showTrackInfo( final AudioItem audioItem, final StreamMetadata metadata )
    {
        trackInfoTask = null;
        pendingItem = null;
        if ( handler != null )
        {
            // Dialog and field work is posted to handler, which was created on the main thread
            // with the activity, so callbacks may call this from any thread.
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( 3 );
                    // StreamMetadata.empty() is compared by identity, so only that exact instance
                    // counts as "no metadata".
                    if ( metadata != null &&
                            metadata != StreamMetadata.empty() )
                    {
                        String separator = System.getProperty( "line.separator" );
                        if ( metadata.getSongTitle().length() > 0 )
                        {
                            // With a stream name the title becomes item title, a blank line, then
                            // the name. For example "T" and "N" give "T", two line separators,
                            // then "N".
                            trackInfoTitle = audioItem.title +
                                    separator + separator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        String shoutcastOnline = getString( R.string.metadata_status_online );
                        String shoutcastOffline = getString( R.string.metadata_status_offline );
                        // Any non-zero status value counts as online.
                        String status = metadata.status != 0 ?
                                shoutcastOnline : shoutcastOffline;
                        // Each status line uses its own format string, and the listener counts are
                        // boxed for getString.
                        status += separator + getString( R.string.metadata_current_listeners,
                                Integer.valueOf( metadata.currentListeners ),
                                Integer.valueOf( metadata.uniqueListeners ) );
                        status += separator + getString( R.string.metadata_peak_listeners,
                                Integer.valueOf( metadata.peakListeners ) );
                        status += separator + getString( R.string.metadata_max_listeners,
                                Integer.valueOf( metadata.maxListeners ) );
                        status += separator + getString( R.string.metadata_bitrate,
                                Integer.valueOf( metadata.bitrate ) );
                        trackInfoShoutcast = status;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so the info dialog hides
                    // those sections for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Fields are set before showDialog because onPrepareDialog for id 2 reads them
                    // while showingTrackInfo is true.
                    showDialog( 2 );
                    isNewHtml( audioItem.uri );
                }
            } );
        }
    }

    /**
     * Called by the track-info helpers before they fill the fields: the lookup has ended, so a
     * later cancel from the progress dialog has nothing to cancel.
     */
    void createTrackInfoView()
    {
        trackInfoTask = null;
    }

    /**
     * Called by the track-info helpers once the fields are filled: a newly opened dialog starts
     * scrolled to the top.
     */
    void prepareTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: the item is no longer being looked up, so a state save
     * does not record it.
     */
    void removeTrackInfoDialog()
    {
        pendingItem = null;
    }

    /**
     * For example, if lastHtml is u, isNewHtml(u) is false and any other non-null string is true.
     */
    private boolean isNewHtml( String html )
    {
        // A null URL is never new.
        return html != null && !html.equals( lastHtml );
    }

    /**
     * volatile so a value written on another thread is seen by isNewHtml.
     */
    volatile String lastHtml;

    /* ================================================================================ */
    // Loading
    /* ================================================================================ */

    private void startRefresh()
    {
        // If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts
        // it.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh()
    {
        // Without a menu item there is no action view to collapse.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        // Cleared in both cases so a later menu build does not start a stale refresh.
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON if it is not older than the given age; the outcome
     * comes back as one of the manager broadcasts handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad( long maxAgeMilliseconds )
    {
        // Load the list
        final Intent intent = new Intent( "com.melnedex.pbdsmguiyw.Audio291126.PlaylistManager.action.LOAD",
                null, Audio291126.this, Audio291126_PlaylistManager.class );
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291126_playlist.json" );
        // Maximum age in milliseconds; 86400000 is 24 hours.
        intent.putExtra( "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds );
        startService( intent );
    }

    /* ================================================================================ */
    // Contents
    /* ================================================================================ */

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared static checker with the key
        // "material".
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio291126_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /* ================================================================================ */
    // Item clicks
    /* ================================================================================ */

    @Override
    public final void onTrackClick( final int index )
    {
        // Negative indices are ignored.
        if ( index >= 0 )
        {
            playTrack( index );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /* ================================================================================ */
    // Private classes
    /* ================================================================================ */

    final class StateTask extends AsyncTask
    {
        /**
         * Background pass that aligns cache entries with the playlist rows and the service state.
         * It reads activity's fields from the worker thread.
         */
        Audio291126 activity;

        /**
         * Returns a Boolean telling whether any cache entry was changed during the pass.
         */
        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Init
            boolean changedCache;

            // Update cache if available and has valid list
            if ( activity.playlist != null && activity.cacheService != null )
            {
                // Preferences to mirror
                final boolean deleteUnused = CachePreferences.isCacheEnabled();
                // Both policy flags are read once at the start, so a change during the pass takes
                // effect on the next one.
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                // If service is not yet bound, mirror only cache
                if ( activity.audioService == null )
                {
                    int trackCount = activity.playlist.size();
                    changedCache = false;
                    // isCancelled is checked on every row so a cancel from onStop ends the pass
                    // quickly.
                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            final String url = item.uri;

                            // Clear the downloaded flag if the cached file can't be used
                            if ( activity.cacheService.hasItem( url ) &&
                                    activity.cacheService.getItem( url ).downloaded &&
                                    ( !deleteUnused || !activity.isCachedFileAvailable( url ) ) )
                            {
                                activity.cacheService.setItemDownloaded( url, false );
                                changedCache = true;
                            }
                        }
                    }
                }

                // If service is bound, mirror the cache and playlist
                else
                {
                    // Get current item, if playing this playlist
                    boolean matchesThisPlaylist =
                            activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // AudioItem.empty() matches no row, so nothing counts as selected when the
                    // service plays another list.
                    AudioItem currentItem = matchesThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate playlist items
                    int trackCount = activity.playlist.size();
                    changedCache = false;
                    for ( int i = 0; i < trackCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            final String url = item.uri;
                            // AudioItem.empty() stands for no selection, so no row is selected
                            // while the service plays another list.
                            boolean isSelectedItem = item.isSameAs( currentItem );
                            if ( activity.cacheService.hasItem( url ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( url );

                                // Clear the downloaded flag if the cached file can't be used
                                if ( cacheItem.downloaded &&
                                        ( !deleteUnused || !activity.isCachedFileAvailable( url ) ) )
                                {
                                    activity.cacheService.setItemDownloaded( url, false );
                                    changedCache = true;
                                }

                                // Start queued downloads, or stop items that are no longer playing
                                final CacheState preferenceState = cacheItem.state;
                                // Queued downloads start only when the policy allows it, and only
                                // for cacheable, non-live items.
                                if ( downloadQueued &&
                                        preferenceState == CacheState.QUEUED )
                                {
                                    // Queued rows that are not cacheable or are live streams stay
                                    // queued.
                                    if ( item.isCacheable() && !item.type.isLiveStream() )
                                    {
                                        activity.cacheService.download( item.uri, false, false );
                                    }
                                }
                                else if ( ( preferenceState == CacheState.PLAYING ||
                                        preferenceState == CacheState.STREAMING ) &&
                                        ( !matchesThisPlaylist || !isSelectedItem ) )
                                {
                                    // Rows marked playing or streaming that are not the service's
                                    // current track are set to STOPPED.
                                    activity.cacheService.setItemStatus( url, CacheState.STOPPED );
                                    changedCache = true;
                                }
                            }

                            // Update the cache's playback state if this item is the
                            //  current track of the currently playing playlist
                            if ( matchesThisPlaylist && isSelectedItem )
                            {
                                // The current row mirrors the service: STREAMING or PLAYING while
                                // playing, PAUSED while paused. A stopped service leaves the row
                                // unchanged.
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setItemStatus(
                                                url, CacheState.STREAMING );
                                        changedCache = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus( url, CacheState.PLAYING );
                                        changedCache = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setItemStatus( url, CacheState.PAUSED );
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a playlist or a cache service the pass reports no change.
                if ( activity.playlist != null )
                {
                    AudioCacheService service = activity.cacheService;
                }
                changedCache = false;
            }

            // Done
            return new Boolean( changedCache );
        }

        /**
         * A cancelled AsyncTask never reaches onPostExecute, so cancelling never redraws the rows.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result_ )
        {
            // Rows are redrawn only if the pass changed the cache and was not cancelled.
            Boolean changedCache = (Boolean) result_;

            // Update the screen
            if ( !isCancelled() && changedCache && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static nested listener, so it holds only the activity and item it was given and has no
     * implicit outer reference.
     */
    static final class StreamMetadataListener implements MetadataTask.ResultListener
    {
        final Audio291126 audio;
        final AudioItem item;

        StreamMetadataListener(Audio291126 audio, AudioItem item)
        {
            this.audio=audio;
            this.item=item;
        }

        @Override
        public final void onMetadata(StreamMetadata result)
        {
            // The item is the one captured at construction, not anything carried in the result.
            audio.showTrackInfo(item, result);
        }

        /**
         * Only reasons -3 and -1 keep the returned html in lastHtml. Any other reason is ignored.
         */
        @Override
        public final void onError(String html, int reason)
        {
            switch(reason)
            {
                case -3:
                    audio.lastHtml=html;
                    break;

                case -1:
                    audio.lastHtml=html;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the item's own title and description with every metadata field blank. The track info
     * dialog is removed before the fields are filled.
     */
    static final class ShowTrackInfoTask implements Runnable
    {
        final Audio291126 audio;
        final AudioItem item;

        ShowTrackInfoTask(Audio291126 audio, AudioItem item)
        {
            this.audio=audio;
            this.item=item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);

            // These two calls clear trackInfoTask and pendingItem.
            audio.createTrackInfoView();
            audio.removeTrackInfoDialog();

            audio.trackInfoTitle=item.title;
            audio.trackInfoArtist="";
            audio.trackInfoAlbum="";
            audio.trackInfoYear="";
            audio.trackInfoShoutcast="";
            audio.trackInfoDescription=item.description;

            // Resets the scroll so the dialog opens at the top.
            audio.prepareTrackInfoView();

            audio.showingTrackInfo=true;

            audio.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast. audio serves as the toast's Context.
     */
    static final class TrackInfoErrorTask implements Runnable
    {
        final Audio291126 audio;

        TrackInfoErrorTask(Audio291126 audio)
        {
            this.audio=audio;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 is closed; the track-info fields and showingTrackInfo are left as they
            // were.
            audio.removeDialog(3);

            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
