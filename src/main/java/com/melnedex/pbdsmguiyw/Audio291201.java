/*
 * Drives an audio screen that shows one playlist in a track list, with transport buttons, a seek
 * bar and shuffle and repeat indicators, and plays it through a bound AudioService. The playlist
 * is either built at once from resource arrays or loaded, expanded and saved by
 * Audio291201_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver installs
 * into both the screen and the service. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them. In between, AudioServiceReceiver turns service broadcasts
 * into button, title, seek bar and blink updates. Long-pressing a row opens a context menu that
 * starts a track-info lookup through dialogs 3 and 2, shares the track, or sets it as a sound
 * after the write-settings and storage permission steps.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport and indicator buttons. PlaylistAdapter
 * calls back into it through onTrackClick for row taps and onCreateTrackContextMenu for long
 * presses, and onContextItemSelected then acts on the items that method adds.
 */
public class Audio291201 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so one checker serves every instance. isParentReachable is its only user here, and
     * it passes the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It must differ from 1, 2 and 3, which setSoundWithPermission uses as permission request
     * codes, because onActivityResult and onRequestPermissionsResult tell the two flows apart only
     * by code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Package-visible constant returned by getActivityTypeForAnalytics as the analytics activity
     * type.
     */
    static final String ANALYTICS_TYPE_AUDIO = "Audio";

    /**
     * Assigned in onCreate without a null check. playTrack, the prev and next handlers,
     * setShuffleMode and the receivers call recyclerView.getAdapter() directly, so they rely on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * Scrolled to the saved listIndex in updateTrackList, and read by savePreferences for the
     * first fully visible row. Both preference steps are skipped while it is null.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The screen's playlist. onCreate builds it directly for tracks that need no expansion;
     * otherwise it stays null until PlaylistManagerReceiver installs a loaded or expanded list.
     * onServiceConnected swaps in the service's own object when both are the same playlist, so
     * most methods check it for null first.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    /**
     * Cancelled with interruption and cleared in onStop, so a sync pass never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. onStart and
     * playTrack bind only while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is issued, by onStart or playTrack, and cleared only in onStop after an
     * actual unbind. While it is set, onStart does not bind a second time, even if the first
     * connection has not arrived yet.
     */
    private boolean bindRequested = false;

    /**
     * Looked up lazily by setTitle and set to null in onStop and in playTrack. While it is null,
     * initSeekBar also rewrites the title from the service's now-playing text.
     */
    private TextView titleView;

    /**
     * Found lazily by setCurrentTime. The blinker tick and stopBlinking act on it only after that
     * lookup has happened, and they do nothing while it is null.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Play and pause are cached after their first lookup. updatePlayPauseButtons keeps exactly one
     * of the two visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Looked up again on every initSeekBar call and set to null in onStop. The progress loop and
     * the POSITION_CHANGED handling stop touching it while it is null.
     */
    private SeekBar seekBar;

    /**
     * Last text given to setTitle. It is saved under StatusText, restored in onCreate, and
     * compared with the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;

    /**
     * When set, the first track is played once the service is bound or the track list is updated,
     * and both of those paths clear it after acting. onCreate resets it to false on every
     * creation.
     */
    private boolean pendingRefresh;

    /**
     * Set when the refresh animation was asked for before the menu existed.
     */
    private boolean startProgressWhenReady;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is not cleared
     * when the service disconnects, so a non-null value alone does not prove the binding is still
     * live.
     */
    private AudioService audioService;

    /**
     * Main color from the toolbar swatch, painted behind the music controls by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * -1 until it is resolved in onCreate.
     */
    int defaultColor = -1;

    /**
     * Tint for enabled controls and for an active shuffle or repeat indicator. applyThemeColor
     * overwrites the initial value at the end of onCreate and again when the toolbar swatch is
     * ready.
     */
    private int activeColor = -536870913;

    /**
     * Tint for a shuffle or repeat indicator whose mode is off. applyThemeColor first sets it
     * equal to activeColor, then replaces it with the theme's secondary text color when a toolbar
     * theme resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * True when the resource tracks must be expanded through the playlist manager. It decides
     * whether onRestart reloads or re-expands the list and whether onStop saves it, and it
     * survives recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item, or null when the menu has not been built yet or has no refresh
     * action. startRefreshAnimation and stopRefreshAnimation expand or collapse it only while it
     * is set.
     */
    private MenuItem refreshItem;

    /**
     * Set for expandable playlists. onCreateOptionsMenu keeps the refresh item only when it is
     * true, and the value is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track-info dialog is meant to be open. It is saved across recreation and
     * gates the filling of dialog 2 in onPrepareDialog. The dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info text. A posted scrollTo in onPrepareDialog restores
     * it, and every finished lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the contents of dialog 2. handleStreamMetadata or
     * TrackInfoLoadedListener fills them, they are saved and restored with the instance state, and
     * each empty one hides its section of the dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), saved as a parcelable
     * while set, and cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * The running lookup task, if any. Cancelling dialog 3 and onDestroy both cancel it. The
     * result paths clear it first, so a later cancel has nothing to act on.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Written by MetadataResultListener.onError for codes -1 and -3, and read by isNotLastBad7 to
     * skip the metadata fetch for a live item with a matching uri. It is carried across recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    private static boolean enabledFlag = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The ringtone, notification, alarm and share flags gate the matching context-menu entries
     * when the menu is built, and they are checked again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls the share action of the options menu; when it is false, onCreateOptionsMenu removes
     * that item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Blink phase that the blinker reads and flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * -1 means no sound request is waiting for a permission result; the same holds for
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index that waits, together with pendingRequestCode, through the write-settings screen
     * and the permission prompt. onActivityResult continues only when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * -1 until it is read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted from the
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while paused. stopBlinking sets it back to VISIBLE so the label is never left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Example: with blinkVisible false the label is hidden and the flag becomes true,
                // so the next tick shows it again. Two ticks make one full blink.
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
     * Runs from the seek bar's message queue once a second. It reposts itself only while the
     * service reports playing, so a pause or stop ends the loop. onStop nulls seekBar, which also
     * ends it at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // The position uses the same units as the seek bar maximum, which initSeekBar sets
                // from getDuration.
                int position = audioService.getPosition();

                // -1 means the service has no position yet, and the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Checked after the update, so the last position before a pause is still drawn
                // once before the loop ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder to be a ServiceBinder whose serviceRef holds an
            // AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is asked to play from this screen's cache file as soon as it
            // connects.
            cacheService.requestPlay("Audio291201_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The session belongs to the connection and is dropped with it.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects a ServiceBinder whose serviceRef still holds the AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below. Its isPlayingCurrentPlaylist check
            // compares with isSamePlaylist, so adopting the service's object afterwards does not
            // change its answer.
            initSeekBar();

            // A track that was left paused keeps its time display blinking when the activity binds
            // again.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }

            // There are three outcomes. If the service holds a non-empty list that is the same
            // playlist, the screen adopts it along with its cursor and state. If the service holds
            // no list or an empty one, the screen's list replaces it. If the service holds some
            // other non-empty list, each side keeps its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's object replaces the screen's, so from here on both hold
                        // one reference and share one cursor.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the shared object so the rows reflect the
                        // service's index and play state.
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

                // A refresh requested before the service was bound plays the first track now, and
                // the flag is cleared so it happens once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested is left as it is, so onStart does not issue a second bind. playTrack
            // binds again when serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE_AUDIO;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates audio_list_options_menu and removes the share and refresh items that the flags rule
     * out. It also captures refreshItem, which the refresh animation needs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // When share is enabled, the item is forced into the toolbar and given the black
                // share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A start requested earlier runs
        // now that refreshItem is known.
        if (needRefreshAction) {
            // Stored so that later expand and collapse calls can reach the item.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Cleared so that the animation methods only record or drop a request while there is
            // no refresh action.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that stay false here go on to super.onOptionsItemSelected. That includes the
        // repeat items when there is no playlist, and any item this switch does not list.
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item never moves the list; it always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }

            case R.id.refresh: {
                // Preferences are written first, so the scroll row and current track stored before
                // the reload survive it.
                savePreferences();
                // Sends EXPAND to the manager and starts the refresh animation. The
                // PLAYLIST_EXPANDED broadcast later installs the result and stops the animation.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // A null status shows no toast, unlike the indicator taps, which pass a message.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                // Reported as not handled, so the call also reaches super.
                itemHandled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            }

            // Repeat changes from the menu need a playlist. Without one, nothing is stored and the
            // item counts as unhandled.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // The service's title is used unless it is empty or the no_track string. A stream
                // URL is added after a space.
                if (audioService != null && audioService.isPrepared()) {
                    // Example: the title "Song" gives listening_to formatted with "Song", and for
                    // a remote item a space and the item's uri follow. A title equal to the
                    // no_track text is treated as no title.
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }

                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the text comes from the local cursor's item,
                    // built by getNowPlayingText from its title, artist, album, year and uri.
                    nowPlayingText = getNowPlayingText(playlist
                            .getCurrentItem());
                }

                // When nothing was found, the text falls back to a string from ResourceHelper for
                // defaultColor.
                if (nowPlayingText.length() == 0) {
                    // defaultColor carries the value resolved in onCreate from
                    // ResourceHelper.getAppNameResId, which ResourceHelper.getAppName takes here.
                    nowPlayingText = getString(R.string.listening_to,
                            ResourceHelper.getAppName(Audio291201.this,
                                    defaultColor));
                }

                // The text is sent as plain text straight to startActivity, without a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                itemHandled = true;
                break;
            }

            // Without a service nothing is sent, but the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    // The action string comes from the service itself, so it matches what the
                    // service handles, and the intent targets the service's own class.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                itemHandled = true;
                break;
            }
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the radio items for the stored modes are checked. An unknown mode
     * checks shuffle on and repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode as required
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                // Read from the AudioActivity preferences, the same values the indicators show.
                // The radio item is checked every time the menu opens.
                final ShuffleMode shuffleMode = getSavedShuffleMode();

                int checkedItem;

                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkedItem = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        checkedItem = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem theItem = shuffleMenu.findItem(checkedItem);

                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode as required
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                final RepeatMode repeatMode = getSavedRepeatMode();

                int checkedItem;

                // Each known RepeatMode maps to its radio item; the default branch falls back to
                // the off item.
                switch (repeatMode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedItem = R.id.repeat_mode_off;
                }

                MenuItem theItem = repeatMenu.findItem(checkedItem);

                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // A null view does nothing.
        if (view != null) {
            final int id = view.getId();

            // Play pushes this playlist into the service and starts at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                // Without a bound service, play, pause and stop taps have no effect.
                if (audioService != null) {
                    // On play, the screen's list always replaces the service's, even when the
                    // service was on another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent
                            .putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                                    playlist != null ? playlist
                                            .getCurrentIndex() : 0);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn.
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                if (playingCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // previous and advance move only the screen's cursor. notifyDataSetChanged
                    // redraws every row so the highlight follows the cursor.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                if (playingCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // Each tap switches between sequential and shuffle and shows the new state.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    // The message names the new state, so each toast describes the mode after the
                    // tap.
                    setShuffleMode(ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getSavedRepeatMode();

                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, msg);
                        break;
                    }

                    case ONE_TRACK: {
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, msg);
                        break;
                    }

                    case ALL_TRACKS: {
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, msg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * False without a service or a playlist; otherwise true when the service's list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Derived from the saved state. It is true when a lookup was running or the info dialog
        // was open, and false on a fresh start. It drops the playlist max age to 0 below.
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291201_activity_title);

        // The music controls are inflated in place of the stub before any control is looked up, so
        // the findViewById calls below can find them.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            // NO_ID leaves the inflated root with the id set in its own layout instead of
            // replacing it.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedControls = musicControlsStub.inflate();

            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get references to the controls
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles them later;
            // the other buttons only need this listener.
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

        ImageButton theButton;

        theButton = (ImageButton) findViewById(R.id.prev);

        if (theButton != null) {
            theButton.setOnClickListener(this);
        }

        theButton = (ImageButton) findViewById(R.id.next);

        if (theButton != null) {
            theButton.setOnClickListener(this);
        }

        theButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (theButton != null) {
            theButton.setOnClickListener(this);
        }

        theButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (theButton != null) {
            theButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the default id has not been resolved yet. A value that was already resolved is
        // not looked up again.
        if (defaultColor == -1) {
            // The stored value is what ResourceHelper.getAppNameResId returns. The share paths
            // later pass it to ResourceHelper.getAppName.
            defaultColor = ResourceHelper
                    .getAppNameResId(this);
        }

        // Restore saved state (if any)
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState. A missing key gives
            // false, null or the given default.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // True when a track info lookup was running, or its dialog was open, when the state
            // was saved.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The restored title is shown at once, before the service binds again.
                setTitle(statusText);
            }

            // Restored so that a refresh animation running before recreation starts again once
            // onCreateOptionsMenu finds the item.
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingRefresh = false;

        // While the manager is still loading, no second load is started. The flags then come from
        // the saved state or from the check below.
        if (!Audio291201_PlaylistManager.isLoading(this)) {
            // Expandability is read from the track type and file arrays. It decides between the
            // manager route and a direct build.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio291201_track_types,
                    R.array.Audio291201_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is 0 when track info
                // is showing or being fetched.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expansion are built straight from the resource arrays, with
                // no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);
                // expandPlaylist uses the same id string, so lists built either way carry one key.
                builder.id = "Audio291201/playlist_773949_703316_291201";

                builder = builder.withResources(this, R.array.Audio291201_track_files,
                        R.array.Audio291201_track_titles,
                        R.array.Audio291201_track_descriptions,
                        R.array.Audio291201_track_types);

                builder.source = PlaylistSource.AUTOMATIC;

                // The saved modes go onto the new list so that it starts in the state the
                // indicators show.
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.className = this.getClass().getName();

                playlist = builder.build();

                // On this first call there is no adapter yet, so updateTrackList creates one and
                // scrolls to the saved row.
                updateTrackList();
            }
        } else {
            // On a fresh start with a load in progress, the flags are computed here. After
            // recreation they come from the bundle instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio291201_track_types,
                        R.array.Audio291201_track_files);
            }

            // Start the refresh animation if required
            if (Audio291201_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adSenseLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Ads are attached into contentAdLayout; onRestart calls AdManager.refresh for expandable
        // playlists.
        AdManager.attach(this, adSenseLayout);

        // Get the display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the theme color
        applyThemeColor(-1);
    }

    /**
     * Asks the manager to load the saved playlist file with a maximum age. The answer comes back
     * as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist. onCreate passes 0 when track info is involved, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.LOAD", null, this,
                Audio291201_PlaylistManager.class);
        // The file name must match the one used by expandPlaylist and savePlaylist, so that all
        // three work on the same file.
        playlistIntent
                .putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291201_playlist.json");

        playlistIntent.putExtra(
                "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(playlistIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded list is expanded again,
        // and a saved one is loaded again with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's last status decides what happens: EXPANDED expands again, SAVED
            // reloads, and any other status does nothing.
            PlaylistStatus status = Audio291201_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being looked up is saved so the lookup state survives recreation.
        if (trackInfoItem != null) {
            // Left out when null, so the restored value is null and no lookup counts as pending.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved even when null; getString then restores null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is left out, and restore falls back to 0.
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

        // Saved so that a refresh still waiting for the menu starts after recreation.
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only set here and reset in onPause; the base class still supplies the retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preferences are written on every pause, so the list position and current track outlive
        // the process.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling with cancel(true) means the task's onPostExecute is not called after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Cleared so that nothing refers to the item after destruction.
        trackInfoItem = null;

        // onStop already released the binding if there was one; only the reference is dropped
        // here.
        audioService = null;

        // Stops the ticks, so nothing toggles the time label after the activity is gone.
        blinker.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService while the first is still waiting for
        // onServiceConnected. onStop clears both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
            // onStop calls unbindService.
            Intent serviceIntent = new Intent(
                    "com.melnedex.pbdsmguiyw.audio.action.START", null, this,
                    AudioService.class);

            serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop. The null checks keep a
        // receiver from being registered twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter();
            // These actions must match the strings compared in AudioServiceReceiver.onReceive.
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter();
            // Must match the two actions that SetRingtoneReceiver compares.
            ringtoneFilter
                    .addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();

            // The five actions must match those compared in PlaylistManagerReceiver.onReceive.
            playlistFilter
                    .addAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter
                    .addAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistFilter
                    .addAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistFilter
                    .addAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistFilter
                    .addAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The seek bar is looked up again because onStop set it to null.
        initSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving only when it was built by expansion and
        // no save is already running.
        if (playlistExpandable && !Audio291201_PlaylistManager.isSaving(this)) {
            // SAVE hands the current playlist to the manager through setCurrentPlaylist before the
            // service starts.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts the pass. The loop's isCancelled checks end it early, and
            // onPostExecute is not called.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a real binding is released, because unbindService on a connection that is not bound
        // throws IllegalArgumentException.
        if (serviceBound) {
            // Detach our existing connection
            unbindService(playbackConnection);
            // Both flags are cleared together so that the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so only non-null fields are unregistered, and each is nulled right after.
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

        // Nulling the cached views makes setTitle and initSeekBar look them up again after a
        // restart. It also ends the progress loop at its next tick.
        titleView = null;
        seekBar = null;

        // Collapses the refresh item and drops any waiting start, so a stale request does not
        // replay when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleTextColor) {
        // A mainColor of -1 leaves the controls' background alone. The title color is passed on
        // even when it is -1, and applyThemeColor then falls back to the theme.
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    private void applyThemeColor(int titleTextColor) {
        // -1 means no title color was given, so the color is taken from the toolbar theme. If that
        // theme does not resolve, activeColor keeps its earlier value.
        if (titleTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(Audio291201.this,
                    R.attr.toolbar_theme);

            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(Audio291201.this, themeResId));
            }
        } else {
            this.activeColor = titleTextColor;
        }

        // Without a toolbar theme, the inactive color is the same as the active one.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveResourceId(Audio291201.this,
                R.attr.toolbar_theme);

        if (themeResId != 0) {
            // Taken from the themed context, with activeColor passed along as well.
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(Audio291201.this, themeResId), activeColor);
        }

        // Apply the theme color where appropriate
        ImageView playButton = (ImageView) findViewById(R.id.play);

        // These lookups use locals that shadow the cached fields, so they tint the views without
        // filling playButton, pauseButton, titleView or the time fields.
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        // Shuffle and repeat start in the inactive color. updateModeIndicators switches the
        // enabled modes to activeColor.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this screen's playlist; otherwise play
        // shows. Exactly one of the two is visible.
        final boolean playingCurrentPlaylist = playing
                && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void initSeekBar() {
        // Play and pause are updated only when the seek bar was set up for this screen's playlist.
        boolean updatePlayPause = false;

        // Unlike the other views, the seek bar is always looked up again. onStart relies on this
        // after onStop cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this screen's playlist. For any
            // other list it is disabled, and the play/pause buttons are left unchanged.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // When the service is not prepared, only the progress is reset to 0. The maximum,
                // the labels and the progress loop are left for a later call, such as the one made
                // on the Playing broadcast.
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    // The maximum is the track duration, so progress and position use the
                    // service's units.
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after onStop or playTrack, so the service's now-playing
                    // text is shown on the first setup after either of those.
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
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

                    // A duration of -1 shows 0:00, the same as an unknown position.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starting the loop here covers binding, or coming back, while a track is
                        // already playing. Later ticks repost themselves.
                        seekBar.postDelayed(progressUpdater,
                                DateUtils.SECOND_IN_MILLIS);
                    }
                }

                // Each call installs a new listener, replacing the one set by any earlier call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only on the current playlist. The setProgress
                        // calls made by the updater do not lead back into seekTo.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // The label follows the drag at once instead of waiting for the next
                            // tick or broadcast.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause = true;
            } else {
                // The bar is disabled, but its progress and labels are left as they were.
                seekBar.setEnabled(false);
            }
        }

        if (updatePlayPause) {
            // Play or pause is chosen from isPlaying, and updatePlayPauseButtons also requires
            // this playlist to be the one playing.
            final boolean playing = audioService != null
                    && audioService.isPlaying();

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00 without changing the maximum. The Stopped broadcast
     * uses it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both the stop and the visibility reset need the time view. Before that view has been looked
     * up, this does nothing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both indicators come from the stored preferences, so they show the saved modes even
        // before a playlist exists.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void updateTrackList() {
        if (recyclerView != null) {
            // A null adapter means the list has never been shown, so one is created. Later calls
            // only swap the playlist into the existing adapter.
            if (recyclerView.getAdapter() == null) {
                updateTrackList(true);
            } else {
                updateTrackList(false);
            }
        }
    }

    /**
     * The adapter is created on the first call, and the new list is swapped into it after that.
     * The scroll position comes from listIndex, written by savePreferences, and is 0 when absent.
     */
    private void updateTrackList(boolean createAdapter) {
        if (createAdapter) {
            // The activity fills three of the adapter's arguments: it is the context and
            // implements both PlaylistAdapter listener interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio291201));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences opens the activity's private file, the same one savePreferences writes.
        // The shuffle and repeat modes live in a separate named file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Example: if row 12 was the first fully visible row when the screen paused, the list
            // scrolls back to row 12.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService
                    .getPlaylist());

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different playlist. A pause on this list is left alone. The flag is cleared either
            // way.
            if (audioService.isStopped() || (audioService.isPaused()
                    && !isCurrentPlaylist)) {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    private boolean isNotLastBad7(String url) {
        // A null uri gives false, so an item without a uri is shown with empty metadata and never
        // triggers a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the service's
     * path for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Shows the track info of item from the stream metadata; static, as MetadataResultListener
     * calls it on its owner. The in-flight task and item are cleared before anything else, so a
     * later cancel from the progress dialog does nothing. The UI work is posted to handler, which
     * was created on the activity's thread.
     */
    private static void handleStreamMetadata(final Audio291201 audio, final AudioItem item,
                                             final StreamMetadata metadata) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        if (audio.handler != null) {
            audio.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of hiding it. The next
                    // showDialog(3) therefore builds and prepares it again, which starts a new
                    // lookup.
                    audio.removeDialog(3);

                    // A null or empty result shows the title alone. The empty shoutcast text hides
                    // that section in onPrepareDialog.
                    if (metadata == null || metadata == StreamMetadata
                            .empty()) {
                        // Reached for null or for the very object that empty() returns, since ==
                        // compares references. A different object with no data takes the other
                        // branch.
                        audio.trackInfoTitle = item.title;

                        audio.trackInfoShoutcast = "";
                    } else {
                        // line.separator supplies the platform line break placed between the
                        // parts.
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: title "Radio" with description "Jazz" gives "Radio", two
                            // line separators, then "Jazz".
                            audio.trackInfoTitle = item.title + newline + newline
                                    + metadata.getSongTitle();
                        } else {
                            audio.trackInfoTitle = item.title;
                        }

                        int status = metadata.status;
                        // Any nonzero status reads as online.
                        String statusString = status != 0 ? audio.getString(
                                R.string.metadata_status_online) : audio.getString(
                                R.string.metadata_status_offline);

                        // The stream text has five lines: the online or offline word, the current
                        // and unique listeners, the peak listeners, the maximum listeners and the
                        // bitrate.
                        audio.trackInfoShoutcast = statusString
                                + newline
                                + audio.getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + newline
                                + audio.getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newline
                                + audio.getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline
                                + audio.getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    // Artist, album and year are blanked so values left from an earlier track are
                    // not shown.
                    audio.trackInfoArtist = "";
                    audio.trackInfoAlbum = "";
                    audio.trackInfoYear = "";
                    // The description always comes from the playlist item, never from the stream.
                    audio.trackInfoDescription = item.description;

                    // A newly opened dialog starts scrolled to the top.
                    audio.trackInfoScrollY = 0;
                    audio.showingTrackInfo = true;
                    // showDialog(2) creates the info dialog once and runs onPrepareDialog on every
                    // show, which copies these fields into it.
                    audio.showDialog(2);

                    audio.isNotLastBad7(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers before they fill the fields: the lookup has ended, so a
     * later cancel from the progress dialog has nothing to cancel.
     */
    static void stopTrackInfoLoading(final Audio291201 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Called by the track-info helpers once the fields are filled: a newly opened dialog starts
     * scrolled to the top.
     */
    static void updateTrackInfo(final Audio291201 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: the item is no longer being looked up, so a state save
     * does not record it.
     */
    static void refreshTrackInfoState(final Audio291201 audio) {
        audio.trackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the track info. Dialog 3 is the indeterminate progress dialog shown while
        // that info is fetched.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and handed to setView. The reference is kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // As a managed dialog it is created once and reused by later showDialog(2) calls
                // until it is removed, so content that changes per show belongs in
                // onPrepareDialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int which) {
                                        // Clearing showingTrackInfo keeps a closed dialog from
                                        // being saved as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Back or an outside tap also counts as closing the dialog.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and forgets the item, so no
                // result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // The dialog is removed rather than just dismissed, so it is rebuilt
                            // fresh for the next lookup.
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (heading, line and text) is shown only when its text is non-empty, and is
        // hidden as a whole otherwise.
        if (id == 2) {
            // Use fallback text if track has no title
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // The dialog is filled only while showingTrackInfo is set; both result paths set
                // it just before showDialog(2).
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                // A null or empty title falls back to track_has_no_title, and the title section is
                // never hidden.
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;

                // The artist, album, year and stream sections follow one pattern: heading, line
                // and text are shown together when the text is non-empty, and all set to GONE
                // otherwise. Any view missing from the layout is skipped.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Only stream lookups fill this text, and file lookups set it empty, so the
                // section disappears for files.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView;
                View descriptionLineView;
                View descriptionTextView;

                descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);

                descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);

                // descriptionTextView and textView name the same view, so the setText call through
                // textView below writes the description.
                descriptionTextView = textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                // The description section is the only one that posts the scrollTo, so without a
                // description the saved offset is not applied.
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        textView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to top or last position
                        ScrollView scroller = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        // Posted so the scroll runs after the text has been laid out. The offset
                        // is the one saved in state, or 0.
                        if (scroller != null) {
                            final ScrollView finalScroller = scroller;

                            finalScroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    finalScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each time the progress dialog is prepared, a lookup starts for trackInfoItem. A null
            // item posts the error task instead.
            AudioItem item = trackInfoItem;

            // Every prepare of dialog 3 starts a lookup. That is why the result paths remove that
            // dialog instead of dismissing it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live sources get stream metadata, unless the URL equals lastBadHtml. In
                    // that case empty metadata is shown at once.
                    if (isNotLastBad7(item.uri)) {
                        // Set again to the same item, because onSaveInstanceState and the cancel
                        // handler read this field.
                        trackInfoItem = item;

                        // The listener holds the activity and the item. It forwards results to
                        // handleStreamMetadata, and errors with codes -1 and -3 set lastBadHtml.
                        MetadataTask task = new MetadataTask(
                                new MetadataResultListener(this, item));

                        trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        // handleStreamMetadata posts its work to handler, so the dialog switch
                        // happens after this prepare returns.
                        handleStreamMetadata(this, item, StreamMetadata.empty());
                    }
                } else {
                    // Non-live items are read for their tags, either from the app's assets or from
                    // their uri.
                    trackInfoItem = item;

                    TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this,
                            item);

                    if (item.isAsset()) {
                        // The asset is opened as a file descriptor here, on the calling thread,
                        // and then handed to the task.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder is put in front of the asset path:
                            // folder "music" and url "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, as for a missing or compressed asset, and the catch
                            // below then ends the lookup.
                            AssetFileDescriptor assetFileDescriptor = getAssets()
                                    .openFd(assetName);

                            task.execute(assetFileDescriptor);
                        } catch (IOException ioex) {
                            ioex.printStackTrace();

                            // The fields are cleared before posting, so neither a cancel nor a
                            // state save sees a lookup that has already ended.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this,
                                        item));
                            }
                        }
                    } else {
                        // Any other non-live item is read by its uri.
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // A missing item closes the progress dialog and shows the
                    // unable_to_get_track_info toast.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * If onCreateOptionsMenu has not yet found the refresh item, the request is kept in
     * startProgressWhenReady and carried out when the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // Cleared because the request has now been carried out.
            startProgressWhenReady = false;
        } else {
            // Start once the refresh action is available
            startProgressWhenReady = true;
        }
    }

    /**
     * The template playlist carries the key, source, modes and class name. It is set on the
     * manager before the EXPAND request is sent.
     */
    private void expandPlaylist() {
        // The intent is built with the application context and targets the manager service.
        final Intent expandIntent = new Intent(
                "com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio291201_PlaylistManager.class);

        // The builder acts as a template that carries the identity and modes, while the manager
        // fills in the tracks from the array ids sent below.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                this);

        builder.id = "Audio291201/playlist_773949_703316_291201";
        builder.source = PlaylistSource.AUTOMATIC;

        // Remember repeat and shuffle modes
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();

        // Tag the appropriate class name
        builder.className = this.getClass().getName();

        Audio291201_PlaylistManager.setCurrentPlaylist(builder.build());

        // Start the expansion
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291201_track_files);
        // The manager reads the same four arrays that onCreate uses for the direct build.
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291201_track_titles);
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291201_track_descriptions);
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291201_track_types);
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291201_playlist.json");
        // The manager is asked to save the result once the expansion is done.
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // If the menu is not built yet, the request is held in startProgressWhenReady until
        // onCreateOptionsMenu runs.
        startRefreshAnimation();
    }

    private void stopRefreshAnimation() {
        // Stop the refresh action button if it is enabled
        if (refreshItem != null) {
            // Collapsing undoes the expandActionView done by startRefreshAnimation.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist; the intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.SAVE", null,
                Audio291201.this, Audio291201_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291201_playlist.json");
        // setCurrentPlaylist is a static hand-off. It runs after the intent is built but before
        // startService, so the manager sees this list when it handles SAVE.
        Audio291201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is on.
     * The service may hold a list that is neither equal to the current playlist nor the same as
     * the new one. In that case the method returns early and the service keeps its own list.
     * Otherwise the index and playback state are carried over, and the new list is installed with
     * start index 0.
     */
    private void bindPlaylist(Playlist playlistToBind) {
        // Nothing happens without a service or a list to bind.
        if (audioService != null && playlistToBind != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // isEqualTo checks against the screen's current playlist and isSamePlaylist
                // against the incoming list; these are two separate comparisons.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlistToBind)) {
                        // A service that is playing some other list is left alone, and its
                        // playlist is not replaced.
                        return;
                    }

                    // Keep the same position in the new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();

                    // -1 means the service list has no current index. A mismatched item means the
                    // index no longer refers to what is actually playing.
                    if (!playlistToBind.isValidIndex(newIndex)
                            || !AudioItem.areSame(playlistToBind.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // Get the index of the current item
                        AudioItem currentItem = audioService
                                .getCurrentItem();

                        // Example: the service is on index 3, index 3 of the new list holds a
                        // different item, and the playing item sits at index 5, so indexOf gives
                        // 5. If indexOf finds nothing, the search repeats by uri.
                        if (currentItem != null) {
                            newIndex = playlistToBind
                                    .indexOf(currentItem);

                            // When the item itself is not found in the new list, it is matched by
                            // URL instead.
                            if (newIndex == -1) {
                                newIndex = playlistToBind
                                        .indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item there is no position to carry over.
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own position unchanged.
                    if (playlistToBind.isValidIndex(newIndex)) {
                        // Only a valid index moves the cursor; otherwise the new list keeps its
                        // own position.
                        playlistToBind
                                .setCurrentIndex(newIndex);
                    }
                }

                // The service's state is copied so the rows of the new list show the right play
                // state.
                playlistToBind.playbackState = audioService
                        .getPlaybackState();
            }

            // The list is installed whether or not the service had a list before; only the early
            // return above keeps the service's own list.
            audioService.setPlaylist(playlistToBind);
            // Every playlist hand-off in this class sets start index 0 along with the list.
            audioService.startIndex = 0;
        }
    }

    /**
     * The label lookup is lazy and cached; if the layout has no such label, the text is dropped.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row (0 when there is none), plus the playlist's playback state
     * name and current track. commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list, and that is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state is stored by its enum name.
                        editor.putString("playerState",
                                playlist.playbackState.name());

                        // Can store -1 when the playlist has no current track, the value the share
                        // code checks for.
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
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String soundName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                soundName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                soundName = getString(R.string.alarm_sound);
                break;
            }

            default:
                // setSound is the only caller, and it passes one of the three RingtoneManager
                // types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundName;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        // Example: a tablet without a radio reports PHONE_TYPE_NONE and gets false, while a GSM or
        // CDMA phone gets true.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index from the adapter is ignored.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The playlist cursor is moved before the service gets the list, so both agree on the track.
     * The item is read from the adapter at the same index. With no adapter, no item or no service,
     * only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();

        // The adapter's item at this index serves only as a guard; the service receives the index,
        // not the item.
        AudioItem item = adapter != null ? adapter.getItem(index)
                : null;

        if (item != null) {
            if (audioService != null) {
                // The screen's list replaces the service's before the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // TRACK_INDEX carries the tapped row. Unlike the play button, this path does not
                // add the PLAYER_TYPE extra.
                playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
                startService(playIntent);

                // initSeekBar sets the title only when titleView is null, so clearing it here lets
                // the new title be shown.
                titleView = null;

                // When not bound, the same play intent is used to bind, and the seek bar is set up
                // from onServiceConnected instead.
                if (!serviceBound) {
                    // Set so that onStart does not issue another bind while this one is pending.
                    bindRequested = true;

                    bindService(playIntent, playbackConnection,
                            BIND_AUTO_CREATE);
                } else {
                    // When already bound, the seek bar is set up at once from the service's state
                    // for this list.
                    initSeekBar();
                }
            }
        }
    }

    /**
     * The group id carries the action and the item id carries the track index: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected reads them back the same
     * way.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        // Without a playlist, or for an invalid index, nothing is added and the menu stays empty.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item, and the header then
                    // shows that item's title.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info); // Get track info
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set as ringtone is offered only on devices with telephony.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // Set as ringtone
                }

                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // Set as notification
                }

                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // Set as alarm
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share); // Share
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. They are also used as
     * permission request codes, so onRequestPermissionsResult can tell which sound to set. The
     * pending fields keep the track across the permission prompt.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        // Stored first, so the rationale dialog and the permission result can still find the
        // request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // WRITE_EXTERNAL_STORAGE is requested under the same code 1, 2 or 3, which
        // onRequestPermissionsResult maps back to the sound type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                Audio291201.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the request is made only after the user accepts the
            // explanation. Declining or cancelling clears the pending fields.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(
                        R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            // requestPermissions uses pendingRequestCode as it stands when the
                            // button is pressed.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has
                                // been shown
                                ActivityCompat.requestPermissions(
                                        Audio291201.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showMessageDialog(
                        message,
                        listener,
                        cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio291201.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // When permission is already granted, the sound is set at once for the matching type;
            // any other code does nothing.
            switch (requestCode) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct set, so a later callback does not repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button pressed. Back or an
        // outside tap goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                Audio291201.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(
                android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Needs mounted external storage. Live streams are refused, and a ringtone also needs
     * telephony. Each refusal shows a toast naming the sound type.
     */
    private void setSound(int index, int type) {
        // Checked first, so an unmounted external storage refuses every type before the item is
        // even looked at.
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio291201.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundName(type)), Toast.LENGTH_LONG)
                    .show();
        } else {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem item = null;

                // An invalid index leaves item null, and the could-not-get-item toast is shown.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio291201.this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone is refused on a device without telephony, but notification
                        // and alarm sounds are still allowed there.
                        Toast.makeText(Audio291201.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and its RINGTONE_SET or ERROR broadcast reaches
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Audio291201.this,
                                SetRingtoneService.class);

                        intent.putExtra(
                                "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent
                                .putExtra(
                                        "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE",
                                        type);

                        startService(intent);
                    }
                } else {
                    Toast
                            .makeText(
                                    Audio291201.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio291201.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes to super. Every known group returns true, even
     * when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // onCreateTrackContextMenu stored the track index as the item id, so it is read back from
        // there.
        final int index = item.getItemId();

        if (index != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                case 1: // Set ringtone
                    if (ringtoneEnabled) {
                        // The write-settings right is checked first; the storage permission
                        // follows in setSoundWithPermission.
                        boolean allowWriteSettings = canWriteSettings();

                        // Example: on API 23 or later without the write-settings right, a ringtone
                        // request first opens the settings screen and carries on in
                        // onActivityResult.
                        if (allowWriteSettings) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Set notification
                    if (notificationEnabled) {
                        boolean allowWriteSettings = canWriteSettings();

                        if (allowWriteSettings) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Set alarm
                    if (alarmEnabled) {
                        boolean allowWriteSettings = canWriteSettings();

                        if (allowWriteSettings) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);

                            if (playlistItem != null) {
                                // The share text is built with getNowPlayingText for the
                                // long-pressed row, not for the playing track.
                                String nowPlayingText = getNowPlayingText(playlistItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            ResourceHelper.getAppName(Audio291201.this,
                                                    defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track info
                    // Unlike the sound and share groups, track info is not gated by a feature
                    // flag.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();

                            // Set before showDialog(3) so that onPrepareDialog knows which item to
                            // look up.
                            trackInfoItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Save and play
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            // Only cacheable, non-live items are downloaded; anything else is
                            // passed over with no message.
                            if (playlistItem.isCacheable()) {
                                if (!playlistItem.type.isLiveStream()) {
                                    // A bound cache service is called directly. Otherwise the
                                    // request goes by intent, with AUTOPLAY true for
                                    // save-and-play.
                                    if (cacheService != null) {
                                        // The last argument matches the AUTOPLAY extra of the
                                        // intent route: true for save-and-play, false for
                                        // cache-only.
                                        cacheService.download(playlistItem.uri,
                                                false, true);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra(
                                                "com.melnedex.pbdsmguiyw.extra.FROM_URI",
                                                playlistItem.uri);

                                        downloadIntent.putExtra(
                                                "com.melnedex.pbdsmguiyw.extra.AUTOPLAY",
                                                true);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12: // Save and cache only
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            if (playlistItem.isCacheable()) {
                                if (!playlistItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(playlistItem.uri,
                                                false, false);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra(
                                                "com.melnedex.pbdsmguiyw.extra.FROM_URI",
                                                playlistItem.uri);

                                        downloadIntent.putExtra(
                                                "com.melnedex.pbdsmguiyw.extra.AUTOPLAY",
                                                false);

                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if (playlist != null) {
                        // Cancelling needs a bound cache service, because this path has no intent
                        // fallback.
                        if (cacheService != null) {
                            AudioItem playlistItem = playlist.getItem(index);

                            if (playlistItem != null) {
                                cacheService
                                        .cancelDownload(playlistItem.uri);
                            }
                        }
                    }
                    break;

                case 14: // Play
                    // Play and resume both go through playTrack at the row's index.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Resume
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the index
                        // is playable.
                        boolean newTrack = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        // newTrack is true only when the service is on this playlist and the row
                        // is its current track.
                        if (newTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean newTrack = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (newTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService
                                    .getStopAction(), null, this,
                                    audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;

                        boolean newTrack = playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        // For the playing list and a playable track, the player seeks to 0 as well
                        // as clearing the stored progress. Otherwise only the stored progress is
                        // cleared, which needs the cache service.
                        if (newTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist
                                        .getUri(index), 0);
                            }

                            needRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist
                                        .getUri(index), 0);

                                needRefresh = true;
                            }
                        }

                        // Rows are redrawn only when something was actually changed.
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete file
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carrying the uri goes to the cache service.
                            if (cacheService != null) {
                                cacheService
                                        .deleteCachedFile(playlistItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI",
                                        playlistItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's answer without setting handled.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Settings.System.canWrite exists from API 23 on. Earlier versions always return true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Opens the system write-settings screen for this package. The result comes back through
     * onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored before the dialog, so onActivityResult can resume the same request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package data opens this app's own entry on the write-settings
                        // screen.
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));

                        startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showMessageDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The right is checked again on return. When granted, the pending request goes on to the
        // storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean allowWriteSettings = canWriteSettings();

            if (allowWriteSettings) {
                // Both pending values must still be set, because cancelling the dialog clears
                // them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The codes match those passed by setSoundWithPermission, and an empty result array means
        // the request was cancelled. The pending fields are cleared afterwards for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the track stored before the prompt; the fields
                    // are cleared below once it has been used.
                    setSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                // Unknown codes go to super, and the pending fields are still cleared.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, adds the URL for
     * streams, and uses the URL alone when there is no title. Example: title "Song", artist
     * "Band", album "Live" gives "Song (Band, Live)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;

            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                boolean hasArtist = item.artist != null
                        && item.artist.length() > 0;
                boolean hasAlbum = item.album != null
                        && item.album.length() > 0;
                boolean hasYear = item.year != null
                        && item.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += item.artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + item.album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        // Example: with no artist, album "Live" and year "1999" give "Song (Live,
                        // 1999)", and a year alone gives "Song (1999)".
                        nowPlayingText += item.album;

                        if (hasYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += item.year;
                    }

                    nowPlayingText += ")";
                }

                // A remote item gets a space and its uri after the text, so "Song (Band)" is
                // followed by the stream address.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                nowPlayingText = "";

                // Without a title the uri alone is used; with neither, the text stays empty.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // An empty result is still wrapped in listening_to.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The text is also kept in statusText, which is saved in instance state and compared with
     * no_track by the receivers.
     */
    private void setTitle(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SEQUENTIAL and any unknown mode show the shuffle icon in inactiveColor. SHUFFLE
                // keeps the current image and only switches the tint to activeColor.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                // OFF and unknown modes show the plain repeat icon in inactiveColor. ALL_TRACKS
                // shows the plain icon ending tinted activeColor, and ONE_TRACK shows the
                // repeat-one icon in activeColor.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
                            Audio291201.this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's list is shuffled. The service's list is shuffled only when its order differs
     * from the activity's, so one shared list is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String status) {
        Playlist servicePlaylist;

        if (playlist != null) {
            // Only SHUFFLE reorders. Switching to SEQUENTIAL records the mode, and this method
            // does not reorder the list.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Example: when the service holds the same object as the screen, it was just
                // shuffled above and has the same order, so it is not shuffled again. A separate
                // copy still in the old order is shuffled on its own.
                if (playlist == null ? true : !servicePlaylist
                        .hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Remember setting
        final SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", 0);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name. getSavedShuffleMode reads it back with valueOf, so
                // renaming a constant makes a stored value fail.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // The file name and key are shared with getSavedShuffleMode, which
                // onPrepareOptionsMenu and the indicators read.
                editor.commit();
            }
        }

        // Display toast message as requested
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String status) {
        // The service and the playlist are written separately, so a service holding another list
        // still gets the new repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Remember setting
        final SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", 0);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by name and read back with valueOf in getSavedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display toast message as requested
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace the message instead of queuing toasts.
     */
    private void showToast(String status) {
        // Display toast message as requested
        if (status != null && status.length() > 0) {
            if (toast == null) {
                // Created empty with the short duration; setText then changes the message on this
                // one instance.
                toast = Toast.makeText(Audio291201.this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored, and valueOf throws for a stored name that is
     * not a constant. The playlist and the service are asked only when preferences are
     * unavailable.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", 0);

        if (prefs != null) {
            // getString returns the SEQUENTIAL name when no key is stored, so valueOf always
            // receives a name in that case.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only when the preferences could not be opened.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same rules as the shuffle mode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        final SharedPreferences prefs = getSharedPreferences(
                "com.melnedex.pbdsmguiyw.AudioActivity", 0);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced below, so it compares the service's
                // list with the old playlist. A null service list counts as a match, and a null
                // service makes it false.
                boolean isServicePlaylistSameAsCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap. Where preferences are unavailable, the
                // fallback then comes from the old playlist, not the loaded one.
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager hands over the loaded list through its static current playlist; a
                // null there leaves the screen unchanged.
                final Playlist loadedPlaylist = Audio291201_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the previously-set repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Also update the audio service
                    bindPlaylist(playlist);

                    // The adapter is created on the first load or switched to the new list, then
                    // scrolled to the saved row.
                    updateTrackList();
                    updateModeIndicators();

                    // Save the current (full-size) playlist
                    savePlaylist();

                    // The service takes the loaded list only when it had no list or was on the old
                    // one. A service playing another list was already left alone by bindPlaylist.
                    if (isServicePlaylistSameAsCurrent) {
                        // Reached when the service had no list or was on the same playlist as the
                        // old one. The service then gets the loaded list whatever bindPlaylist
                        // decided.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and play/pause state are read again, because
                    // isPlayingCurrentPlaylist may answer differently for the new list.
                    initSeekBar();

                    // A paused track keeps its time display blinking after the list is reloaded.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Takes the same steps as PLAYLIST_LOADED, without the save, the seek bar refresh
                // or the blink check.
                boolean isServicePlaylistSameAsCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist loadedPlaylist = Audio291201_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the previously-set repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Also update the audio service
                    bindPlaylist(playlist);

                    updateTrackList();
                    updateModeIndicators();

                    if (isServicePlaylistSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation is stopped whether or not a playlist came back, so the spinner
                // never outlives the expansion.
                stopRefreshAnimation();
            } else if (!"com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR. PLAYLIST_SAVED falls through with no action.
                String statusString = intent.getStringExtra(
                        "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Computed once per broadcast, before any of the actions below run.
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (isPlayingCurrentPlaylist) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent
                            .getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");

                    intent
                            .getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

                    // A state extra that is missing or is not a PlaybackState name is ignored.
                    PlaybackState playbackState = PlaybackState.fromName(playbackStateName);
                    if (playbackState == null) {
                        return;
                    }

                    switch (playbackState) {
                        case Preparing:
                            // The title is taken from the service as soon as preparing starts.
                            if (audioService != null) {
                                setTitle(audioService.getNowPlayingText());
                            }

                            // Preparing already counts as playing for the buttons, and the bar and
                            // label are reset to zero.
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A title showing the no_track text is kept; any other title is
                            // cleared on stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitle("");
                            }

                            break;

                        // initSeekBar reads the duration and position and starts the progress loop
                        // again now that the track is playing.
                        case Playing:
                            initSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            // Paused shows play and makes the time label blink until the next
                            // state change.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows, so their play-state marks follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        // The position is 0 when the extra is missing.
                        int position = intent
                                .getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);

                        // Moves the bar and label at once, between ticks of the progress loop.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track string. While stopped, any other text is
                    // blanked unless the title already shows no_track.
                    if (nowPlayingText == null
                            || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTitle(nowPlayingText);
                } else if (!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR. A missing message leaves the title unchanged.
                    String errorMessage = intent
                            .getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags in line with what the audio
     * service is doing, for every track in the playlist. owner must be set before execute, because
     * every step goes through it. The result is Boolean.TRUE when any flag changed, so the list is
     * redrawn only once, in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio291201 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataSetChanged;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                // Both preferences are read once per pass, so a change takes effect on the next
                // pass.
                boolean deleteCachedFilesAfterPlaying = CachePreferences
                        .isCacheEnabled();

                boolean downloadPlaylistItems = CachePreferences
                        .isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // Computed once for the whole pass.
                    boolean isCurrentPlaylist = owner.playlist
                            .isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service is playing another list, the isSameAs checks below compare
                    // against AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService
                            .getCurrentItem()
                            : AudioItem.empty();

                    // The count is taken once, and the loop reads items by index.
                    int itemCount = owner.playlist.size();
                    dataSetChanged = false;

                    // isCancelled is checked on every item, so the cancel(true) in onStop ends the
                    // pass early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Items the cache service does not know are skipped for the flag and
                            // state resets, but they can still get a play state below.
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                // A downloaded flag is kept only when delete-after-playing is on
                                // and the file still exists on disk. In every other case it is
                                // cleared and the list is marked as changed.
                                if (cacheItem.downloaded
                                        && !(deleteCachedFilesAfterPlaying && owner.cachedFileExists(url))) {
                                    owner.cacheService.setItemDownloaded(url, false);
                                    dataSetChanged = true;
                                }

                                CacheState state = cacheItem.state;

                                // Queued items start downloading only when playlist downloading is
                                // enabled and the item is a downloadable, non-live source. These
                                // downloads do not autoplay.
                                if (downloadPlaylistItems && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) && (!isCurrentPlaylist ||
                                        !isCurrentItem)) {
                                    // Any row still marked playing or streaming that is not the
                                    // service's current item is reset, so at most one row shows as
                                    // active.
                                    owner.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    // Example: row 0 is still marked PLAYING from an earlier track
                                    // while row 2 is current. Row 0 becomes STOPPED here, row 2
                                    // gets its live state below, and dataSetChanged becomes true.
                                    dataSetChanged = true;
                                }
                            }

                            // Show play status
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current item's live state is written after the reset above,
                                // so it replaces any STOPPED written in this pass.
                                if (owner.audioService.isPlaying()) {
                                    // isStreaming chooses STREAMING over PLAYING for the current
                                    // row.
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheState.STREAMING);
                                        dataSetChanged = true;
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheState.PLAYING);
                                        dataSetChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the downloaded flags are checked; play states
                    // are left as they are.
                    int itemCount = owner.playlist.size();
                    dataSetChanged = false;

                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;

                            if (owner.cacheService.hasItem(url)
                                    && owner.cacheService.getItem(url).downloaded
                                    && !(deleteCachedFilesAfterPlaying && owner.cachedFileExists(url))) {
                                owner.cacheService.setItemDownloaded(url, false);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }

                dataSetChanged = false;
            }

            // The boxed result is read back in onPostExecute.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;

            // A cancelled pass, or one that changed nothing, leaves the adapter untouched.
            if (!isCancelled() && dataSetChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView
                        .getAdapter();

                if (adapter != null) {
                    // One redraw for the whole pass, run on the main thread.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes metadata to the owner activity and records only some errors.
     */
    static final class MetadataResultListener implements MetadataTask.ResultListener
    {
        /**
         * Both references are final and set once by the constructor.
         */
        final Audio291201 owner;
        final AudioItem item;

        MetadataResultListener( final Audio291201 owner, final AudioItem item )
        {
            this.owner=owner;
            this.item=item;
        }       // MetadataResultListener( Audio291201 owner, AudioItem item )

        @Override
        public final void onMetadata( final StreamMetadata streamMetadata )
        {
            // Delegates to the static handler, which posts the UI work to the activity's handler.
            Audio291201.handleStreamMetadata(owner,item,streamMetadata);
        }       // public final void onMetadata( StreamMetadata streamMetadata )

        @Override
        public final void onError( final String errorDescription, final int httpCode )
        {
            // Only codes -1 and -3 keep their description in lastBadHtml; all other codes are
            // ignored.
            switch (httpCode)
            {
            case -1:
            case -3:
                    owner.lastBadHtml=errorDescription;
                break;
            }       // switch (httpCode)
        }       // public final void onError( String errorDescription, int httpCode )

    }       // final class MetadataResultListener implements MetadataTask.ResultListener

    /**
     * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener
    {
        final Audio291201 owner;
        final AudioItem item;

        TrackInfoLoadedListener( final Audio291201 owner, final AudioItem item )
        {
            this.owner=owner;
            this.item=item;
        }       // TrackInfoLoadedListener( Audio291201 owner, AudioItem item )

        @Override
        public final void onTrackInfo( final TrackInfo ti )
        {
            // The progress dialog is removed first, so it is rebuilt for the next lookup.
            owner.removeDialog(3);

            Audio291201.stopTrackInfoLoading(owner);

            // The title always comes from the playlist item; only artist, album and year come from
            // the lookup.
            owner.trackInfoTitle=item.title;

            // A null result blanks artist, album and year. Title and description always come
            // from the item.
            if ( ti!=null )
            {
                owner.trackInfoArtist=ti.artist;
                owner.trackInfoAlbum=ti.album;
                owner.trackInfoYear=ti.year;
            }       // if ( ti!=null )
            else
            {
                owner.trackInfoArtist="";
                owner.trackInfoAlbum="";
                owner.trackInfoYear="";
            }       // else

            // An empty stream text hides that section for file lookups.
            owner.trackInfoShoutcast="";
            owner.trackInfoDescription=item.description;

            Audio291201.updateTrackInfo(owner);

            // This flag is set before refreshTrackInfoState runs.
            owner.showingTrackInfo=true;
            Audio291201.refreshTrackInfoState(owner);
            // showDialog(2) creates or reuses the info dialog, and onPrepareDialog fills it from
            // the fields set above.
            owner.showDialog(2);
        }       // public final void onTrackInfo( TrackInfo ti )

    }       // final class TrackInfoLoadedListener implements TrackInfoListener

    /**
     * Closes dialog 3 and shows a long toast when track info cannot be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio291201 owner;

        TrackInfoErrorRunnable( final Audio291201 owner ) { this.owner=owner; }

        @Override
        public final void run()
        {
            // Removing rather than dismissing means the next showDialog(3) rebuilds the dialog and
            // starts a fresh lookup.
            owner.removeDialog(3);
            // A long toast reports the failure, and the info dialog is not shown.
            Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
        }       // public final void run()

    }       // final class TrackInfoErrorRunnable implements Runnable
}
