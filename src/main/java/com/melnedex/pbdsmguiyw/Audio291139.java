/*
 * Shows one audio playlist as a track list with transport buttons, a seek bar, shuffle and repeat
 * indicators, and per-track menus for details, sharing, sound settings and cache actions. Playback
 * lives in AudioService, which is bound in onStart and unbound in onStop. Commands go to it as
 * started-service intents, and its state comes back as broadcasts to AudioServiceReceiver. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio291139_PlaylistManager, which hands it back through a static slot before it is reconciled
 * with the service's list. Shuffle and repeat modes live in shared preferences, while
 * pendingRequestCode and pendingSource carry a sound request across permission steps.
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

public class Audio291139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not looked up yet. onCreate fills it from ResourceHelper.
     */
    int toolbarThemeId = -1;
    /**
     * Source code of a pending sound request: 1 for ringtone, 2 for notification, 3 for alarm,
     * matching the context-menu groups. It is -1 when nothing is pending, is set before a dialog
     * or system screen opens, and is cleared on every outcome.
     */
    private int pendingRequestCode = -1;
    /**
     * List position the pending sound request applies to, or -1 when none. It is read back in
     * onRequestPermissionsResult and onActivityResult, where the original menu item is no longer
     * available.
     */
    private int pendingSource = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheAdapter;
    /**
     * Cancelled and cleared in onStop, so a refresh started in one visible period does not post
     * its result into the next.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Accent for the play, pause, prev and next icons, the title and both time labels, and for
     * indicators whose mode is active. applyColorTheme recomputes it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour of the shuffle and repeat indicators while their mode is off. applyColorTheme derives
     * it from the accent and the toolbar theme.
     */
    private int tintColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * True from onServiceConnected until either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called and cleared with the unbind in onStop, so onStart and
     * playTrackAt do not issue a second bind while one is still connecting.
     */
    private boolean serviceBindStarted = false;
    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled below keeps or removes the share item
     * in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioCacheService audioCacheService;

    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on every blinker tick, so the current-time label alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so showTrackInfo and the track-info error
     * paths can post dialog work back to it from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track-info dialog content and visibility. These are saved in onSaveInstanceState and
     * restored in onCreate, so dialog 2 can be rebuilt with the same text and scroll position
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while progress dialog 3 is pending or
     * showing, and is stored in the saved state so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Live-stream uri that isNewHtml compares against: a stream whose uri equals it gets an empty
     * details view instead of a metadata fetch. It is persisted under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource tracks must go through the playlist
     * manager. The list is then loaded from, expanded into and saved to Audio291139_playlist.json
     * instead of being built directly.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingConfig;
    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressStarted;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and null again when needRefresh is false and the
     * refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it is set true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * The activity's list of tracks. On connect it may be replaced by the service's own instance,
     * so that both sides share one current index and order.
     */
    private Playlist playlist;

    /**
     * Runs on the main thread once a bind from onStart or playTrackAt completes. It decides
     * whether the activity adopts the service's playlist or hands its own over, then refreshes the
     * seek bar and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over, so isPlaylistPlaying inside it still compares
            // the service's list with the activity's current list.
            updateSeekBar();

            // A service that is already paused when the connection is made gets the blinking time
            // label straight away, as a Paused broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that isSamePlaylist matches is adopted, so the activity
                // shows the service's current track and order. For example, if the service is on
                // track 4 of this playlist, the activity's playlist now reports track 4 as
                // current. A missing or empty service list gets the activity's list instead, and a
                // non-empty list for another playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The start index is reset and auto-play is turned off, so handing over a
                        // playlist never starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Auto-play is turned off here too, so connecting only installs the list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn last from the stored preferences, whichever list was kept.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestPlay("Audio291139_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheAdapter = null;
        }
    };

    /**
     * Each tick flips the current-time label, and Blinker decides the timing. It is started on
     * Paused, stopped with the label forced visible on Stopped, Preparing and Playing, and stopped
     * in onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping after the visibility is applied means the first tick hides the label,
                // since blinkVisible starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays, moving the seek bar and the current-time
     * label. It reposts itself only while isPlaying holds, so the loop ends by itself on pause or
     * stop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // The service reports -1 when it has no position; the label then shows 0:00
                    // rather than a formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event" by lower-casing "Audio" and appending the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the label up on first use and caches it; a layout without time_current makes this a
     * no-op.
     */
    private void setCurrentTime(String time) {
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

    /**
     * Answers whether the service holds this activity's playlist, not whether it is playing: a
     * paused or stopped service with the same list still counts. Receivers, seek handling and
     * prev/next use it to ignore a service that is busy with another list.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // True when the cached copy of the given track exists on disk.
    private boolean isCachedItemPresent(String uri) {
        // False with no cache service, with a null or empty uri, or with no file at the path the
        // cache service maps the uri to.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }

    private void setTrackTitle(String title) {
        // Stored first, so the text survives even when the view cannot be found.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playing and the service holds this playlist;
        // otherwise play shows. For example, while the service plays a different playlist, this
        // screen keeps showing play even when isPlaying is true.
        boolean playing = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist object goes to the manager through its static slot rather than the intent,
     * which carries only the file name. The slot is filled before the service is started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.action.SAVE", null, this, Audio291139_PlaylistManager.class);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291139_playlist.json");
        Audio291139_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and a NOT_LOADED reply leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.action.LOAD", null, this, Audio291139_PlaylistManager.class);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291139_playlist.json");
        // Callers pass 86,400,000 ms (24 × 60 × 60 × 1000, one day) or 0.
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M), so older versions are treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a reported phone type of
        // NONE counts as lacking it.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(int sourceCode, int position) {
        // Saved before the dialog opens, so onActivityResult can resume the same request when the
        // system settings screen returns.
        pendingRequestCode = sourceCode;
        pendingSource = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSource = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package; its return
                        // arrives in onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSource = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSource = -1;
            }
        });
    }

    /**
     * Only the three RingtoneManager types have a label; any other type throws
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

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index and a non-live
     * item, and shows a long toast for the first check that fails. A ringtone also needs phone
     * service, while notification and alarm sounds do not. The work is handed to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Three paths. With the permission already held, the sound is set at once; if a rationale is
     * due, a confirm dialog asks first; otherwise the system prompt appears directly. The last two
     * finish in onRequestPermissionsResult, with the source code used as the request code.
     */
    private void requestStoragePermission(int sourceCode, int position) {
        pendingRequestCode = sourceCode;
        pendingSource = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not need to show a rationale (explanation of why this permission is required) if the user has chosen
            // to never get this prompt again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission. Cancel, any other button or a dismissal drops the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSource = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed: request the permission. The result will be received in onRequestPermissionResult() override.
                                ActivityCompat.requestPermissions(Audio291139.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSource = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSource = -1;
                    }
                });
            } else {
                // pendingRequestCode and pendingSource stay set here, because
                // onRequestPermissionsResult reads pendingSource.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sourceCode);
            }
        } else {
            // We already have permission so just execute the necessary steps.
            switch (sourceCode) {
                // Codes 1 to 3 map to the ringtone, notification and alarm types; any other code
                // does nothing, but the pending state is still cleared below.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSource = -1;
        }
    }

    /**
     * Marks the track current in the playlist. Then, if the adapter has an item there and the
     * service is known, it hands the list to the service and starts it with the track index. With
     * no service yet, nothing is started and only the playlist index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // With no adapter, or a null item from it, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and the service class are taken from the live service instance.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar refresh the title from
            // getNowPlayingText, because that method sets the title only while trackTitleView is
            // null.
            trackTitleView = null;

            // When not bound, the activity binds with the same intent and marks the bind as
            // started, so onStart does not bind again. When already bound, the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up fresh on each call, because onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Duration, position and title are read only once the service reports prepared;
                // before that the bar is just reset to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();

                    // A -1 from getPosition or getDuration means unknown, and the matching label
                    // then falls back to 0:00.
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

                    // Starts the once-a-second progress loop when playback is already running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags move playback, and only while the service holds this playlist;
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }
                });

                // Play and pause visibility is refreshed only on this enabled branch; a disabled
                // bar leaves the buttons as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Applies the mode to the service and the activity playlist, redraws the indicator and
     * persists the mode, then toasts the message if there is one. Menu selections pass null, so
     * only the indicator button produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        // Uses the same preferences file and key that getRepeatMode reads; commit writes
        // synchronously before the method returns.
        SharedPreferences sharedPrefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the tint. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins over the playlist and the service. A missing key reads as OFF, and a
     * stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException. The
     * playlist, service and OFF fallbacks apply only if no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            String modeString = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * In SHUFFLE mode the activity playlist is reordered and the list redrawn. The service's list
     * gets the flag too, but it is reordered only when hasSameOrder reports that its order differs
     * from the activity's list. SEQUENTIAL only sets the flag and does not restore any earlier
     * order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Once onServiceConnected has adopted the service's list, this can be the same object as
        // playlist.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matchesAudioService = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);

                if (!matchesAudioService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null) {
                // Persisted under PLAYLIST_MODE, the key getShuffleMode reads.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the button to the accent and keeps whatever drawable it already has;
     * the other modes reset the shuffle icon in the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL,
     * with valueOf throwing on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            String modeString = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Both indicators are driven from the stored modes, not from the service, so they match what
     * the options menu shows.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * -1 means take the accent from the toolbar theme, as its primary text colour. The tint is the
     * theme's secondary text colour (the accent when the theme sets none) and is used for the mode
     * indicators. With -1 and no theme, the accent keeps its previous value.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Transport icons, the title and the time labels take the accent, while shuffle and repeat
        // take the tint. Later mode changes recolour those two through updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView iconView = (ImageView) findViewById(R.id.play);

        if (iconView != null) {
            iconView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);

        if (iconView != null) {
            iconView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);

        if (iconView != null) {
            iconView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);

        if (iconView != null) {
            iconView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iconView != null) {
            iconView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            iconView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * False for null; otherwise true unless the uri matches lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The fetch references are cleared at once, and the dialog work is posted to handler so it
     * runs on the thread that created the activity. onPrepareDialog calls it with
     * StreamMetadata.empty() when a stream uri is rejected.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Real stream metadata puts the current song under the item title and fills
                    // the five-line stream section. Null or empty metadata leaves the title alone
                    // and empties that section, so it is hidden.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // For example, the title "Morning" with the song "Tune" gives "Morning", a
                        // blank line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online for any non-zero status. Current and unique
                        // listeners, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Details other than the description are blanked, so onPrepareDialog hides the
                    // artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // removeDialog(3) above closed the progress dialog; showDialog(2) makes
                    // onPrepareDialog fill the details dialog from the fields just set.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is created and reused, so each new message replaces the text of the previous one.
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

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener handles a dismissal without a button.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the first
     * fully visible row saved by savePlaylistState.
     */
    private void refreshAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291139));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own preference file, separate from the file that
            // holds the modes.
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean savePlaysAudioServicePlaylist = playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && !savePlaysAudioServicePlaylist)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track. When the service
     * list differs from the activity list but is the same playlist, the playing track's index is
     * carried over. A different playlist makes the method return without touching the service, and
     * with no service list newPlaylist is installed as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.checkState();

                // Here playlist is the field, which both callers set to newPlaylist just before
                // the call.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 4, "b.mp3", and the new list holds that
                    // file at index 2. Index 4 fails the check, indexOf gives 2, and the new
                    // list's current index becomes 2. If neither lookup finds the track, the index
                    // stays -1 and the new list's current track is left alone.
                    int playIndex = svcPlaylist.getCurrentIndex();

                    // If the service's own index is not valid in the new list, or points there at
                    // an item other than the one playing, the index can't be used. The playing item
                    // is then looked up in the new list, first by item and then by uri.
                    if (!newPlaylist.isValidIndex(playIndex) || !AudioItem.areSame(newPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();

                        if (currentTrackItem != null) {
                            // Get the track index in the new playlist, if possible.
                            playIndex = newPlaylist.indexOf(currentTrackItem);

                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // The playback state is copied whenever the service has a list, including when no
                // index could be matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset, but unlike the other hand-overs, auto-play is not changed here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in the activity's own preferences. refreshAdapter reads
     * the row back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in progressStarted for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Always clears progressStarted, so a later menu creation does not replay the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStarted = false;
    }

    /**
     * Starts the manager's EXPAND action with the four track resource arrays, after placing in the
     * manager's static slot a playlist built without them, carrying the id, modes and class name.
     * The manager is asked to save after expanding. PLAYLIST_EXPANDED or ERROR comes back to
     * PlaylistManagerReceiver, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        // This intent uses the application context, whereas savePlaylist and loadPlaylist use the
        // activity.
        Intent playlistIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291139_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio291139/playlist_773949_703316_291139";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio291139_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291139_track_files);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291139_track_titles);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291139_track_descriptions);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291139_track_types);
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291139_playlist.json");
        playlistIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291139_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 leaves the controls background as it is. The title colour goes to
     * applyColorTheme, where -1 means the accent is derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(titleColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses. If settings are now writable
        // and a request is pending, the storage step runs with the saved code and position;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSource != -1) {
                    requestStoragePermission(pendingRequestCode, pendingSource);
                }
            } else {
                pendingRequestCode = -1;
                pendingSource = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists react here, and ads are refreshed in that case. An EXPANDED status
     * re-runs the expansion, a SAVED status reloads the file if it is no older than one day
     * (86,400,000 ms), and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291139_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here mirror those that onCreate reads. The dialog scroll offset is read from the
     * live view only while track info is showing; otherwise no offset is stored and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds to AudioService unless a bind is done or in progress, and
     * registers each of the three receivers once. onStop undoes the bind and the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent serviceIntent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, the bar starts disabled until onServiceConnected
        // refreshes it.
        updateSeekBar();
    }

    /**
     * Inflates the control strip, wires its buttons to onClick, sets up the track list and
     * restores saved state. It then gets the playlist in one of three ways: building it from
     * resources, asking the manager to load it, or waiting for a load or expansion the manager
     * already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291139_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up by id and skipped if the layout lacks it; play and pause are
        // also cached for updatePlayPauseButtons.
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

        // Unlike the controls, the recycler is not null-checked, so the layout must contain it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (toolbarThemeId == -1) {
            toolbarThemeId = ResourceHelper.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is due after recreation when a fetch was pending or the details dialog
            // was open.
            showTrackInfo = (pendingTrackItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is idle, the list is obtained now. An expandable list is loaded from
        // the file, accepting one day of age normally but 0 when track info is due; otherwise the
        // list is built from the four resource arrays with the stored modes and shown at once.
        if (!Audio291139_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291139_track_types, R.array.Audio291139_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291139/playlist_773949_703316_291139";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio291139_track_files, R.array.Audio291139_track_titles, R.array.Audio291139_track_descriptions, R.array.Audio291139_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, its result will arrive as a broadcast. Only a fresh start
            // recomputes the expandable flag, while a restored start keeps the saved flags, and a
            // running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291139_track_types, R.array.Audio291139_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio291139_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours start from the toolbar theme; onToolbarSwatchReady may recolour the controls
        // later.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 a cancellable progress spinner; other ids go to
     * the superclass. Content is filled in onPrepareDialog rather than here, because managed
     * dialogs are reused across showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2: {
                // Kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its
                // fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog; with no fetch
                // running, nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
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

    /**
     * The row position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, and cancels the cache
     * refresh. It then unbinds, unregisters all three receivers, drops the cached views and
     * collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio291139_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindStarted = false;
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

        // Dropped so that the next visible period looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For dialog 2, the title and five optional sections are filled, and each section's heading,
     * line and text are hidden when its field is null or empty. For dialog 3, the detail fetch for
     * pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A missing title falls back to the track_has_no_title string; the title row
                    // itself is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the text has been laid
                        // out; trackInfoScrollY is 0 for freshly shown info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and a toast says so.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams go to MetadataTask unless isNewHtml rejects the uri, in which case
                // the dialog shows at once with empty metadata. Other items use AssetInfoTask for
                // bundled assets and UrlInfoTask otherwise.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.ResultListener streamListener = new ShowTrackInfoResultListener(this, item);
                        MetadataTask streamTask = new MetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener fileListener = new ShowTrackInfoHandler(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        metadataTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // AssetManager.openFd throws an IOException for an asset stored
                            // compressed. The catch below then shows the item's title and
                            // description alone.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new ShowEmptyTrackInfo(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(fileListener);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int checkedId;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

                item = subMenu.findItem(checkedId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced onto the toolbar when enabled and removed otherwise. The refresh item is
     * kept only when needRefresh is true, and a progress request recorded before the menu existed
     * is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items not handled here fall to the superclass. The shuffle entries leave handled false, so
     * the superclass also sees them, and the repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            }
            case R.id.share: {
                Intent intent = null;
                String nowPlaying = "";

                // With a prepared service, the share text is its now-playing text wrapped in
                // listening_to, plus the uri for a remote item. A missing text or the no_track
                // string yields only the uri, or nothing, and an empty result falls back to the
                // app name from ResourceHelper.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    String stationText = ResourceHelper.getAppName(this, toolbarThemeId);
                    nowPlaying = getString(R.string.listening_to, stationText);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                handled = true;
                startActivity(intent);
                break;
            }
            // Saves the row position first, then re-expands the playlist from resources.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1 to 3 are the sound source codes: a grant sets the sound for pendingSource,
     * and a denial or empty result does nothing. Other codes go to the superclass, and the pending
     * request is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSource, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSource, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSource, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSource = -1;
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, appends the uri for
     * remote items, and wraps the result in listening_to. For example, title "Song", artist "A",
     * year "1999" and no album give "Song (A, 1999)". A track without a title uses its uri
     * instead, and a null item gives an empty title inside the wrapper.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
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

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            } else {
                title = "";
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Overridden with an empty body, so the superclass version is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is the list position, which
     * onContextItemSelected reads back. The details entry appears only when the item exists, and
     * the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // What to do when the context menu item is selected is handled by onContextItemSelected() below.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the list position. An item id of -1, or
     * an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        boolean handled;

        if (listIndex != -1) {
            handled = true;

            switch (item.getGroupId()) {
                // Groups 1 to 3 first request write-settings access if it is missing, then storage
                // permission, and finally call setAsRingtone with the matching type.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }

                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }

                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }

                    break;
                }
                // Shares the chosen track's description, falling back to the app name when it is
                // empty; a null item or a missing playlist shows an error toast instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(listIndex);

                            if (trackItem != null) {
                                String fullText = buildNowPlayingText(trackItem);

                                if (fullText.length() == 0) {
                                    String stationText = ResourceHelper.getAppName(this, toolbarThemeId);
                                    fullText = getString(R.string.listening_to, stationText);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, fullText);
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
                }
                // Stores the item and opens dialog 3, whose onPrepareDialog starts the detail
                // fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live track, with and without
                // auto-play. A bound cache service is called directly; otherwise a DOWNLOAD intent
                // starts the service.
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }
                // Cancelling needs a bound cache service; without one, nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both play the track at the position.
                case 14: {
                    playTrackAt(listIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(listIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // position is its current track; startIndex and auto-play are reset first.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean update = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (update) {
                            update = playlist.isCurrentIndex(listIndex);

                            if (update) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }

                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean update = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (update) {
                            update = playlist.isCurrentIndex(listIndex);

                            if (update) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }

                    break;
                }
                // Rewind: for the current track of this playlist, playback seeks to 0 and its
                // cache progress is reset. Any other track only has its cache progress reset,
                // which needs the cache service. The list redraws when anything changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean update;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            }

                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            update = true;
                        } else {
                            update = false;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Deletes the cached copy, either directly through a bound cache service or with a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);

                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Cancels any detail fetch, drops the service reference and stops blinking.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
    }

    /**
     * Dispatches the control strip. Play, pause and stop go to the service. Prev and next go to
     * the service only when it holds this playlist; otherwise they just move the local playlist
     * index and redraw the list. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggling goes through setShuffleMode with a message, so this path shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the playlist and the service on a background thread,
     * reading the outer activity's fields directly. Its activity field must be set before execute.
     * onPostExecute redraws the list when any record changed and the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio291139 activity;

        @Override
        protected final Object doInBackground(Object objects[]) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadQueuedItems = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean svcMatchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item is compared instead;
                    // isCurrent only matters together with svcMatchesPlaylist below.
                    AudioItem currentItem = (svcMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem ci = activity.audioCacheService.getItem(key);

                                // A record marked downloaded is reset when caching is off or its
                                // file is gone. For example, a file removed from storage leaves
                                // downloaded true until this pass sets it false.
                                if (ci.downloaded && !(cacheEnabled && activity.isCachedItemPresent(key))) {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    updated = true;
                                }

                                CacheItem.CacheState playState = ci.state;

                                // Queued items download without auto-play when auto-download is
                                // on.
                                if (downloadQueuedItems && playState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (playState == CacheItem.CacheState.PLAYING || playState == CacheItem.CacheState.STREAMING) {
                                    // Records left at PLAYING or STREAMING for anything other than
                                    // the service's current track of this playlist become STOPPED.
                                    if (!svcMatchesPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record then mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. A stopped service
                            // leaves the record unchanged.
                            if (svcMatchesPlaylist && isCurrent) {
                                boolean isPlaying = activity.audioService.isPlaying();

                                if (isPlaying) {
                                    boolean streaming = activity.audioService.isStreaming();

                                    if (streaming) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key) && activity.audioCacheService.getItem(key).downloaded
                                    && !(cacheEnabled && activity.isCachedItemPresent(key))) {
                                activity.audioCacheService.setItemDownloaded(key, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // The Boolean result says whether any record changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultBoolean = (Boolean) result;

            if (!isCancelled() && resultBoolean && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. A STATE_CHANGED
     * broadcast whose STATE extra is not a PlaybackState name is ignored too.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
                    if (state == null) {
                        return;
                    }

                    switch (state) {
                        // Stopped resets the bar and the label, shows play, stops blinking, and
                        // clears the title unless it already shows no_track.
                        case Stopped:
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

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the position to 0:00.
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
                        // Playing refreshes the whole seek bar, which restarts the progress loop,
                        // and stops blinking.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        default:
                            break;
                    }

                    // Any handled state change redraws the list.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Uses only an already cached seek bar; a broadcast without the position extra
                    // reads as 0.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // Empty text becomes no_track. A non-empty text while the service is stopped
                    // blanks the title, unless the title currently shows no_track.
                    String nowPlayingText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(intentAction)) {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, a not-loaded reply triggers expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. The service then gets the new list only if it held no list or the old
                // playlist.
                boolean servicePlaylistMatchesWasSaved = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio291139_PlaylistManager.getLoadedPlaylist();

                // The stored modes override whatever the loaded file carried, before the list is
                // synced to the service and shown.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is written straight back to the file.
                    savePlaylist();

                    if (servicePlaylistMatchesWasSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED reply falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a load, except that nothing is saved here and the
                // refresh progress ends even when no list arrived.
                boolean servicePlaylistMatchesWasSaved = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio291139_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (servicePlaylistMatchesWasSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melnedex.pbdsmguiyw.Audio291139.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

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
}
