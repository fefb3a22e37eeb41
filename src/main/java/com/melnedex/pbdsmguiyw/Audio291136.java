/*
 * Drives a screen that lists a fixed set of audio tracks and controls a separately running
 * playback service. In onStart the activity binds to AudioService and registers receivers for
 * player, ringtone and playlist-manager broadcasts; in onStop it unbinds and unregisters them, and
 * between those two calls the receivers keep the title, seek bar, play and pause buttons and track
 * list in step with the player. The playlist is built either directly from resource arrays or by
 * Audio291136_PlaylistManager, which loads, expands and saves it as a JSON file on request by
 * intent and answers by broadcast. Shuffle and repeat modes are stored in a shared-preferences
 * file and applied again to each playlist that arrives. Context-menu entries lead through
 * permission checks to setting ringtones, sharing text, fetching track info into dialogs, or
 * asking the audio cache service to download, reset or delete items.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

/**
 * Handles clicks on the transport buttons itself, and acts as both track-click and track-menu
 * listener for PlaylistAdapter, which refreshList constructs with this activity in both roles.
 */
public class Audio291136
    extends AndromoActivity 
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    static private boolean showHints = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    static private AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Root of the track-info layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills
     * its text views, and onSaveInstanceState reads its scroll position while that dialog is up.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view; saved and restored across recreation,
     * reset to 0 by showTrackInfo, and applied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2; onPrepareDialog hides the heading, divider and text view of any
     * section whose value is null or empty. All six are saved in onSaveInstanceState and read back
     * in onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and cleared when a
     * result is shown, when the fetch fails or when the spinner is cancelled; it survives
     * recreation as a Parcelable.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task; kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Read by isNewHtml, which skips a metadata fetch for a stream whose uri equals this value;
     * saved under the key "LastBad7Html". Being volatile, a write made on any thread is seen by
     * readers on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceHelper.getAppNameResId, and the
     * share actions pass it to ResourceHelper.getAppName for the fallback text.
     */
    int themeIndex = -1;
    /**
     * playlistExpandable decides whether the refresh action, the save in onStop and the reload in
     * onRestart apply. expandPending, when true, makes the next refreshList or service connection
     * start track 0 and then clears it. retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, expandPending, retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view stands for work in progress; null while no
     * options menu exists or when the refresh action is not needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a showRefreshItem request that arrived before the menu
     * existed, so onCreateOptionsMenu can replay it. needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while dialog 2 is up; cleared by that dialog's OK button and cancel listener, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. Manager broadcasts replace it, and onServiceConnected swaps in the
     * player's own instance when both are the same playlist, so the two then share one object.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether the title is blanked on
     * stop.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * The action code of a pending ringtone request: 1 ringtone, 2 notification, 3 alarm; -1 means
     * none. It rides through the write-settings screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    /**
     * The list index of the item a pending ringtone request applies to, or -1;
     * onRequestPermissionsResult passes it to setRingtoneFromItem as the item index.
     */
    private int pendingPermissionType = -1;
    /**
     * Read fresh from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Created once by showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * ARGB 0xdfffffff is white with alpha 0xdf, 223 of 255; applyThemeColor replaces it with a
     * theme or swatch color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Starts equal to activeColor; applyThemeColor may replace it with the theme's secondary text
     * color.
     */
    private int inactiveColor = activeColor;
    /**
     * Looked up lazily; onStop sets seekBar to null, so every user searches again with
     * findViewById before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Set when playerConnection connects and set to null in onDestroy; onServiceDisconnected
     * leaves it in place.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * true from a bindService call until onStop and stops onStart from binding a second time while
     * a bind is still pending.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * The four menu flags gate both adding the context-menu entries and acting on them; all start
     * true and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible icon; when false it
     * removes the item.
     */
    private boolean showShareAction = true;

    /**
     * Set when cacheConnection connects. While it is null, download and delete actions fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Receivers that listen for changes in the underlying service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service is playing this screen's playlist, so a
         * player busy with another list never moves these controls.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist())
            {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    
                    // The extra must hold the exact name of a PlaybackState constant. A null or
                    // any other text is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateString);
                    if (state == null)
                        return;

                    // Each state sets the controls its own way: Preparing and Stopped reset the
                    // time to 0:00, Playing refreshes the seek bar, which also starts the
                    // once-a-second progress loop, and Paused starts blinking the current time.
                    switch (state)
                    {
                        case Preparing:
                        {
                            // The service's own text is used because the track being prepared may
                            // differ from the one the title last showed.
                            if (audioService != null)
                                setTrackTitle (audioService.getNowPlayingText());

                            // Treats preparing as playing for the buttons, so the pause button
                            // shows while the track is still loading.
                            updatePlayPauseButtons(true);
                            
                            // The blinker can stop with the time view invisible, so after stopping
                            // it the view is made visible again.
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;
                        }
                            
                        case Playing:
                        {
                            // updateSeekBar reads the new duration and position from the service
                            // and posts progressUpdater while it plays.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                            
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // Paused time blinks until a Preparing, Playing or Stopped broadcast
                            // stops the blinker again.
                            if (blinkTimer != null)
                                blinkTimer.start();
                            
                            break;
                        }
                        case Stopped:
                        {
                            // onStop sets seekBar to null, so it is looked up again before
                            // resetting.
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            // The title is blanked on stop unless it already shows the no-track
                            // text. Example: "Listening to Song" becomes an empty title, while the
                            // no_track string stays as it is.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Every state change redraws the list so rows can reflect the new state;
                    // recyclerView is the view onCreate found and is used without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing extra reads as 0. The value uses the same units as the seek
                        // bar maximum from getDuration and as TimeFormatter's input.
                        int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle =
                        intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    
                    // A missing or empty text becomes the no_track string. A real title is still
                    // replaced by an empty string when the service has stopped and the title is
                    // not already no_track, matching the blanking done for the Stopped state.
                    if (trackTitle == null || trackTitle.length() == 0)
                        trackTitle = getString(R.string.no_track);
                    else
                    {
                        if (audioService != null)
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                trackTitle = "";
                            }
                        }
                    }

                    setTrackTitle (trackTitle);
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do when the track changes.
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action))
                {
                    String errorMessage =
                        intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");

                    // A broadcast without a message keeps the current title.
                    if (errorMessage != null)
                        setTrackTitle (errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    // Clears "in progress" indicator if status is error while expanding.
    // Updates activity display if playlist is loaded or expanded.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the manager's results: a loaded or expanded list replaces the screen's list, a
         * missing saved list starts an expansion, and an expansion error ends the progress
         * display.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the player is playing something different,
                // never replace the player's playlist with this one.
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Preserve the current player mode settings, even if the playlist is new.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Both modes are read before the list is replaced, so stored preferences win over
                // whatever the loaded file contains.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                // The manager hands its result over through this static holder; the broadcast
                // itself carries no list.
                Playlist loadedPlaylist = Audio291136_PlaylistManager.getCurrentPlaylist();
                
                // A null result leaves the screen and player unchanged.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Runs before refreshList so the new list already carries the player's current
                    // index and state when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The indicators read the stored modes again rather than the locals, which
                    // hold the same values.
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded list straight back to the file through the manager, which
                    // also makes it the manager's current list.
                    savePlaylist();

                    // isPlaying was worked out against the list held before this broadcast, so a
                    // player that had no list or had this same playlist receives the new one with
                    // startIndex 0.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Start the blinking indicator if the player is paused.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        // A paused player on this list restarts the blinking time, because the
                        // receiver may be reached after a recreation that stopped the blinker.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file was found, so the list is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the player is playing something different,
                // never replace the player's playlist with this one.
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Preserve the current player mode settings, even if the playlist is new.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Same sequence as PLAYLIST_LOADED, minus the save, since the expand request
                // itself asks the manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                Playlist loadedPlaylist = Audio291136_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Progress ends whether or not a list came back.
                hideRefreshItem();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status text must be the exact name of a PlaylistStatus constant; valueOf
                // throws IllegalArgumentException on any other text, while a missing extra is
                // skipped.
                String statusString = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                    {
                        // Only ERROR_EXPANDING ends the progress display; other error statuses
                        // leave it as it is.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a new playlist to the player unless the player holds a different one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list there is nothing to hand over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playerPlaylist = audioService.getPlaylist();

            if (playerPlaylist != null)
            {
                Playlist.checkState();

                // Both receivers assign the new list to playlist before calling here, so from them
                // this test compares the player's list with the new one. When they are equal the
                // index work is skipped and only the playback state is copied.
                if (!playerPlaylist.isEqualTo(playlist))
                {
                    // A player holding a different playlist keeps it; the new list is then not
                    // handed over at all.
                    if (!playerPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The player's own index is used only while the new list's item at that index
                    // is the one the service reports as current.
                    int playerItem = playerPlaylist.getCurrentIndex();

                    // Example: the player is at index 3 but the new list has the playing item at
                    // 5. The check fails, indexOf finds 5, and the new list's current index
                    // becomes 5. If neither the item nor its uri is found, the index stays -1 and
                    // the new list keeps its own current index.
                    if (!newPlaylist.isValidIndex(playerItem)
                            || !AudioItem.areSame(newPlaylist.getItem(playerItem), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null)
                        {
                            playerItem = newPlaylist.indexOf(playingItem);

                            if (playerItem == -1)
                                playerItem = newPlaylist.indexOfUri(playingItem.uri);
                        }
                        else
                            playerItem = -1;
                    }

                    if (newPlaylist.isValidIndex(playerItem))
                        newPlaylist.setCurrentIndex(playerItem);
                }

                // The new list takes the player's state, which savePlaylistState later stores
                // under "playerState".
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the player holds no playlist yet. startIndex is reset to 0
            // whenever a playlist is handed over here.
            audioService.setPlaylist(newPlaylist);
            // The player always starts from index 0 of a list handed over here.
            audioService.startIndex = 0;
        }
    }
    
    // Connection to the background service that plays music for this activity.
    private ServiceConnection playerConnection = new ServiceConnection ()
    {
        // Stores the bound service, brings the seek bar and blinker up to date, and reconciles the
        // screen's list with the player's list before refreshing the mode indicators.
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder; any other type throws ClassCastException here.
            ServiceBinder playerBinder = (ServiceBinder) binder;

            Audio291136.this.audioService = (AudioService) playerBinder.serviceRef.get();
            Audio291136.this.serviceBound = true;
            // The seek bar is refreshed before the list checks below; it enables itself only if
            // the player already holds this playlist.
            Audio291136.this.updateSeekBar();
            
            // Start the blinking indicator if the player is paused.
            if (Audio291136.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (Audio291136.this.playlist != null && audioService != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();

                // A player with a non-empty list of the same playlist is adopted: the screen then
                // shares the player's object, so index changes the service makes show up in the
                // list.
                if (playingPlaylist != null && playingPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(playingPlaylist))
                    {
                        playlist = playingPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(playingPlaylist);
                    }
                }
                else
                {
                    // A player with no list, or an empty one, is given this screen's list with
                    // autoplay turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                
                // An expansion that finished before the service connected starts track 0 now.
                if (expandPending)
                {
                    playTrackAt(0);
                    
                    expandPending = false;
                }
            }
            
            // Indicators are refreshed after binding because the load methods can fall back to the
            // service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            // Only serviceBound is cleared; audioService and serviceBinding keep their values.
            Audio291136.this.serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder)
        {
            // Same binder contract as playerConnection: the binder must be a ServiceBinder holding
            // a reference to the cache service.
            ServiceBinder cacheBinder = (ServiceBinder) binder;

            Audio291136.this.audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            Audio291136.this.cacheBound = true;
            // As soon as the cache service connects it is asked to play the session stored under
            // this file name.
            audioCacheService.requestPlay("Audio291136_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            Audio291136.this.cacheBound = false;
            Audio291136.this.cacheSession = null;
        }
    };
    
    // Handle broadcasts from the background audio service.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheStatusTask cacheStatusTask;
    
    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText even when no title view exists yet, so onSaveInstanceState
     * still saves it.
     */
    private void setTrackTitle (String title)
    {
        statusText =  title;
        
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    /**
     * Builds share text for one item: the title followed by album, artist and year in parentheses,
     * plus the uri for remote items, all passed through the listening_to format string. Example:
     * title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText (AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;

            // Without a title the uri stands in alone, with neither the details in parentheses nor
            // the extra stream uri; a null item leaves the inner text empty.
            if (title == null || title.length() <= 0)
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }
                
                // Append the URL for streams.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    
                    title += item.uri;
                }
            }

            nowPlayingText = title;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts a fresh expansion: an empty expander, with no resources attached, becomes the
     * manager's current list, and an EXPAND intent carries the ids of the four resource arrays.
     * The manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio291136_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        // The same id as the list built in onCreate, so both paths produce lists for one playlist.
        expander.id = "Audio291136/playlist_773949_703316_291136";
        
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        // Installed before the service starts so the manager expands into a list that already
        // carries the stored modes and this class name.
        Audio291136_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio291136_track_files);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio291136_track_titles);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio291136_track_descriptions);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio291136_track_types);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291136_playlist.json");
        // Asks the manager to write the expanded list to the file named above once it is done.
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        // Shows progress now, or defers it until the options menu exists.
        showRefreshItem();
    }

    /**
     * Loads an existing saved playlist
     */
    private void refreshPlaylist(long fileAgeMilliseconds)
    {
        // fileAgeMilliseconds goes out as MAX_AGE_MILLISECS; onCreate passes 86400000, which is 24
        // × 60 × 60 × 1000 ms, or 0. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.LOAD", null,
            this, Audio291136_PlaylistManager.class);

        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
            "Audio291136_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
            fileAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows the current list, restores the saved scroll position, and starts track 0 if an
     * expansion asked for it.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The first call creates the adapter with this activity as context, click listener
                // and menu listener; later calls only swap in the new list.
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio291136));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            
            if (settings != null)
            {
                // "listIndex" comes from savePlaylistState in the activity-private preferences; 0
                // when nothing was saved.
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (expandPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: the player is paused on another playlist, so track 0 of this one
                // starts; the player is paused on this same playlist, so nothing starts; the
                // player is stopped, so track 0 starts either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);

                expandPending = false;
            }
        }
    }

    /**
     * Shows the shuffle state on its button. SHUFFLE keeps the current image and tints it active;
     * SEQUENTIAL and any other value reset the image and tint it inactive. A null mode throws
     * NullPointerException at the switch.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode)
    {
        ImageButton indicator;
        Resources res = getResources();
        indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Shows the repeat state on its button: OFF plain and inactive, ONE_TRACK with the repeat-one
     * icon, ALL_TRACKS plain icon tinted active. A null mode throws NullPointerException at the
     * switch.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode)
    {
        ImageView indicator;
        Resources res = getResources();
        indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This filter replaces the one set on the line before, so the icon ends up in
                    // activeColor.
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list and to the player's list, updates the button,
     * stores the mode and optionally shows a toast. Switching to SEQUENTIAL only changes the
     * field; no order is restored here.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastText)
    {
        Playlist audioPlaylist;
        
        if (playlist != null)
        {
            // The ShuffleMode should always be applied,
            // even if the playlist is not active.
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The list is reshuffled on every switch to SHUFFLE and the whole list redrawn,
                // because every row may have moved.
                playlist.shuffle();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        else
            audioPlaylist = null;

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The player's list is reshuffled only when hasSameOrder reports that it differs
                // from the screen's list, or when the screen has no list.
                if (playlist != null
                    ? !audioPlaylist.hasSameOrder(playlist)
                    : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        // Stored under "PLAYLIST_MODE" in the shared file that loadShuffleMode reads; commit
        // writes synchronously before returning.
        SharedPreferences savedPrefs
            = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        
        if (savedPrefs != null)
        {
            SharedPreferences.Editor editor = savedPrefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // A null or empty text, as the menu handlers pass, sets the mode silently.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Pushes the repeat mode to the service directly, copies it onto the screen's list, updates
     * the button and stores it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        
        SharedPreferences savedPrefs
            = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        
        if (savedPrefs != null)
        {
            editor = savedPrefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    
    /**
     * Returns the stored repeat mode, OFF when none is stored. Enum.valueOf never returns null and
     * throws on unknown text, so the fallbacks below run only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences savedPrefs
            = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);

        if (savedPrefs != null)
        {
            repeat = Playlist.RepeatMode.valueOf(savedPrefs.
                getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }
    
    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored; as with loadRepeatMode, the
     * fallbacks run only without a preferences object, and unknown stored text throws.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences savedPrefs
            = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);

        if (savedPrefs != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(savedPrefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null)
        {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Asks the manager to save the screen's list to the JSON file. The intent carries only the
     * file name; the list itself travels through setCurrentPlaylist, so that call must come before
     * startService.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.SAVE",
            null, this, Audio291136_PlaylistManager.class);

        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
            "Audio291136_playlist.json");
        Audio291136_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }
    
    /**
     * Stores the scroll position, playback state and current index in the activity-private
     * preferences; without a layout manager nothing is stored.
     */
    private void savePlaylistState()
    {
        SharedPreferences settings;
        
        if (layoutManager != null)
        {
            int listIndex;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            // -1 means no row is fully visible, for example one taller than the screen or an empty
            // list, and is stored as 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            
            settings = getPreferences(MODE_PRIVATE);
            
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    
                    if (playlist != null)
                    {
                        // The state name and index are stored only when a list exists; refreshList
                        // reads just "listIndex" back.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays one row: the index is set on the screen's list first, even if the adapter has no such
     * row, then the list goes to the player and a play intent names the index. The service is
     * bound too if it is not already.
     */
    private void playTrackAt (int itemIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Needs both a row at that index and a connected service; otherwise only the list's
        // current index changes.
        if ((adapter != null ? adapter.getItem(itemIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Clearing the cached title view makes the next updateSeekBar call write the service's
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                // Binds with the play intent so the title and seek bar update in
                // onServiceConnected.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }
    
    /**
     * True only when a service is connected, a list exists and the player holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private void updatePlayPauseButtons (boolean isPlaying)
    {
        // A playing state counts only when the service plays this list; otherwise the play button
        // shows. Exactly one of the two buttons is visible after each call.
        isPlaying &= isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the seek bar with current values.
     */
    private void updateSeekBar()
    {
        // Looked up again on every call because onStop sets the cached reference to null.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Another playlist playing, or no service, leaves the bar disabled so dragging it
            // cannot seek a track this list does not own.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    int seekPosition;
                    seekBar.setMax(audioService.getDuration());

                    // Fills in the title only when the view is not cached, as after playTrackAt or
                    // onStop.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    seekPosition = audioService.getPosition();

                    // Position or duration -1 both show as 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackLength = audioService.getDuration();

                    if (trackLength != -1)
                        setTotalTime(TimeFormatter.format(trackLength));
                    else
                        setTotalTime("0:00");
                    
                    // Starts the once-a-second progress loop; progressUpdater keeps reposting
                    // itself while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on every call. A user drag always moves the
                // time text, but reaches the service only while it plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The service's playing flag still passes through the own-list check in
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the player controls with them. Color.WHITE
     * means no swatch color, so the toolbar theme's text color is used; if the theme attribute is
     * missing, activeColor keeps its previous value.
     */
    private void applyThemeColor(int newColor)
    {
        if (newColor == Color.WHITE)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            
            if (theme != 0)
            {
                Context context = ThemeUtils.getThemedContext(this, theme);
                activeColor = ThemeUtils.getTextColor(context);
            }
        }
        else
        {
            activeColor = newColor;
        }
        
        inactiveColor = activeColor;
        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary text
        // color derived from it.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        
        if (theme != 0)
        {
            Context context = ThemeUtils.getThemedContext(this, theme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
        }

        ImageView image = findViewById(R.id.play);
        
        if (image != null)
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        image = findViewById(R.id.pause);
        
        if (image != null)
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        TextView text = findViewById(R.id.track_title);
        
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        
        text = findViewById(R.id.time_current);
        
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        
        image = findViewById(R.id.prev);
        
        if (image != null)
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        image = findViewById(R.id.next);
        
        if (image != null)
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        // Both indicators start out inactive here; updateShuffleIndicator and
        // updateRepeatIndicator later tint them by mode.
        image = findViewById(R.id.indicator_shuffle);
        
        if (image != null)
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        image = findViewById(R.id.indicator_repeat);
        
        if (image != null)
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        
        text = findViewById(R.id.time_total);
        
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType)
    {
        String sound;
        
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                sound = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                sound = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                sound = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        
        return sound;
    }
    
    /**
     * Asks SetRingtoneService to set one list item as ringtone, notification or alarm sound. Each
     * failed check shows a toast instead: no mounted external storage, no list, no item at the
     * index, a live stream, or a ringtone on a device without phone service.
     */
    private void setRingtoneFromItem (int itemIndex, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An index outside the list leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone type needs phone service.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(Audio291136.this, SetRingtoneService.class);

                            // The service gets the item, the list's folder and the ringtone type;
                            // what it does with them happens outside this class.
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * From API 23 the app needs explicit permission to write system settings; before that it
     * always counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }
    
    /**
     * Stores the action code and item index, then asks the user to open the system write-settings
     * screen; onActivityResult picks up request code 50 on return.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex)
    {
        pendingRequestCode = permissionType;
        pendingPermissionType = itemIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package uri sends the settings screen straight to this app's
                            // entry.
                            Uri uri = Uri.parse("package:com.melnedex.pbdsmguiyw");
                            intent.setData(uri);

                            startActivityForResult(intent, 50);
                            break;
                        }

                        // showConfirmDialog passes the same listener for both buttons, so this
                        // branch handles Cancel; it and the cancel listener drop the pending
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            }
        );
    }
    
    /**
     * Makes sure the app may write external storage, then sets the sound. If the permission is
     * missing, it shows a rationale first or asks directly, using the action code 1 to 3 as the
     * request code so onRequestPermissionsResult can tell the actions apart.
     */
    private void requestStoragePermission(int permissionType, int itemIndex)
    {
        pendingRequestCode = permissionType;
        pendingPermissionType = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode is read when the button is pressed, so it
                                    // still holds the code stored on entry.
                                    ActivityCompat.requestPermissions(
                                        Audio291136.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionType);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (permissionType)
            {
                // Permission already present: the action runs at once and the pending values are
                // cleared, with no round-trip through onRequestPermissionsResult.
                case 1:
                {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service reports for that uri.
     */
    private boolean cacheFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Moves the seek bar and time text once a second; each run reposts itself only while the
     * service plays, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Position -1 is passed on to the bar unchanged while the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    private void setCurrentTime (String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }
    
    private void setTotalTime (String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }
    
    /**
     * Created with the thread that constructs the activity, so posted runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Each call flips the current-time view between visible and invisible, using blinkOn to
     * alternate; calls do nothing until currentTimeView has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);

                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Initialized after blinkTimer, but the runnable reads it only when it runs, so the order does
     * not matter.
     */
    private boolean blinkOn = false;
    
    /**
     * Reuses one Toast object, setting new text on it each time; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
            return;
        
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }
    
    /**
     * Collapsing the refresh item's action view ends the progress display, and any deferred
     * request to show it is dropped too.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        
        startProgressWhenReady = false;
    }
    
    /**
     * Without a menu item the request is remembered, and onCreateOptionsMenu calls this again once
     * the item exists.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    
    /**
     * Counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasPhoneService()
    {
        boolean has = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        
        if (tm != null)
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                has = false;
        
        return has;
    }
    
    /**
     * Receives fetch results, possibly from outside the UI thread; the loader fields are cleared
     * at once, and building the texts and swapping the spinner for dialog 2 is posted to the main
     * thread.
     */
    void showTrackInfo(AudioItem trackInfo, StreamMetadata metadata)
    {
        trackInfoLoader = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        // StreamMetadata.empty() is compared by reference and marks the case with
                        // nothing to show.
                        boolean hasMetadata = (metadata != null
                            && metadata != StreamMetadata.empty());
                        if (hasMetadata)
                        {
                            String lineBreak = System.getProperty("line.separator");

                            if (metadata.getSongTitle().length() > 0)
                            {
                                // The stream's song title goes under the item title after one
                                // blank line; without a song title the item title stands alone.
                                trackInfoTitle = trackInfo.title + lineBreak + lineBreak
                                    + metadata.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = trackInfo.title;
                            }
                            
                            // Five lines: online or offline by whether status is non-zero, then
                            // current and unique listeners, peak listeners, maximum listeners and
                            // bitrate.
                            trackInfoShoutcast = ((metadata.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineBreak + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineBreak + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineBreak + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineBreak + getString(
                                R.string.metadata_bitrate, metadata.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = trackInfo.title;
                            trackInfoShoutcast = "";
                        }
                        
                        // Artist, album and year are always empty here, so onPrepareDialog hides
                        // those three sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = trackInfo.description;
                        // A fresh result always opens scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(2);
                        isNewHtml(trackInfo.uri);
                    }
                });
        }
    }
    
    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }
    
    /**
     * Shows an OK and Cancel dialog. Both buttons go to the same click listener, which tells them
     * apart by the button constant; the cancel listener covers back or tapping outside.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder
            = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener);
        
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio291136_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * Negative indexes are ignored; any other index goes to playTrackAt.
     */
    @Override
    public void onTrackClick (int itemIndex)
    {
        if (itemIndex >= 0)
        {
            playTrackAt(itemIndex);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Encodes the action as the group id and the list index as the item id of each entry, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Track info appears only for an existing item, ringtone only on devices with phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);
            
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationMenuEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmMenuEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareMenuEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, it continues to the storage-permission step with the stored action and
     * index; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1
                    && pendingPermissionType != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Request codes 1 to 3 come from requestStoragePermission and name the action; the item index
     * comes from pendingPermissionType. An empty result array, as for an interrupted request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:  // Ringtone
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            }
                
            case 2:  // Notification
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            }
                
            case 3:  // Alarm
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }
                
            default:
            {
                // Request codes this screen did not issue go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        // Pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track info and playlist state.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // The superclass saves first; the keys below must match the ones onCreate reads.
        super.onSaveInstanceState(outState);
        
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll position is read only while dialog 2 is up; otherwise no scroll key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The progress and refresh flags are saved so a recreated screen restores its menu and
        // progress as they were.
        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState (Bundle state)
    {
        // Restoring happens in onCreate; this only calls the superclass.
        super.onRestoreInstanceState(state);
    }
    
    /**
     * Sets up the controls and list, restores saved state, then decides where the playlist comes
     * from: a manager already at work, a saved or expanded file through the manager, or the
     * resource arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio291136_activity_title);

        // The inflated controls keep the id from their own layout root. A
        // failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing NO_ID keeps the id from the inflated layout's root, as the comment above
            // says.
            stub.setInflatedId(View.NO_ID);
            
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        
        // The transport buttons, shuffle and repeat route every click to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton button = findViewById(R.id.prev);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = findViewById(R.id.next);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = findViewById(R.id.indicator_shuffle);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = findViewById(R.id.indicator_repeat);
        
        if (button != null)
            button.setOnClickListener(this);
        
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used without a null check.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(Audio291136.this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = ResourceHelper.getAppNameResId(this);

        boolean wasShowingInfo = false;

        if (savedInstanceState != null)
        {
            wasShowingInfo = showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending from before recreation counts as showing info for the load
            // below.
            if (gettingTrackInfo != null)
                wasShowingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            
            // The restored text goes back on screen at once.
            if (statusText != null)
                setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always false after creation; a pending start from a previous instance is not carried
        // over.
        expandPending = false;

        // While the manager is still working, no new request is sent; its result arrives by
        // broadcast once onStart has registered the receiver.
        if (Audio291136_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                // Expandability is worked out only on a fresh start; after recreation the saved
                // flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio291136_track_types,
                    R.array.Audio291136_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio291136_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio291136_track_types,
                R.array.Audio291136_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Loads the saved list with a 24-hour limit, or 0 while track info is showing or
                // was being fetched.
                refreshPlaylist(!showingTrackInfo && !wasShowingInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio291136/playlist_773949_703316_291136";

                expander = expander.withResources(this,
                    R.array.Audio291136_track_files,
                    R.array.Audio291136_track_titles,
                    R.array.Audio291136_track_descriptions,
                    R.array.Audio291136_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // White means no swatch color yet, so the colors come from the toolbar theme;
        // onToolbarSwatchReady may replace them later.
        applyThemeColor(Color.WHITE);
    }
    
    /**
     * Builds the managed dialogs: 2 is the track-info box and 3 is the fetch spinner. Any other id
     * goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case 2:
            {
                LayoutInflater li = LayoutInflater.from(Audio291136.this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                
                break;
            }
            case 3:  // getTrackInfo
            {
                dialog = new ProgressDialog(Audio291136.this);
                ProgressDialog pDialog = (ProgressDialog) dialog;
                
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh one; without a running task the listener does
                // nothing.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoLoader != null)
                            {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                gettingTrackInfo = null;
                                removeDialog(3);
                            }
                        }
                    });
                
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                
                break;
            }
        }
        
        return dialog;
    }

    /**
     * Inflates the options menu, shows or removes the share item, and keeps the refresh item only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a progress request made before the menu existed.
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Cancels any fetch still running, drops the service reference and stops the blinker after the
     * superclass has run.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        blinkTimer.stop();
    }

    /**
     * Handles the options menu. Repeat items count as handled only when a list exists; the shuffle
     * items change the mode but leave result false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                    
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                    
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                
                break;
            }
            case R.id.refresh:
            {
                // Stores the scroll position before the expansion replaces the list.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The stop request goes to the service by intent; without a service the item is still
            // consumed.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(playIntent);
                }

                result = true;
                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";
                
                // A prepared service supplies the text: its now-playing text through listening_to,
                // unless it is empty or the no_track string, plus the uri for a remote item.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    
                    if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        // Append the URL for streams.
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

                // Example: no prepared service and no current item leaves the text empty, so it
                // becomes listening_to with the app name.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                        ResourceHelper.getAppName(this, themeIndex));

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    nowPlayingText);
                // Starts a plain-text share with no chooser wrapper.
                startActivity(shareIntent);

                result = true;
                break;
            }
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position every time the screen leaves the foreground.
        savePlaylistState();

        this.retainingInstance = false;
    }
    
    /**
     * Fills the dialogs each time they are shown. For 2 it copies the five texts into the layout;
     * for 3 it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        View view;
        ScrollView scrollView;
        
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        titleText.setText(getString(R.string.track_has_no_title));
                    else
                        titleText.setText(trackInfoTitle);
                }
                
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                                 
                 // Each of the five sections hides its heading, divider and text when its value is
                 // null or empty, and shows all three with the text otherwise.
                 if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                 {
                     if (view != null)
                         view.setVisibility(View.GONE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.GONE);
                     
                     if (textView != null)
                         textView.setVisibility(View.GONE);
                 }
                 else
                 {
                     if (view != null)
                         view.setVisibility(View.VISIBLE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.VISIBLE);
                     
                     if (textView != null)
                     {
                         textView.setText(trackInfoArtist);
                         textView.setVisibility(View.VISIBLE);
                     }
                 }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                                 
                 if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                 {
                     if (view != null)
                         view.setVisibility(View.GONE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.GONE);
                     
                     if (textView != null)
                         textView.setVisibility(View.GONE);
                 }
                 else
                 {
                     if (view != null)
                         view.setVisibility(View.VISIBLE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.VISIBLE);
                     
                     if (textView != null)
                     {
                         textView.setText(trackInfoAlbum);
                         textView.setVisibility(View.VISIBLE);
                     }
                 }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                                 
                 if (trackInfoYear == null || trackInfoYear.length() <= 0)
                 {
                     if (view != null)
                         view.setVisibility(View.GONE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.GONE);
                     
                     if (textView != null)
                         textView.setVisibility(View.GONE);
                 }
                 else
                 {
                     if (view != null)
                         view.setVisibility(View.VISIBLE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.VISIBLE);
                     
                     if (textView != null)
                     {
                         textView.setText(trackInfoYear);
                         textView.setVisibility(View.VISIBLE);
                     }
                 }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                             
                 if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                 {
                     if (view != null)
                         view.setVisibility(View.GONE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.GONE);
                     
                     if (textView != null)
                         textView.setVisibility(View.GONE);
                 }
                 else
                 {
                     if (view != null)
                         view.setVisibility(View.VISIBLE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.VISIBLE);
                     
                     if (textView != null)
                     {
                         textView.setText(trackInfoShoutcast);
                         textView.setVisibility(View.VISIBLE);
                     }
                 }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                                 
                 if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                 {
                     if (view != null)
                         view.setVisibility(View.GONE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.GONE);
                     
                     if (textView != null)
                         textView.setVisibility(View.GONE);
                 }
                 else
                 {
                     if (view != null)
                         view.setVisibility(View.VISIBLE);
                     
                     if (lineView != null)
                         lineView.setVisibility(View.VISIBLE);
                     
                     if (textView != null)
                     {
                         textView.setText(trackInfoDescription);
                         textView.setVisibility(View.VISIBLE);

                         // The scroll position is restored only when the description section is
                         // shown.
                         scrollView = trackInfoView.findViewById(R.id.scrollview);

                         if (scrollView != null)
                         {
                             // scrollTo is posted so it runs on a later turn of the UI message
                             // queue, after this prepare call has returned.
                             scrollView.post(new Runnable() {
                                     @Override
                                     public void run()
                                     {
                                         scrollView.scrollTo(0, trackInfoScrollY);
                                     }
                                 });
                         }
                     }
                 }
            }
        }
        else if (id == 3)
        {
            // Track info flow: dialog 3 shows a spinner while a task fetches metadata. Each
            // listener, and the failure path, closes dialog 3 and opens dialog 2.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
                // Streams fetch metadata, unless their uri equals lastBadHtml; in that case the
                // box opens at once with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;
                        MetadataTask.ResultListener listener = new Audio291136MetadataListener(this, audioItem);
                        MetadataTask task = new MetadataTask(listener);

                        trackInfoLoader = task;
                        task.execute(audioItem.uri);
                    }
                    else
                        showTrackInfo(audioItem, StreamMetadata.empty());
                }
                else
                {
                    gettingTrackInfo = audioItem;
                    TrackInfoListener listener = new Audio291136TrackInfoListener(this, audioItem);

                    // Asset items are read from the app's bundled assets; other items are fetched
                    // by uri.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        trackInfoLoader = assetInfoTask;

                        try
                        {
                            String assetName = audioItem.uri;
                            String audioFolderPath = playlist != null ? playlist.folder : null;

                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder uses the uri as is.
                            if (audioFolderPath != null && !"".equals(audioFolderPath))
                                assetName = audioFolderPath + "/" + assetName;

                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);

                            assetInfoTask.execute(new AssetFileDescriptor[] {assetFd});
                        }
                        catch (java.io.IOException ex)
                        {
                            // A missing asset clears the fetch state and posts a runnable that
                            // shows whatever the item already holds.
                            ex.printStackTrace();

                            trackInfoLoader = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                                handler.post(new Audio291136ShowInfoRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        UrlInfoTask task = new UrlInfoTask(listener);

                        trackInfoLoader = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item there is nothing to fetch, so the spinner is removed and a
                // toast says so. The removal is posted so it runs after this prepare call returns.
                handler.post(new Audio291136ErrorRunnable(this));
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens; any mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        int id;

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                id = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeat = loadRepeatMode();
                
                switch (repeat)
                {
                    case OFF:
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                
                item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only lists that need expansion are refreshed on return: an EXPANDED status expands again, a
     * SAVED status reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio291136_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onStart()
    {
        // Binds to the player, registers the three receivers, then refreshes the seek bar.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor binding; onStop clears both flags, so each start binds
        // again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START",
                null, this, AudioService.class);
            
            // The player type extra is always 0, not the playerType value read above.
            bindIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so registrations never pile up.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateSeekBar();
    }
    
    /**
     * Routes control clicks. Play hands this list to the player; pause and stop go to the service
     * by intent; prev and next either drive the player or move the list locally; shuffle toggles
     * and repeat cycles.
     */
    @Override
    public void onClick(View v)
    {
        int id;
        
        Playlist.ShuffleMode shuffle;
        
        if (v != null)
        {
            id = v.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The player always receives this list, even one playing another playlist, and
                    // plays its current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is not using this playlist,
                // simply set the current index of the playlist.
                if (isPlayingCurrentPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null)
                {
                    // Only the list's index moves here; no sound starts. The redraw shows the new
                    // current row.
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // If the service is not using this playlist,
                // simply set the current index of the playlist.
                if (isPlayingCurrentPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(playIntent);

                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes and shows a toast naming the new one.
                shuffle = loadShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeat = loadRepeatMode();
                
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeat)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        RecyclerView.Adapter adapter;

        // Context menu items carry the list index as their item id and the action as their group
        // id, as set up in onCreateTrackContextMenu.
        int itemIndex = item.getItemId();
        // An id of -1 carries no row and goes to the superclass.
        if (itemIndex != -1)
        {
            switch(item.getGroupId())
            {
                case 1:  // Ringtone
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Writing system settings comes first; once it is allowed the storage
                        // permission is checked, and only then is the sound set.
                        if (canWriteSettings())
                            requestStoragePermission(1, itemIndex);
                        else
                            requestWriteSettingsPermission(1, itemIndex);
                    }

                    break;
                }
                case 2:  // Notification sound
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, itemIndex);
                        else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
                    
                    break;
                }
                    
                case 3:  // Alarm sound
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, itemIndex);
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }

                    break;
                }
                
                case 4:  // Share
                {
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            // The index is passed to getItem without a range check, unlike
                            // onCreateTrackContextMenu.
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                // Falls back to listening_to with the app name when the built text
                                // is empty.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                        ResourceHelper.getAppName(this, themeIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }
                    
                case 6:  // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Setting the item before showDialog(3) matters: onPrepareDialog reads
                            // gettingTrackInfo to choose and start the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                    
                case 11:  // Download and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        // Only cacheable items that are not live streams are downloaded; with a
                        // bound cache service the call goes directly, otherwise by a DOWNLOAD
                        // intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true);
                            else
                            {
                                Intent cacheIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                // Case 11 asks for playback once the download finishes; case 12
                                // passes false.
                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    
                    break;
                }
                
                case 12:  // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, false);
                            else
                            {
                                Intent cacheIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    
                    break;
                }

                case 13:  // Cancel download
                {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                }
                    
                case 14:  // Play
                {
                    playTrackAt(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                    
                case 15:  // Play from cache
                {
                    playTrackAt(itemIndex);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                    
                case 16:  // Pause the current track
                {
                    // Pause and stop apply only when the player holds this playlist and the row is
                    // its current item; any other row is ignored.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    
                    break;
                }
                    
                case 17:  // Stop the current track
                {
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent playIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    
                    break;
                }
                    
                case 18:  // Reset the playback position
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updated;
                        
                        // The current item is also rewound in the player; any other item only has
                        // its stored cache progress zeroed. The list is redrawn only when
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);

                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            updated = true;
                        }
                        else
                            updated = false;

                        if (updated)
                        {
                            adapter = recyclerView.getAdapter();
                            
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    
                    break;
                }
                    
                case 19:  // Delete the cached file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when none is bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    
                    break;
                }

                default:
                    // Unknown group ids go to the superclass directly and skip setting result.
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        
        return result;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache check,
     * unbinds the player, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio291136_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound)
        {
            // Only the player is unbound; audioService keeps its reference until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next lookups find the views again after the screen returns.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }
    
    /**
     * Uses the toolbar swatch: a vibrant color other than white becomes the control bar's
     * background, and the dark vibrant color goes to applyThemeColor, where white again means the
     * theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor)
    {
        if (vibrantColor != Color.WHITE)
        {
            LinearLayout layout;
            
            toolbarColor = vibrantColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        
        applyThemeColor(darkVibrantColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        // The screen's layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache records in line with the files and the player in the background, and
     * redraws the list when anything changed. The activity field must be set before execute, since
     * doInBackground reads the list and both services through it off the main thread.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio291136 activity;

        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean update;

            if (activity.playlist != null
                && activity.audioCacheService != null)
            {
                // Both preference flags are read once per run.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoStartDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the player on another list, AudioItem.empty() stands in as the playing
                    // item, so no row counts as the playing one.
                    AudioItem playingItem = isPlayingList
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    update = false;

                    // Each iteration checks isCancelled, so cancel(true) from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Files that are missing are no longer marked as downloaded.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cacheFileExists(uri)))
                                {
                                    // Example: an item marked downloaded whose file is gone, or
                                    // any downloaded item while caching is off, is marked not
                                    // downloaded.
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    update = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With automatic downloads on, queued cacheable items that are not
                                // live streams are started.
                                if (autoStartDownloads && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingList || !isPlayingItem))
                                {
                                    // A record still marked playing or streaming that is not the
                                    // player's current item on this list is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, unchanged otherwise.
                            if (isPlayingList && isPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flags are checked against the files.
                    int count = activity.playlist.size();
                    update = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && !(cachingEnabled && activity.cacheFileExists(uri)))
                            {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                update = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // No list or no cache service means nothing to check.
                update = false;
            }

            return new Boolean(update);
        }
        
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean moveToNext = (Boolean) result;

            // The result is the change flag from doInBackground; a cancelled task or missing list
            // view skips the redraw.
            if (!isCancelled() && moveToNext && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
