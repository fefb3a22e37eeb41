/*
 * Shows an audio playlist screen that drives a bound AudioService for playback and sends cache,
 * ringtone and playlist requests to other services. The list is either built in onCreate from
 * resource arrays or obtained from Audio291209_PlaylistManager through LOAD and EXPAND intents.
 * PlaylistManagerReceiver applies the manager's broadcasts to the shared playlist field and hands
 * the result to the service. AudioServiceReceiver and updateSeekBar mirror the player's state in
 * the controls. Shuffle and repeat modes live in a shared preferences file and are pushed to both
 * lists. Receivers are registered in onStart and removed in onStop, where the player is also
 * unbound.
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
 * Acts as its own View.OnClickListener for the music control buttons. It is also the track click
 * and context menu listener handed to PlaylistAdapter in refreshPlaylistView, so row events come
 * back to onTrackClick and onCreateTrackContextMenu.
 */
public class Audio291209 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Most methods null-check it
     * because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * onStart and playTrackAt test it before binding again.
     */
    private boolean serviceBound = false;
    private boolean blinkOn = false;
    /**
     * Stops onStart from issuing a second bindService while one is still pending; onStop resets it
     * together with serviceBound.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once binding succeeds. It stores the service, refreshes the seek
        // bar and buttons, and restarts the blinker for a paused player. It then reconciles the
        // local playlist with the service's copy and finally repaints the shuffle and repeat icons
        // from the saved preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService instance; a binder of another type fails this cast with
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called after audioService is set, because updateSeekBar disables the seek bar and
            // hides the pause button while audioService is null.
            updateSeekBar();
            // A service that is already paused when the screen binds gets the blinking time
            // display at once; otherwise the blinker would start only on a Paused STATE_CHANGED
            // broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // When playlist is still null, for instance while a saved list is loading, nothing is
            // synced here; PlaylistManagerReceiver later hands the list to the service.
            if (playlist != null && audioService != null) {
                Playlist serviceCopy = audioService.getPlaylist();
                if (serviceCopy == null || serviceCopy.size() == 0) {
                    // Service does not have a complete copy - bring it up to speed
                    audioService.setPlaylist(playlist);
                    // The list is handed over with startIndex 0 and autoplay switched off. This is
                    // the same pair of settings used at the other hand-overs before a play, pause
                    // or stop request.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the service copy matches the local playlist, use the service copy
                    if (playlist.isSamePlaylist(serviceCopy)) {
                        // Adopting the service's object keeps the index and playback state it
                        // reports, and the adapter is switched to the same object so the rows
                        // match. When the lists differ, the local list stays and the service keeps
                        // its own.
                        playlist = serviceCopy;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCopy);
                        }
                    }
                }
                // Play if that is what the user selected
                if (pendingPlaylistLoad) {
                    // Runs once: the flag is cleared right after, so a later reconnect does not
                    // restart the first track.
                    playTrackAt(0);
                    pendingPlaylistLoad = false;
                }
            }
            // The icons follow the preference file, not the service, because getShuffleMode and
            // getRepeatMode read the stored preference first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. audioService keeps its last reference until onDestroy,
            // so code that tests audioService alone still sees the old object.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Sets cacheService on connection and calls requestPlay with this screen's fixed cache file
     * name. On disconnect the bound flag and the pending CacheSession are both dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio291209_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Views are found lazily with findViewById. onStop sets seekBar and trackTitleView to null so
     * they are looked up again, and updateSeekBar treats a null trackTitleView as a cue to rewrite
     * the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Tint for the play, pause, skip and time views. applyThemeColors replaces it from onCreate
     * and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from activeColor, and updateShuffleIcon and updateRepeatIcon switch between the two colours.
     */
    private int inactiveColor = -536870913;
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, and blinkOn holds the
            // state to apply next. Code that stops the blinker also sets the view VISIBLE itself,
            // so a stop during an invisible phase does not leave the time hidden.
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
     * Created on the main thread along with the activity, so runnables posted to it, such as
     * dialog results and track info errors, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, including error messages. It survives recreation through
     * the Bundle, and the Stopped handling compares it with the no_track text to decide whether to
     * blank the title.
     */
    private String statusText;
    // Saved state variables
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo and the listener classes fill them
     * before showDialog(2), onPrepareDialog copies them into the views, and onSaveInstanceState
     * stores them so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the dialog 2 layout. It is inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState to reach its child views.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched while dialog 3 is up. onPrepareDialog(3) reads it to choose
     * the fetch and the result handlers clear it. A saved non-null value makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for dialog 3, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the errorMsg passed to TrackMetadataListener.onError for codes -3 and -1.
     * differsFromLastHtml returns false for a URI equal to it, and onPrepareDialog then shows
     * empty metadata instead of starting a MetadataTask. Being volatile, a write is seen by reads
     * on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open. Its OK and cancel handlers clear it, it is saved in
     * the Bundle, and it makes onCreate use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved, and onCreate then fills it from ResourceHelper.getAppNameResId.
     */
    int accentColor = -1;
    /**
     * Swatch colour from onToolbarSwatchReady, painted onto the music control bar.
     */
    private int toolbarColor;

    /**
     * Turns AudioService broadcasts into seek bar, time, title and button updates. It is
     * registered in onStart and unregistered in onStop, and it returns early on every broadcast
     * while the service plays a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Only pay attention to broadcasts if we are playing the current playlist locally
                return;
            }
            if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; a null or unknown name is ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
                if (playbackState == null) {
                    return;
                }
                switch (playbackState) {
                    // Stopped resets the seek bar and time to zero and shows the play button. It
                    // also stops the blinker with the time left visible and blanks a leftover
                    // title.
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before the reset;
                        // a layout without the view leaves it null and the reset is skipped.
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
                        // The title is blanked only when statusText holds something other than the
                        // no_track text. A null statusText or the no_track text is left on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the play button showing and makes the elapsed time blink until
                    // another state stops the blinker.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing re-syncs the whole seek bar through updateSeekBar, which also
                    // schedules progressUpdater. It then shows pause and a steady time display.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and shows pause. It
                    // zeroes the position and time so the previous track's progress does not
                    // linger while the new one loads.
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
                    default:
                        break;
                }
                // After any state change the rows are rebound against the new state. recyclerView
                // must already be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as getDuration, which updateSeekBar set as
                    // the bar's maximum. A missing extra moves the bar to 0, and nothing happens
                    // while seekBar is null after onStop.
                    int seekTo = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. The stopped-player rule below
                // applies only to non-empty text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Player is stopped. If we have saved statusText, make nowPlaying an empty string
                    // so the last status message is not overwritten
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                // A null ERROR_MESSAGE leaves the title unchanged. Otherwise the message replaces
                // it and, through setTrackTitle, also becomes statusText, which a later Stopped
                // broadcast then blanks.
                String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioReceiver;

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the screen is
     * started; neither branch changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private Audio291209.SetRingtoneReceiver ringtoneReceiver;

    /**
     * Applies the results of playlist manager requests. A loaded or expanded list replaces
     * playlist and takes the modes stored in preferences. When both describe the same list, it
     * inherits the position of the track the service is playing, and it is then handed to the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrent below is taken before playlist is replaced, so it describes the
            // list that was on screen. A bound service with no playlist counts as playing it.
            if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Make note of whether or not we're playing the current playlist now
                boolean isPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Get shuffle and repeat modes and apply to the new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from the preference file and override whatever the loaded list
                // carried, so a saved list cannot bring back an older shuffle or repeat choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list is passed through a static field of the manager rather than in the
                // broadcast. A null value leaves the current list in place and skips every step
                // below.
                Playlist loadedPlaylist = Audio291209_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copy playlist position
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            // When isEqualTo holds, the index copy is skipped. When isSamePlaylist fails,
                            // the loaded list keeps the position it was loaded with.
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                // Runs when isEqualTo rejects the pair but isSamePlaylist accepts
                                // it, so the position has to be carried over by hand.
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    // Restore the index of the playing song, and the playlist's
                                    // position so it knows what the next song will be
                                    int playlistIndex = servicePlaylist.getCurrentIndex();
                                    // The service's own index is used only when it points at the
                                    // item the service reports as current in the loaded list.
                                    // Otherwise the current item is looked up in the loaded list,
                                    // first as an item and then by URI alone. With no current item
                                    // the index stays -1, which isValidIndex rejects.
                                    if (!playlist.isValidIndex(playlistIndex) ||
                                            !AudioItem.areSame(playlist.getItem(playlistIndex),
                                                    audioService.getCurrentItem())) {
                                        AudioItem nowPlaying = audioService.getCurrentItem();
                                        if (nowPlaying != null) {
                                            // Example: the service reports index 3, but index 3 of
                                            // the loaded list holds a different item and the
                                            // playing item sits at 5. indexOf returns 5 and
                                            // setCurrentIndex(5) below moves the list there. If
                                            // neither indexOf nor indexOfUri finds it, the result
                                            // is -1 and the list does not move.
                                            playlistIndex = playlist.indexOf(nowPlaying);
                                            if (playlistIndex == -1) {
                                                playlistIndex = playlist.indexOfUri(nowPlaying.uri);
                                            }
                                        } else {
                                            playlistIndex = -1;
                                        }
                                    }
                                    // A -1 or out-of-range result leaves the position the list was
                                    // loaded with.
                                    if (playlist.isValidIndex(playlistIndex)) {
                                        // Set the position so the next song is calculated correctly
                                        playlist.setCurrentIndex(playlistIndex);
                                    }
                                } // if the playlists do not match, leave the position as it is
                            }
                            // The playback state is copied so that savePlaylistPosition, which
                            // calls name() on it, stores what the service is doing.
                            playlist.playbackState = audioService.getPlaybackState();
                        }
                        // The service receives the loaded list whenever it is bound, whether or
                        // not the lists matched. The isPlayingCurrent block below performs the
                        // same hand-over again.
                        audioService.setPlaylist(playlist);
                        // startIndex is reset every time the service is handed a playlist, here
                        // and in every other hand-over in this class.
                        audioService.startIndex = 0;
                    }
                    // Rebinds the adapter to the new list and scrolls to the saved row. With
                    // pendingPlaylistLoad set, it may also start the first track.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes and position, is written
                    // back through the manager's SAVE action.
                    savePlaylist();
                    if (isPlayingCurrent) {
                        // If we were playing this playlist before, switch the service to the
                        // loaded playlist, too
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this list gets the blinking time again, matching what a
                    // Paused broadcast would show.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                // The refresh action shows progress until EXPANDED or ERROR arrives.
                expandPlaylist();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Make note of whether or not we're playing the current playlist now
                boolean isPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Get shuffle and repeat modes and apply to the new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same steps as PLAYLIST_LOADED, except that no savePlaylist call follows, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist loadedPlaylist = Audio291209_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copy playlist position
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    // Restore the index of the playing song, and the playlist's
                                    // position so it knows what the next song will be
                                    int playlistIndex = servicePlaylist.getCurrentIndex();
                                    if (!playlist.isValidIndex(playlistIndex) ||
                                            !AudioItem.areSame(playlist.getItem(playlistIndex),
                                                    audioService.getCurrentItem())) {
                                        AudioItem nowPlaying = audioService.getCurrentItem();
                                        if (nowPlaying != null) {
                                            playlistIndex = playlist.indexOf(nowPlaying);
                                            if (playlistIndex == -1) {
                                                playlistIndex = playlist.indexOfUri(nowPlaying.uri);
                                            }
                                        } else {
                                            playlistIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(playlistIndex)) {
                                        // Set the position so the next song is calculated correctly
                                        playlist.setCurrentIndex(playlistIndex);
                                    }
                                } // if the playlists do not match, leave the position as it is
                            }
                            playlist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrent) {
                        // If we were playing this playlist before, switch the service to the
                        // loaded playlist, too
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends here even when no list was delivered.
                hideRefreshAction();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and valueOf throws IllegalArgumentException
                // for a name that is not a constant. Only ERROR_EXPANDING has an effect: it ends
                // the refresh progress started by expandPlaylist.
                String extra = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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
    private Audio291209.PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * True when the resource arrays describe a list that the manager must expand. It controls
     * whether onStop saves, whether onRestart reloads and whether the refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView and the service connection start the first track once both a
     * list and a service exist; onCreate clears it.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Refresh menu item, kept only when refreshNeeded is set. showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu replays the
     * request once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The list shown on screen. It can be the same object the service holds, after
     * onServiceConnected adopts the service copy, and the manager's broadcasts replace it
     * wholesale.
     */
    private Playlist playlist;
    private CacheSession pendingLoader;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index, kept while a permission
     * prompt or the write-settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps replace the text instead of queueing new
     * messages.
     */
    private Toast toast = null;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Syncs the cache states of the playlist items with the player service
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        /**
         * Must be assigned before execute. doInBackground and onPostExecute dereference it without
         * a null check, and the worker thread reads the activity's playlist and services through
         * it.
         */
        Audio291209 activity;

        /**
         * Walks the playlist on a worker thread and brings each row's cache entry in line with the
         * player. Saved entries that cannot be kept are unmarked, queued items may be downloaded,
         * stale playing states are reset, and the current row gets PLAYING, STREAMING or PAUSED.
         * It returns whether anything changed, so the list can be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                // removeUnused follows isCacheEnabled and queueFilesAdded follows
                // isAutoDownloadEnabled; both are read once per run.
                boolean removeUnused = CachePreferences.isCacheEnabled();
                boolean queueFilesAdded = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem nowPlaying;
                    // Compares this screen's list with the service's; when they differ, no row
                    // counts as the current track.
                    boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingCurrent) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, a placeholder stands in for the current
                        // item so rows are compared with a non-null value.
                        nowPlaying = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    cacheChanged = false;
                    // isCancelled is checked on every pass, so cancel(true) from onStop stops the
                    // walk between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Drop saved entries unless the cached file can be kept
                                if (cacheItem.downloaded && !(removeUnused && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued rows start downloading, skipping
                                // live streams and items that are not cacheable.
                                if (queueFilesAdded &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrent || !isCurrentTrack)) {
                                    // Track is no longer playing here. Reset this one
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // The else branch covers rows still marked PLAYING or
                                    // STREAMING that are not the service's current track, or any
                                    // such row while another list plays.
                                    cacheChanged = true;
                                }
                            }
                            // Update our cached states
                            if (isPlayingCurrent && isCurrentTrack) {
                                // The current row's state is set from the service on each run,
                                // even if unchanged. cacheChanged is therefore true whenever this
                                // row is current and the player is playing or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Only drop saved entries that cannot be kept
                    int n = activity.playlist.size();
                    // Without a player only the downloaded flag is checked, and row states are
                    // left as they are.
                    cacheChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) &&
                                    activity.cacheService.getItem(uri).downloaded &&
                                    !(removeUnused && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }
            // Boxed because the raw AsyncTask type passes its result as Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task, or one whose activity has no list view, does not redraw.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask cacheTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when requestWriteSettings opens the system settings screen.
        if (requestCode == 50) {
            // Return from write_settings Intent
            if (canWriteSettings()) {
                // If the permission is now granted and a request is still pending, it resumes
                // where onContextItemSelected left off. A denial drops the pending request.
                if (pendingSoundType != -1 &&
                        pendingTrackIndex != -1) {
                    requestSoundSetting(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // =============================
    // OVERRIDES
    // =============================
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // =============================
    // TOOLBAR / OPTIONS MENU
    // =============================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, then trims it: share is removed when shareOptionEnabled is off,
        // and refresh is removed unless refreshNeeded is set. The found refresh item is kept in
        // refreshItem so later progress calls can reach it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshAction call that happened before this menu existed, such as one
            // from onCreate while an expansion was running.
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload taking the inflater and a flag finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, so the menu agrees with the
        // indicator icons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Starts as off, so a mode without a matching case checks the off entry.
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track toast in every case; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same row when the
                // expanded list is bound.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices need a local list. Without one the item is not handled here and
            // falls through to the superclass.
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
            // Builds the share text in three steps. A prepared player gives its now-playing text,
            // plus the link for a remote item. Otherwise the list's current item is described, and
            // if both yield nothing the text names the app. Example: now-playing text Song X for a
            // remote item gives the listening_to text for Song X, a space, then the item's URI.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Best case - share current playing item
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Second best case - share the current item of the playlist
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                // Reached when no player is prepared and the list has no current index, or when
                // the now-playing text was empty or no_track and the item was not remote.
                if (shareMessage.length() == 0) {
                    // No active item - just share the app title
                    shareMessage = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false for both shuffle entries, so after the mode changes the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes through startService with the service's own stop action. With no service
            // nothing is sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    // =============================
    // CONTEXT MENU
    // =============================
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the playlist position set in onCreateTrackContextMenu, and group ids select the
        // action. An id of -1 and unknown groups go to the superclass. Known groups report handled
        // even when nothing was done.
        boolean handled = true;
        int position;
        // The position taken from the item id is used as given; getItem and playTrackAt receive it
        // unchecked here.
        if ((position = item.getItemId()) != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm. When WRITE_SETTINGS
                // is not yet allowed, the choice is stored and the user is asked to open the
                // settings screen; otherwise requestSoundSetting checks storage permission.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares a description of the chosen row, falling back to the app name when
                // describeTrack returns an empty string. A missing list or row shows an error
                // toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the row as pendingItem and opens progress dialog 3. onPrepareDialog(3)
                // starts the matching fetch, whose result replaces dialog 3 with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the row and plays it when ready. With the cache service connected the
                // call goes straight to it; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                // the service.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Streams are never cached
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Queue in the cache service and start playing
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent i = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
                                i.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but with autoplay off, so the file is only stored.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Streams are never cached
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Queue in the cache service without playing
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent i = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
                                i.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop caching
                    // (if we have a playlist and a service bound)
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the service plays this list and the row is its current
                // item; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        // Make sure item is in currently playing list before pausing
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlayingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only the service's current row of this list
                // is stopped.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlayingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                // Restart seeks the player to 0 if the row is playing, and clears the row's cached
                // progress when the cache service is connected. The list redraws if either
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlayingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            restarted = true;
                        }
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Remove file from cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // A connected cache service deletes the file directly; otherwise a
                            // DELETE intent carries the URI to the service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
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
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // =============================
    // CUSTOMIZED BEHAVIOR
    // =============================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores state from the Bundle, obtains the playlist
        // and sets the theme colours. The list comes from one of three paths: a load already
        // running in the manager, a saved or expanded list for expandable resources, or a list
        // built here from the resource arrays.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291209_activity_title);
        // Register music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it with the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseVisibility toggles them; the
        // other controls only need this listener.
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
        ImageButton ctrlButton = (ImageButton) findViewById(R.id.prev);
        if (ctrlButton != null) {
            ctrlButton.setOnClickListener(this);
        }
        ctrlButton = (ImageButton) findViewById(R.id.next);
        if (ctrlButton != null) {
            ctrlButton.setOnClickListener(this);
        }
        ctrlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ctrlButton != null) {
            ctrlButton.setOnClickListener(this);
        }
        ctrlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ctrlButton != null) {
            ctrlButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, which saves
        // layout passes on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ResourceHelper.getAppNameResId(this);
        }
        // Set when a track info fetch was in progress before recreation; together with
        // showingTrackInfo it changes the load age below.
        boolean inTrackInfo = false;
        // Restore state passed in the Bundle, if we can
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState, including the spelling of
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                inTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on each creation, so no automatic play is requested from here.
        pendingPlaylistLoad = false;
        // When the manager is already loading, no new request is sent; its broadcast later
        // delivers the list to PlaylistManagerReceiver.
        if (!Audio291209_PlaylistManager.isLoading(this)) {
            // See if we can expand this list
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291209_track_types, R.array.Audio291209_track_files);
            // Use cache if we aren't in track info or reconstruction mode
            long loadMaxAge = 86400000l;
            // 86400000 ms is one day (24 × 60 × 60 × 1000). The limit drops to 0 when track info
            // was open or in progress, so the load request carries a zero age limit instead.
            if (showingTrackInfo || inTrackInfo) {
                loadMaxAge = 0l;
            }
            // An expandable list keeps the refresh action and asks the manager for the saved file.
            // A list that cannot be expanded is built right here and bound at once.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistWithMaxAge(loadMaxAge);
            }
            else {
                // Build the playlist here rather than pass the task to a service
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This is the same id that expandPlaylist gives its list.
                builder.id = "Audio291209/playlist_773949_703316_291209";
                // withResources reads the four parallel resource arrays of files, titles,
                // descriptions and types into the builder.
                builder = builder.withResources(this,
                        R.array.Audio291209_track_files,
                        R.array.Audio291209_track_titles,
                        R.array.Audio291209_track_descriptions,
                        R.array.Audio291209_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // The list exists before the service connects, so onServiceConnected can hand it
                // over.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A restored instance keeps the flags read from the Bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291209_track_types, R.array.Audio291209_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows progress now; showRefreshAction defers the
            // display until the menu exists.
            if (Audio291209_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored in displayRotation when the window manager provides a display.
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colour from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info fetch and drops references. Unbinding and receiver cleanup
        // happen in onStop, not here.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
    }

    // =============================
    // DIALOGS
    // =============================
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. Dialog 2 shows track details from the trackInfo fields,
        // and dialog 3 is an indeterminate progress dialog shown while they are fetched.
        // onPrepareDialog fills 2 and starts the fetch for 3 each time they are shown.
        Dialog retVal;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog so it is rebuilt next time. Without a running task
                        // nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }});
                retVal = progressDialog;
                break;
            default:
                retVal = super.onCreateDialog(id);
                break;
        }
        return retVal;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the title, artist, album, year, stream metadata and description into the
        // layout. Each optional section's heading, rule line and text are shown together when the
        // field is non-empty and hidden together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide heading for no track info
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide heading for no track info
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide heading for no track info
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide heading for no track info
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        // Scroll if we were here before
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the description text has been
                            // laid out. trackInfoScrollY is 0 for fresh results and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    // Hide heading for no track info
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem: stream metadata for live streams, and
            // file info for assets and other URIs. With no item, an error runnable closes the
            // dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the request and shows the dialog with empty
                    // metadata straight away.
                    if (differsFromLastHtml(item.uri)) {
                        pendingItem = item;
                        // TrackMetadataListener hands the result to showTrackInfo and records the
                        // error text for codes -3 and -1.
                        MetadataTask task = new MetadataTask(new TrackMetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // Same link as last time - show it with empty metadata
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // One listener serves both the asset and the URL task; it replaces dialog 3
                    // with dialog 2.
                    TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                    // See if we have a local file or an assets file
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // sounds and uri a.mp3 open sounds/a.mp3, while a null or empty folder
                            // opens a.mp3 as is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            // A missing asset still ends in dialog 2, which shows only the title
                            // and description through EmptyTrackInfoRunnable.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Nothing to show - just close the progress view
                // and say so in a long toast
                if (handler != null) {
                    // Posted rather than run inline, so removeDialog(3) happens after
                    // onPrepareDialog has returned.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // =============================
    // WIDGET/MENU LISTENERS
    // =============================
    @Override
    public void onClick(View v) {
        // Routes the music control buttons. Transport actions become service intents. Prev and
        // next move the local list when the service plays something else, and the indicators cycle
        // the modes with a toast.
        if (v != null) {
            int id = v.getId();
            // Play hands the current list to the service and requests the list's current index, or
            // 0 without a list. Nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    i.putExtra(
                            "com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Only ask the service if it plays the current playlist
                if (isPlayingCurrentPlaylist()) {
                    // Previous and next go to the service while it plays this list. Otherwise only
                    // the local position moves and the rows redraw, without starting playback.
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Only ask the service if it plays the current playlist
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    // Make sure play position reflects a manual change
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the row menu with the item id set to the row position and the group id naming the
        // action, which onContextItemSelected decodes. Rows outside the list get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item == null) {
                // No track selected
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                // Track selected
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only for a row that has an item.
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            // Ringtone needs both the flag and a phone radio; hasTelephony also counts a missing
            // TelephonyManager as present.
            if (ringtoneMenuEnabled &&
                    hasTelephony()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // =============================
    // CHOOSE LAYOUT/CONTENT
    // =============================
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // ===========
    // ANALYTICS
    // ===========

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291209_activity_title);
    }

    // =============================
    // LIFE CYCLE
    // =============================
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        // Releases what onStart set up. It saves an expandable list unless a save is already
        // running, cancels the cache sync, unbinds the player and unregisters the three receivers.
        super.onStop();
        // Only save playlist if it has expandable items and a save is not running already
        if (playlistExpandable &&
                !Audio291209_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Stop the CacheSyncTask
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cleared so the next lookups find fresh views; updateSeekBar rewrites the title when
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears progressPending.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the text colour is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is stored, and onCreate treats its presence as an interrupted track
        // info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog. Otherwise the last value stays in the
        // field but is not written to the Bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Do NOT reload/expand a playlist unless this list can be expanded in the first place
        if (playlistExpandable) {
            // Refreshes the ad. Then, by the manager's last status, it either expands again or
            // reloads the saved list with a one-day limit; other statuses leave the list as it is.
            AdManager.refresh();
            PlaylistStatus status = Audio291209_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is at most one day old
                loadPlaylistWithMaxAge(86400000l);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the list's state and index each time the screen
        // pauses.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference into playerType.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested once, until the connection arrives or onStop resets the flags.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent(
                    "com.melnedex.pbdsmguiyw.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, so a second
        // onStart without an onStop between them does not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the seek bar from the current service reference; before binding completes, the
        // bar is simply disabled.
        updateSeekBar();
    }

    // =============================
    // OTHER CALLBACKS
    // =============================
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type passed to requestPermissions (1 ringtone, 2
        // notification, 3 alarm). A grant applies the pending row, and the pending values are
        // cleared afterwards whatever the result.
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    // =============================
    // SUPPORT FUNCTIONS
    // =============================

    private String describeTrack(AudioItem item) {
        // Returns the listening_to text around Title (Artist, Album, Year), leaving out empty
        // parts and adding the link for remote items. Example: title Song, no artist, album Best
        // and year 1999 give Song (Best, 1999). With no title the URI alone is used, and a null
        // item gives the text around an empty name.
        String trackName = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);
                // Display track info as follows:
                // Title (Artist, Album, Year)
                trackName = title;
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackName += album;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            trackName += year;
                        }
                    }
                    trackName += ")";
                }
                if (item.isRemote()) {
                    // Append the link itself
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
            else {
                // No title - just display the URI or filename
                final String filePath = item.uri;
                if (filePath != null && filePath.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    private boolean differsFromLastHtml(String uri) {
        // A null URI counts as not different, so a stream without a URI skips the metadata fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String uri) {
        // False without a connected cache service or with an empty URI; otherwise checks for the
        // file at the service's path for that URI.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getItemPath(uri)).exists();
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. valueOf throws for a stored name that is not a RepeatMode
        // constant and never returns null, so the fallbacks below are reached only when
        // getSharedPreferences returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity",
                Audio291209.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String pref = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(pref);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the PLAYLIST_MODE preference first, then the list, the
        // service and SEQUENTIAL only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity",
                Audio291209.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String pref = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(pref);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 the result stays true without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // WRITE_SETTINGS needs a runtime check on 23+
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    private void requestWriteSettings(final int soundType, final int index) {
        // Remembered so the request can be resumed in onActivityResult
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        // Both buttons share one listener, so the switch tells them apart. The positive button
        // opens this app's write-settings page with request code 50, while the negative button,
        // any other button and cancelling clear the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestSoundSetting(int soundType, int index) {
        // Stores the request first, so the permission callback can finish it. Without storage
        // permission, the user sees either a rationale dialog or the system prompt, with the sound
        // type as request code. With the permission granted, the sound is set at once and the
        // pending values are cleared.
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio291209.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
            }
        }
        else {
            // permission is already granted
            switch (soundType) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void savePlaylist() {
        // The list goes to the manager through its static field, which is set before startService
        // so the SAVE action can find it; the intent carries only the file name.
        Intent intent = new Intent(
                "com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.SAVE",
                null,
                this,
                Audio291209_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291209_playlist.json");
        Audio291209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Sends an intent to PlaylistManager to load the saved playlist
    // unless it is older than the specified age in milliseconds
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent(
                "com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.LOAD",
                null,
                this,
                Audio291209_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291209_playlist.json");
        // maxAge is in milliseconds. onCreate and onRestart pass one day, and onCreate passes 0
        // while track info is being restored.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    // Sends an intent to PlaylistManager to expand the current playlist.
    // While this happens, shows progress on the refresh action
    private void expandPlaylist() {
        // Uses the application context, so the request is not tied to this activity instance.
        Intent i = new Intent("com.melnedex.pbdsmguiyw.Audio291209.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio291209_PlaylistManager.class);
        // This seeds the manager with a playlist that has no tracks, carrying the id, source and
        // current modes. The tracks come from the resource array ids put on the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio291209/playlist_773949_703316_291209";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio291209_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291209_track_files);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291209_track_titles);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291209_track_descriptions);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291209_track_types);
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291209_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    // Updates RecyclerView when we have a new playlist.
    // Requires that our playlist reference reflects new list
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners. Later calls only swap the list, keeping the adapter object that other
            // methods look up.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio291209));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Switch list to saved scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the row saved by savePlaylistPosition, or row 0 when nothing is stored.
                int scrollIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            // See if we are playing a new list
            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the player is stopped, or when it
                // is paused on a different list. A player paused on this list is left paused.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingCurrent) {
                    playTrackAt(0);
                }
                // Cleared once a service was present, whether or not playback was started.
                pendingPlaylistLoad = false;
            }
        }
    }

    // Stores the list scroll position and playlist state
    private void savePlaylistPosition() {
        // Writes the first completely visible row, or 0 when none is fully visible (-1), plus the
        // list's state name and index, to this activity's preferences. commit writes
        // synchronously.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, because name() is called on it
                        // directly.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The list moves to the row even when playback cannot start, so the position reflects
            // the tap.
            playlist.setCurrentIndex(position);
        }
        // recyclerView must be set, which onCreate does. The item comes from the adapter, so a row
        // the adapter cannot supply stops here without playing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            // Hands the service this list, then sends a play request for the tapped index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(i);
            // Forces updateSeekBar to rewrite the title for the new track.
            trackTitleView = null;
            // After a lost connection, binds again with the same play intent; otherwise the seek
            // bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private boolean hasTelephony() {
        // Devices without a phone radio report PHONE_TYPE_NONE
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as having telephony; a phone type of NONE means there is no radio.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTotalTimeText(String text) {
        // Looked up once and then reused; a layout without the view leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the
        // Bundle.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Syncs the seek bar with the player service
    private void updateSeekBar() {
        // Re-finds the view on each call, replacing the field that onStop cleared. The bar is
        // enabled only while the service plays this screen's list; then its range, position and
        // times come from the service, and progressUpdater is scheduled while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Nothing playing or a different playlist - seek bar is not available
                seekBar.setEnabled(false);
            }
            else {
                // We are playing the current playlist locally
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the bar's maximum, so POSITION_CHANGED and getPosition
                    // values share its unit.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // A -1 from getPosition shows 0:00, and a -1 duration below does the same for
                    // the total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each call made while playing posts one more progressUpdater, one second
                        // out; the runnable then keeps rescheduling itself while the player plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this list is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow isPlaying through the same current-list check.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    // Shows the pause button only while the current playlist is playing
    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows and play hides only when playing is true and this list is the one playing;
        // otherwise the reverse. Example: playing true with another list in the service shows
        // play.
        boolean currentPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // This compares content via Playlist.isSamePlaylist, not identity. It is false while unbound or
        // without a playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE changes only the tint and keeps the drawable set before; the other modes set the
        // shuffle drawable with the inactive tint.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS share the plain
        // drawable and differ only by tint.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies the mode to the local list, reshuffling it and redrawing the rows for SHUFFLE.
        // It then applies the mode to the service's copy and stores it in preferences.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffle the list if it's a new shuffle
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist serviceCopy = (audioService != null) ? audioService.getPlaylist() : null;
        // Switching back to SEQUENTIAL only changes the field on each list; no reordering is done
        // here.
        if (serviceCopy != null) {
            serviceCopy.shuffleMode = mode;
            // The service copy is reshuffled only when there is no local list or hasSameOrder
            // reports a different order from it.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceCopy.hasSameOrder(playlist))) {
                serviceCopy.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // This is the same preference file that getShuffleMode reads, so the choice survives
        // restarts.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Audio291209.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is told through setRepeatMode, while the local list's field is set directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Audio291209.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String messageText) {
        // Null or empty text is ignored.
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int themeBorderColor) {
        // Takes the active colour from the argument, or from the toolbar theme's text colour when
        // the argument is -1. The inactive colour is the theme's secondary text colour derived
        // from it, or equal to it when toolbar_theme is not set. With no toolbar theme and -1
        // passed, activeColor keeps its previous value.
        if (themeBorderColor == -1) {
            // Get color from app theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            activeColor = themeBorderColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeColor);
        }
        // The controls and time texts get the active colour. Shuffle and repeat start in the
        // inactive colour until their update methods retint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    /**
     * Switches for the row menu entries and the share option; onCreateTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu read them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private String getSoundTypeName(int soundType) {
        // Maps RingtoneManager types to display names for the error toasts; any other type throws
        // IllegalArgumentException.
        String retVal = "";
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return retVal;
    }

    private void setTrackAsSound(final int index, int soundType) {
        // Checks run in order: external storage mounted, a list present, a valid row with an item,
        // not a live stream, and for ringtones a phone radio. Only when all pass is
        // SetRingtoneService started with the item, the list's folder and the type.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (!externalStorageAvailable) {
            // No SD card present
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                }
                else {
                    Intent i = new Intent(
                            this,
                            SetRingtoneService.class);
                    i.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showRefreshAction() {
        // With no menu item yet, the request is remembered in progressPending for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons get clickListener, so callers switch on the button id.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(title).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    // Updates the progress bar once a second while playing. It must run frequently, so keep it lean.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads audioService once, so the same reference is used throughout the run.
            // Rescheduling stops once the player stops playing or the seek bar is gone.
            AudioService playerService = audioService;
            if (playerService != null && seekBar != null) {
                int seekPosition = playerService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clear the task before showing the result
        trackInfoTask = null;
        // The fields are cleared at once, and the dialog work is posted to the handler, so it runs
        // later on the UI thread.
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without metadata only the title is shown
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // Null, or the shared empty instance compared by identity, means only the
                        // item title is shown.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title Radio and song title Track give Radio, two line
                            // breaks, then Track.
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts and bitrate follow on separate lines.
                        String online = (metadata.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = online + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Streams get no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Marked as showing before showDialog(2), so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }});
        }
    }

    private int displayRotation = -1;

    /**
     * Passes a live stream's metadata for one item to the activity, and keeps the stream's URL in
     * lastBadHtml on error codes -3 and -1.
     */
    static final class TrackMetadataListener implements MetadataTask.ResultListener {

        /**
         * Both references are fixed at construction, so each listener serves exactly one fetch.
         */
        private final Audio291209 activity;
        private final AudioItem item;

        TrackMetadataListener(Audio291209 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(String errorMsg, int index) {
            // Codes -3 and -1 store errorMsg in lastBadHtml, and every other code is ignored.
            switch (index){
                case -3:
                case -1:
                    activity.lastBadHtml = errorMsg;
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            // Forwards to showTrackInfo, which posts the dialog change to the handler.
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Shows the file tags' artist, album and year for one item in dialog 2, after removing dialog
     * 3. A null result leaves them empty.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        private final Audio291209 activity;
        private final AudioItem item;

        TrackInfoLoadedListener(Audio291209 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the task cleared before the track info dialog is filled.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;

            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            // Fields are set before the scroll position is reset and dialog 2 is shown.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Shows one item's title and description in dialog 2 when its asset cannot be opened.
     */
    static final class EmptyTrackInfoRunnable implements Runnable {
        private final Audio291209 activity;
        private final AudioItem item;

        EmptyTrackInfoRunnable(Audio291209 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            // Fills the same fields as TrackInfoLoadedListener, but with no tags and no stream
            // metadata.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Fields are filled before the scroll position is reset and the dialog shown.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and tells the user that there was no item to get track info for.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audio291209 activity;

        TrackInfoErrorRunnable(Audio291209 activity) {
            super();
            this.activity = activity;
        }

        public void run() {
            activity.removeDialog(3);

            // Posted from onPrepareDialog when dialog 3 opens without a pendingItem.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    };
}
