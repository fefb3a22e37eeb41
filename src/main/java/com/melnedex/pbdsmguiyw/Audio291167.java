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
import android.graphics.Color;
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

public class Audio291167 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Resource id of the app name, used to build the fallback share text; -1 means not looked up
     * yet, and onCreate fills it through ResourceHelper.getAppNameResId.
     */
    int fallbackNameRes = -1;

    /**
     * True while the track info dialog (id 2) should be shown; it is saved with the instance state
     * so the dialog is filled again after recreation, and the dialog's OK button and cancel both
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Permission request code of the ringtone flow in progress: 1 ringtone, 2 notification sound,
     * 3 alarm sound. It survives the rationale dialog, the system settings screen and the
     * permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position chosen in the context menu (onContextItemSelected passes the
     * item index as the second argument of the permission methods); it is later given to
     * setRingtoneFromItem as the position. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    protected RecyclerView recyclerView;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved with the instance state and
     * applied by a posted scrollTo so the restored dialog opens where it was left.
     */
    int trackInfoScrollY;

    /**
     * One Toast reused by showToast; each message sets the text of this same toast and shows it
     * again.
     */
    private Toast toast = null;

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar; only
     * set when the swatch is not white.
     */
    private int toolbarColor;
    /**
     * Tint for the buttons and time texts; the literal is white with partial alpha until
     * applyToolbarColors picks a colour from the swatch or theme.
     */
    private int defaultTint = 0xDFFFFFFF;
    /**
     * Tint that shows the shuffle and repeat indicators in their "off" look;
     * updateShuffleIndicator and updateRepeatIndicator switch between this and defaultTint to show
     * the mode.
     */
    private int accentTint = 0xDFFFFFFF;

    /**
     * Texts shown in the track info dialog sections; a null or empty value hides that section's
     * heading, divider and text. They are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop;
     * playTrackAt binds only when this is false.
     */
    private boolean serviceBound = false;
    /**
     * Tracks the connection state of the cache service, set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Set when a bind to the audio service has been asked for, so onStart does not bind twice
     * before the connection arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    /**
     * True when the playlist must be built by the playlist manager service (Playlist.isExpandable
     * over the track types and files arrays). It decides whether onStop saves the playlist file
     * and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private static boolean sFirstStart = true;
    /**
     * Last text passed to setTrackTitle; the Stopped state and the now-playing handler compare it
     * with the "no track" string to decide whether to blank the title. Saved with the instance
     * state.
     */
    private String statusText;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean retainingConfig;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner then and clears the flag through showRefreshIcon.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshAdapter starts playback at track 0 and then
     * clears the flag; onCreate sets it false.
     */
    private boolean refreshPending;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist shown in the list. After the service connects it may be the very object the
     * service plays, so changes to its index or order are seen by both.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most methods check it for
     * null because the bind is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * These flags gate the context menu entries and their handlers: an entry is added and acted on
     * only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink timer applies next to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; used
     * to move dialog work out of task callbacks.
     */
    final Handler handler = new Handler();

    private int displayRotation = -1;

    // UI elements
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily and reset to null in onStop, so the next use
     * finds the views again. trackTitleView being null also tells updateSeekBar to refresh the
     * title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh action item; null before the menu is created or when the refresh action was
     * removed, in which case showRefreshIcon only records the request.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;

    /**
     * Each tick flips the current time text between visible and invisible, so while the timer runs
     * the elapsed time blinks. It is started when playback pauses and stopped when a track
     * prepares, plays or stops, and in onDestroy.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so the first tick after blinkVisible is false hides the
                // text and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and refreshes the seek bar and time text, re-posting
     * itself every 1000 ms while the service reports playing; once playback pauses or stops, the
     * chain ends after one more update. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // ProgressBar clamps a progress of -1 to its minimum, so the bar shows the
                        // start while the readout says 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background task that reconciles the cache states of the playlist items; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives the audio service instance when the bind completes and merges the activity's
     * playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; from here on the activity calls the
            // service directly as well as sending it intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times and buttons up to date with whatever the service was
            // already doing.
            updateSeekBar();
            // If the service was left paused, the time text starts blinking at once instead of
            // waiting for the next Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Share the playlist between this screen and the service
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the local
                // object, so the list, the highlighted track and the service all work on one
                // instance; a different playlist in the service is left alone and this screen
                // keeps its own.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // The service has a playlist with tracks.
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        // startIndex is reset and autoplay turned off so that adopting the
                        // playlist does not by itself begin playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Tell the adapter to use the service's playlist object
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    // The service has no tracks; give it the local playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the service starts the first track now.
                if (refreshPending == true) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored settings once the service is known.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still points to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once the cache service is bound it is asked to play the screen's cache data file by
            // name.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio291167_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheInfo with the connection means no cache session is kept for a service
            // that went away.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Builds the analytics event key; "Audio" lower-cased gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the user-facing name used in error toasts; any other type
     * throws IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        final String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.melnedex.pbdsmguiyw.R.string.ringtone);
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
     * Returns true when there is no TelephonyManager or when it reports a phone type other than
     * PHONE_TYPE_NONE; it returns false only for a manager that reports PHONE_TYPE_NONE. The
     * ringtone menu entry is added only when this is true.
     */
    private boolean isNoTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null)  ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime write-settings grant, so this is true; from
     * API 23 it reflects Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (Settings.System.canWrite(this) == false)) {
            return false;
        }

        return true;
    }

    /**
     * Validates the request and hands the chosen track to SetRingtoneService, which does the file
     * and settings work. Checks run in order: external storage mounted, playlist present, index
     * valid, not a live stream, and for ringtones isNoTelephony true; each failure ends in a long
     * toast instead.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist == null) {
                Toast.makeText(this, com.melnedex.pbdsmguiyw.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // An index outside the playlist yields null and falls through to the "could not get
            // selected item" toast.
            AudioItem item = (playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null);
            if (item != null) {
                // Live streams have no fixed file to copy, so they are refused with a message
                // naming the chosen sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(com.melnedex.pbdsmguiyw.R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Example: isNoTelephony false with TYPE_RINGTONE shows the wifi message; the
                    // same device asking for TYPE_NOTIFICATION or TYPE_ALARM goes on to the
                    // service.
                    if ((isNoTelephony() == false) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.melnedex.pbdsmguiyw.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the sound type travel as extras, so
                        // the service needs no access to this activity's playlist.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, com.melnedex.pbdsmguiyw.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.melnedex.pbdsmguiyw.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs or schedules a ringtone request once storage write permission is held. With permission
     * it dispatches at once and clears the pending fields; without it, the request waits in the
     * pending fields for the rationale dialog or for onRequestPermissionsResult, which dispatches
     * and clears them.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Make sure the user has given us access to the external storage (to create the ringtone file).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first
            // and the permission prompt follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed and wait for the user to respond.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed. Request the permission; the result comes back
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio291167.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel our operation.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(com.melnedex.pbdsmguiyw.R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User dismissed the dialog. Cancel our operation.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the permission directly. The result comes back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
            }
        } else {
            // We already are allowed to write to the device. Go on from here.
            switch (pendingRequestCode) {
                // Request code selects the sound type and the pending field carries the track
                // position. Example: long-pressing track 4 and choosing the notification sound
                // calls this with (2, 4), which ends in setRingtoneFromItem(4, TYPE_NOTIFICATION).
                case 1:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after dispatch so a later settings-screen return or permission result does
            // not repeat the request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

     /**
      * Used when the app may not yet write system settings: records the request and asks the user
      * to open the system screen that grants that right. The pending fields outlive the trip to
      * that screen, and onActivityResult resumes from them.
      */
     private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(com.melnedex.pbdsmguiyw.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed. Open the system screen for changing system settings;
                                // the result comes back in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.melnedex.pbdsmguiyw"));
                                // Request code 50 is the one onActivityResult looks for; changing
                                // one requires changing the other.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel our operation.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User dismissed the dialog. Cancel our operation.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Builds a two-button alert; the same click listener serves OK and Cancel and tells them apart
     * by the button constant, while back or touching outside reaches cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and is playing
     * this screen's playlist, so playback of another playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.melnedex.pbdsmguiyw.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.melnedex.pbdsmguiyw.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Remembers the list scroll position and playback state in this activity's private
     * preferences. The first fully visible row is stored as listIndex, and refreshAdapter scrolls
     * back to it when the list is rebuilt.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // A value of NO_POSITION means no views are currently visible
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save the playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a local playlist exists and the service's playlist is the
     * same playlist by isSamePlaylist; most UI updates from the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.melnedex.pbdsmguiyw.R.string.Audio291167_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.melnedex.pbdsmguiyw.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tints the music controls from a colour taken from the toolbar image. Color.WHITE
     * (0xFFFFFFFF, which as an int is -1) means no usable colour, so onCreate's call with -1 takes
     * the theme path and uses the toolbar theme's text colour.
     */
    private void applyToolbarColors(int medianColor) {
        if (medianColor == Color.WHITE) {
            // No colour was given, so determine a tint from the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.melnedex.pbdsmguiyw.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultTint = medianColor;
        }
        // The accent starts equal to the default tint and is replaced by the theme's secondary
        // text colour when a toolbar theme is found.
        accentTint = defaultTint;

        // Derive the accent color used to highlight the shuffle and repeat indicators.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.melnedex.pbdsmguiyw.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
        }

        // Update the music controls.
        ImageView imageView = (ImageView) findViewById(com.melnedex.pbdsmguiyw.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnedex.pbdsmguiyw.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.melnedex.pbdsmguiyw.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView) findViewById(com.melnedex.pbdsmguiyw.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        imageView = (ImageView) findViewById(com.melnedex.pbdsmguiyw.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnedex.pbdsmguiyw.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnedex.pbdsmguiyw.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnedex.pbdsmguiyw.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.melnedex.pbdsmguiyw.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * The median colour colours the controls bar only when it is not white, and the major median
     * colour drives the tints of the buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int medianColor, int majorMedianColor) {
        if (medianColor != Color.WHITE) {
            toolbarColor = medianColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(majorMedianColor);
    }


    /**
     * Receives playback broadcasts from the audio service and updates the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Everything is ignored unless the service is playing this screen's playlist, so
         * broadcasts about another playlist leave these controls untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // STATE must hold a PlaybackState constant name. A null or unknown name is
                    // ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // A new track is being prepared: the title comes from the service, the bar
                        // and time restart at 0:00 and blinking stops with the time left visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // starts the progress poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the position and starts blinking the time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The seek bar may have been released in onStop, so it is looked up again
                        // before being reset to the start.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Example: a title of "Song A" is blanked when playback stops, while
                            // the "no track" text is left showing.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Update the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0 and moves the bar to the start.
                        int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The "now playing" text has changed. Get the new text and display it.
                    String displayText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the "no track" string; a real text that
                    // arrives while the service is stopped and the title shows something else is
                    // blanked instead.
                    if ((displayText == null) || (displayText.length() == 0)) {
                        displayText = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                    setTrackTitle(displayText);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // Errors reuse the title area; a missing message leaves the title unchanged.
                    String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * Handles the playlist manager's replies to the load, expand and save requests this screen
     * sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded
                boolean syncService =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // The manager keeps the loaded playlist in a static slot; a null there means the
                // broadcast brought nothing to show.
                Playlist playlistFromManager = Audio291167_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;

                    // The stored shuffle and repeat settings win over whatever the saved file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // The loaded playlist is written back at once so the file reflects the current
                    // modes.
                    savePlaylistFile();

                    // When the service had no playlist or the same one, it gets the new object and
                    // its start index is reset.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // We're playing this playlist
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and save the playlist
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded
                boolean syncService =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist playlistFromManager = Audio291167_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not the manager produced a playlist.
                hideRefreshIcon();
            } else if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved. Nothing else to do.
            } else if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; Enum.valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
                // spinner.
                String statusString = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    // when the service holds the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to hand over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                // The index remapping below runs only when the service already holds a playlist;
                // with none, the new playlist is simply given to it.
                Playlist.checkState();

                // When the service's playlist equals the current local one there is nothing to
                // remap; a different playlist that is not the same playlist either keeps the
                // service untouched and returns.
                if (!serviceCurrentPlaylist.isEqualTo(playlist)) {
                    if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the currently playing track in the new playlist.
                    int serviceCurrentTrack = serviceCurrentPlaylist.getCurrentIndex();
                    // If the index no longer refers to the service's current item, look the item up.
                    if (!newPlaylist.isValidIndex(serviceCurrentTrack) ||
                            !AudioItem.areSame(newPlaylist.getItem(serviceCurrentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem sharedAudioItem = audioService.getCurrentItem();
                        if (sharedAudioItem != null) {
                            serviceCurrentTrack = newPlaylist.indexOf(sharedAudioItem);
                            if (serviceCurrentTrack == -1) {
                                serviceCurrentTrack = newPlaylist.indexOfUri(sharedAudioItem.uri);
                            }
                        } else {
                            serviceCurrentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceCurrentTrack)) {
                        newPlaylist.setCurrentIndex(serviceCurrentTrack);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset together with the playlist, as everywhere the service gets a
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Finds the current time view on first use; with no view in the layout the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so state checks and instance state
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of the row at the given position. It first selects the index in the local
     * playlist, then, if the adapter has an item there and the service is known, gives the service
     * the playlist and sends a play intent with the index; otherwise only the selection changes.
     */
    private void playTrackAt(int position) {
        // Select the new position
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) &&
                (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio291167.this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service.
            trackTitleView = null;
            // If no bind exists yet, the play intent is also used to bind; the connection callback
            // then refreshes the controls.
            if (!serviceBound) {
                serviceStartRequested = true;
                // bind to service
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reconciles the cache service's per-item states with the files on disk and the service's
     * playback off the main thread, returning whether any row changed so onPostExecute can redraw
     * the list once.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateAdapter = false;
            if ((playlist != null) &&
                (cacheService != null)) {
                // The names are as given: the downloaded flag survives only while
                // CachePreferences.isCacheEnabled() is true and the cached file still exists on disk.
                boolean deleteAfterUse = CachePreferences.isCacheEnabled();
                boolean autoDownloadSong = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // playing tells whether the service is on this playlist; only then can an item
                    // be the one being played.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not being played, compare against a dummy item.
                    AudioItem currentSong = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentSong = item.isSameAs(currentSong);

                            // Items the cache service does not track are only considered for the
                            // playback marks further down.
                            if (cacheService.hasItem(uri)) {
                                // The item is in the cache list.
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A downloaded item stays marked only while the policy keeps it
                                // and its file still exists.
                                if (cacheItem.downloaded &&
                                        !(deleteAfterUse &&
                                        ((cacheService != null) &&
                                        (uri != null) &&
                                        (uri.length() > 0) &&
                                        (new File(cacheService.getItemPath(uri)).exists())))) {
                                    cacheService.setItemDownloaded(uri, false);
                                    updateAdapter = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto download picks up items still queued, but only cacheable
                                // ones that are not live streams.
                                if (autoDownloadSong && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Request the item.
                                            cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // This item is no longer the current song.
                                    if (!(playing && isCurrentSong)) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // The item being played gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; a stopped service leaves its mark
                            // unchanged.
                            if (playing && isCurrentSong) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, using
                    // the same file-existence rule.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri) &&
                                    cacheService.getItem(uri).downloaded &&
                                    !(deleteAfterUse &&
                                            ((cacheService != null) &&
                                                    (uri != null) &&
                                                    (uri.length() > 0) &&
                                                    (new File(cacheService.getItemPath(uri)).exists())))) {
                                cacheService.setItemDownloaded(uri, false);
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            // Boxed for the untyped AsyncTask, whose result onPostExecute casts back.
            return new Boolean(updateAdapter);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean)result;
            // A task cancelled in onStop does not redraw the list.
            if (!isCancelled()) {
                if (updateAdapter &&
                    (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Draws the shuffle button for a mode: SEQUENTIAL or any other value uses the shuffle icon in
     * the accent tint, and SHUFFLE keeps the current icon and switches to the default tint, so the
     * default tint marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(com.melnedex.pbdsmguiyw.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException for an unknown stored name; the fallback to the playlist, then the
     * service, then SEQUENTIAL applies only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode and optionally shows a toast. Turning shuffle off only changes
     * the mode field; neither playlist is re-sorted here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update the playlists
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turn shuffle on in the playlist
                playlist.shuffle();
                // Shuffling reorders the rows, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
        // When the service holds the same object as playlist, that object was already shuffled
        // above, and the hasSameOrder test decides whether it is shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the playing copy unless it is already a shuffled copy
                // of the playlist we are editing.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(mode);

        // All done. Save the current state
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Draws the repeat button: OFF uses the repeat icon in the accent tint, ONE_TRACK the
     * repeat-one icon in the default tint, and ALL_TRACKS the repeat icon whose final filter is
     * the default tint in SRC_IN mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(com.melnedex.pbdsmguiyw.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, com.melnedex.pbdsmguiyw.R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; as with shuffle, Enum.valueOf throws on an unknown
     * name and the fallback chain runs only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator, stores
     * the mode and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist itself
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // All done. Save the current state
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * True for a non-null URI that differs from lastBadHtml, the last stream whose info fetch
     * failed; the info dialog uses it to avoid fetching stream metadata again for that stream.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The track whose info is being fetched while the progress dialog (id 3) is up; it is saved as
     * "GettingTrackInfo" so a recreated activity restarts the fetch when that dialog is prepared
     * again.
     */
    AudioItem pendingTrackItem;

    /**
     * URI of the last stream whose metadata fetch failed; declared volatile, so a write made on
     * one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Turns fetched info into the track info dialog. The pending fields are cleared first, then a
     * posted runnable removes the progress dialog, fills the trackInfo fields and shows dialog 2,
     * whose onPrepareDialog copies the fields into the view.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        // Clear the "getting item" variables
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove any "fetching track info" dialog
                    removeDialog(3);

                    // Metadata is compared by reference with StreamMetadata.empty(), and that
                    // value is treated as having nothing to show.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // Use the metadata too

                        String fullDescription;
                        String lineBreak = System.getProperty("line.separator");

                        String currentTitle = metadata.getSongTitle();

                        // Append the stream title when there is one
                        if (currentTitle.length() > 0) {
                            fullDescription = track.title + lineBreak + lineBreak + currentTitle;
                        } else {
                            fullDescription = track.title;
                        }
                        // Show the metadata information in its own section
                        StringBuilder shoutcastDescription = new StringBuilder();
                        // The summary lists online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcastDescription.
                                append((metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))).
                                append(lineBreak).
                                append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)).
                                append(lineBreak).
                                append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)).
                                append(lineBreak).
                                append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)).
                                append(lineBreak).
                                append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));
                        trackInfoTitle = fullDescription;
                        trackInfoShoutcast = shoutcastDescription.toString();
                    } else {
                        // No shoutcast metadata. Just show the track info.
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty on this path, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A newly opened dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    Audio291167.this.showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Posted when an info fetch fails: records the item's URI as the last bad one so the next
     * request for that stream skips the fetch, shows a toast and removes the progress dialog.
     */
    static class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio291167 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            final Audio291167 activityToUse = activity;
            if (activityToUse != null) {
                activityToUse.lastBadHtml = audioItem.uri;
                activityToUse.showToast(activity.getString(com.melnedex.pbdsmguiyw.R.string.unable_to_get_track_info));
                activityToUse.removeDialog(3);
            }
        }

        Audio291167 activity;
        AudioItem audioItem;
    }

    /**
     * Binds the current playlist to the list: a first call creates the adapter with this activity
     * as context, click listener and menu listener, later calls swap in the playlist. It then
     * scrolls to the saved listIndex and starts a refresh that was waiting.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio291167));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int position = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if ((refreshPending == true) &&
                (playlist != null) &&
                (audioService != null)) {

                // Example: with the service stopped, or paused on another playlist, track 0
                // starts; paused on this playlist, nothing is restarted and the pause is kept.
                boolean playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) &&
                                !playlistsAreTheSame)) {
                    // Start the service playing the first item
                    playTrackAt(0);
                }

                // Done waiting
                refreshPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A playlist shell carrying the id, source, modes and class name is placed in the
     * manager's static slot before the intent is sent; the result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio291167_PlaylistManager.class);

        // Set the parameters for creating the playlist
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Audio291167.this);

        expander.id = "Audio291167/playlist_773949_703316_291167";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.className = getClass().getName();

        // Set before startService so the manager finds the shell when it handles the intent.
        Audio291167_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291167_track_files);
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291167_track_titles);
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291167_track_descriptions);
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291167_track_types);
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291167_playlist.json");
        expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshIcon, or onStop.
        showRefreshIcon();
    }

    /**
     * The manager saves whatever playlist sits in its static slot, so the current playlist is put
     * there before the save intent is sent.
     */
    private void savePlaylistFile() {
        // Save the playlist so that changes are preserved.
        Intent saveIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.SAVE", null, this,
                Audio291167_PlaylistManager.class);
        saveIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291167_playlist.json");
        Audio291167_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions (such as RecyclerView.NO_POSITION) are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            com.melnedex.pbdsmguiyw.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.melnedex.pbdsmguiyw.R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled &&
                        isNoTelephony()) {
                    menu.add(1, position, 0, com.melnedex.pbdsmguiyw.R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, com.melnedex.pbdsmguiyw.R.string.audio_context_menu_share);
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = true;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // With the write-settings right already held, the storage permission step
                        // is next; otherwise the user is first sent to the system settings screen.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // buildTrackLabel wraps the title, details and, for remote items,
                                // the URI in the "listening to" text.
                                String shareString = buildTrackLabel(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(com.melnedex.pbdsmguiyw.R.string.listening_to,
                                            ResourceHelper.getAppName(Audio291167.this, fallbackNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(Audio291167.this, com.melnedex.pbdsmguiyw.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio291167.this, com.melnedex.pbdsmguiyw.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Choosing track info stores the item and shows the progress dialog;
                            // onPrepareDialog for id 3 then starts the fetch that fits the item.
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Go through the cache service if we are bound to it,
                                    // otherwise start it with an intent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Go through the cache service if we are bound to it,
                                    // otherwise start it with an intent.
                                    if (cacheService != null) {
                                        // Same as download and play, with autoplay false.
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                        startService(downloadIntent);

                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14: // play
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // stream
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause acts only on the row the service is playing from this playlist; other
                    // rows are left alone.
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (playlist.isCurrentIndex(index)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio291167.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (playlist.isCurrentIndex(index)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio291167.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // reset position
                    if (audioService != null) {
                        if (playlist != null) {
                            // For the current track of the playing playlist the service seeks to 0
                            // and the cache progress is cleared; for any other row only the cache
                            // progress is cleared, and only when the cache service is bound.
                            boolean handled =
                                    ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            (playlist.isCurrentIndex(index))));
                            if (handled) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(index),
                                            0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                handled = true;
                            }
                            if (handled) {
                                // Update the adapter
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service, or else a DELETE
                            // intent starts it with the item URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.melnedex.pbdsmguiyw.R.string.Audio291167_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameRes == -1) {
            fallbackNameRes = ResourceHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was pending or the info dialog was open.
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;

        // If the manager is not already loading, an expandable playlist is requested from it and
        // the answer comes as a broadcast once onStart has registered the receiver; a fixed
        // playlist is built right away from the four resource arrays.
        if (!Audio291167_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291167_track_types,
                    R.array.Audio291167_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being restored
                loadPlaylistService((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291167/playlist_773949_703316_291167";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio291167_track_files,
                        R.array.Audio291167_track_titles,
                        R.array.Audio291167_track_descriptions,
                        R.array.Audio291167_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy its pending answer is awaited; the flags are recomputed
            // only on a fresh start because saved state already carries them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio291167_track_types, R.array.Audio291167_track_files);
            }
            if (Audio291167_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals Color.WHITE, so the tints come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(com.melnedex.pbdsmguiyw.R.layout.audio_main);
    }

    // Displays information about the Audio291167 track
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                trackInfoView =
                        LayoutInflater.from(Audio291167.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio291167.this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears the pending item only when a task exists. That makes
                        // Audio291167MetadataListener discard any later result.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);


        if (id == 2) {
            // Each section below (artist, album, year, stream info, description) shows its
            // heading, divider and text only when its string is non-empty; otherwise all three are
            // set to GONE.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View heading;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the "no title" text rather than a blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no content height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                // Live streams get their info from a stream metadata query; a stream that failed
                // before is shown straight away with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    // Fetch the stream metadata unless this stream failed before
                    if (isNewHtml(audioItem.uri)) {
                        // Save this item
                        pendingTrackItem = audioItem;
                        Audio291167MetadataListener streamInfoListener =
                                new Audio291167MetadataListener(this, audioItem);
                        MetadataTask streamInfoTask =
                                new MetadataTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        // This stream failed before; show the track info without metadata.
                        StreamMetadata emptyTrackMetadata = StreamMetadata.empty();
                        showTrackInfo(audioItem, emptyTrackMetadata);
                    }
                } else {
                    pendingTrackItem = audioItem;


                    Audio291167TrackInfoListener trackInfoListener =
                            new Audio291167TrackInfoListener(this, audioItem);
                    // Non-asset items are probed by URL; assets are opened from the APK through an
                    // AssetFileDescriptor.
                    if (!audioItem.isAsset()) {
                        UrlInfoTask metadataTask = new UrlInfoTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);

                    } else {
                        AssetInfoTask metadataTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        try {
                            // Open the asset as an AssetFileDescriptor
                            String item = audioItem.uri;
                            String directory = (playlist != null) ? playlist.folder : null;


                            String fullItem;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; with a
                            // null or empty folder the URI is opened as is.
                            if ((directory == null) || ("".equals(directory))) {
                                fullItem = item;
                            } else {
                                fullItem = directory + "/" + item;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullItem);
                            metadataTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // Unable to open the asset. Clear the involved information
                            e.printStackTrace();
                            // On failure the pending state is cleared before the posted runnable
                            // replaces the progress dialog with the item's own title and description.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio291167ShowInfoRunnable(this, audioItem));
                            }
                        }
                    }
                }
            } else {
                // With no pending item, for example after the state was lost, the progress dialog
                // is removed and a toast says that no track info could be had.
                if (handler != null) {
                    handler.post(new Audio291167ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                // User is returning from the system screen for changing system settings.
                // If we now have permission, retry the pending ringtone request.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingRingtoneType != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service (if it isn't already) and bind to it.
        if (!serviceBound &&
                (serviceStartRequested == false)) {
            serviceStartRequested = true;

            // Starts the service and binds to it
            Intent serviceIntent =
                    new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, Audio291167.this,
                            AudioService.class);
            serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");

            // Add other actions we are interested in
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");

            // Only intents with the default category match, in addition to the listed actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // With the service not yet connected this only disables the bar; the connection callback
        // refreshes it again.
        updateSeekBar();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291167_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist, accepting a saved copy up to a day old
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age in
     * milliseconds; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long playlistMaxAgeInMs) {
        // Start the service to restore the playlist data
        Intent loadIntent =
                new Intent("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.LOAD", null,
                        Audio291167.this, Audio291167_PlaylistManager.class);
        loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
                "Audio291167_playlist.json");
        loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
                playlistMaxAgeInMs);
        startService(loadIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position
        savePlaylistPosition();

        // Save the fact that we're not retaining instance state
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig =  true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track information dialog state so it can be restored
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is up, because that is the only time the
        // view holds a meaningful value.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist, if the playlist is expandable.
        if (playlistExpandable) {
            if (!Audio291167_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we are bound to a service, unbind now
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;

        seekBar = null;

        // Stop the refresh progress indicator
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.melnedex.pbdsmguiyw.R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Remember the list position
                savePlaylistPosition();

                // Rebuild the playlist
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Tell the user there is no current track to go to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareString = "";

                // Try to get information directly from the service.
                // If that fails, fall back to using our playlist object.
                if ((audioService != null) &&
                        (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareString.length() > 0) {
                                shareString = shareString + " ";
                            }
                            shareString = shareString + audioItem.uri;
                        }
                    }
                } else {
                    // Use the playlist to figure out the current item rather than asking the
                    // service directly.
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareString = buildTrackLabel(currentItem);
                    }
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            ResourceHelper.getAppName(Audio291167.this, fallbackNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio291167.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getShuffleModeSetting()) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // With no playlist the play intent asks for index 0.
                        int currentTrack = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The stored setting decides the toggle, so the button and the menu always
                    // agree.
                    if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycle the repeat mode: off, single track, all
                    Playlist.RepeatMode mode = getRepeatModeSetting();
                    switch (mode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1:
                // Storage permission requested for a ringtone
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Storage permission requested for a notification sound
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Storage permission requested for an alarm sound
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Expands the refresh action view to show progress; before the menu exists it only sets
     * startProgressWhenReady so onCreateOptionsMenu can show it later.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and clears any deferred request.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar view and syncs it with the service: enabled only while the service
     * plays this screen's playlist, with its maximum set to the track duration, the position and
     * both times filled in, and the one-second poll started while playing. Otherwise the bar is
     * disabled and keeps its last value.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no position or duration is known, so the bar and
                    // times fall back to zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Poll for the current position while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh; user drags seek the service only when it
                // plays this playlist, while the time text follows the drag regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Did the person change the seekbar?
                        if (fromUser) {
                            if (audioService != null) {
                                // Update the playing audio position
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update the time readout on the UI
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause buttons based on the playing state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }


    }

    /**
     * Builds the "listening to" text for an item. Example: title "Song", artist "Artist X" and
     * album "Live" give "Song (Artist X, Live)"; a remote item then gets a space and its URI.
     * Without a title the URI alone is used, and with neither the empty string, always wrapped in
     * the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle;

        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";

                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;

                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;

                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            } else {
                // Fall back to the item's URI
                trackTitle = item.uri;

                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        } else {
            // We have no item information to use
            trackTitle = "";
        }
        trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    /**
     * Cache session for this screen; dropped when the cache service disconnects.
     */
    private CacheSession cacheInfo;
}
