/*
 * Runs an audio playlist screen. It shows the track list in a RecyclerView, binds to AudioService
 * to control playback, and mirrors the service's state in play/pause buttons, a seek bar, time
 * labels and a title line. The playlist is either built straight from resource arrays or, when
 * expandable, obtained from Audio291124_PlaylistManager through LOAD, EXPAND and SAVE intents
 * whose replies come back as broadcasts to PlaylistManagerReceiver. Most playback commands go to
 * the service as started-service intents, and its broadcasts reach AudioServiceReceiver but are
 * acted on only while the service holds this activity's tracks. Shuffle and repeat modes are
 * stored in a named preferences file and pushed into both the local and the service playlist.
 * Per-track context menu actions set sounds after a write-settings and storage permission chain,
 * share text, fetch track info behind a progress dialog and drive AudioCacheService.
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

public class Audio291124 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    //==============================================================================================

    private static final String PREF_SHARED_PREFS_NAME = "com.melnedex.pbdsmguiyw.AudioActivity";
    /**
     * Key for the first fully visible row. This key and the player state and current track keys
     * are written to getPreferences, the activity's own preferences file, not to the named file
     * that holds the repeat and shuffle keys.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Repeat and shuffle modes are stored as enum constant names and read back with valueOf, which
     * throws on an unknown name, so renaming a RepeatMode or ShuffleMode constant makes previously
     * stored values unreadable.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when that screen returns with this code.
     */
    private static final int WRITE_SETTINGS_PERM_RESULT = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * PROGRESS_DIALOG starts the metadata fetch, and postTrackInfo later removes it and shows
     * TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Context menu items carry the track position as their item id, so this is the one id that
     * onContextItemSelected skips without dispatching on the group.
     */
    private static final int NO_TRACK_MENU_ID = -1;

    /**
     * Each of these values serves as a context menu group id, a pending sound type and a runtime
     * permission request code, so they must stay distinct from one another and from the other
     * group ids switched on in onContextItemSelected.
     */
    private static final int PERM_FOR_RINGTONE = 1;
    private static final int PERM_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERM_FOR_ALARM_SOUND = 3;
    /**
     * Sentinels for pendingSoundType and pendingTrackIndex meaning no sound request is in
     * progress; each exit of the permission flow resets both to these values.
     */
    private static final int SOUND_TYPE_NOT_SPECIFIED = -1;
    private static final int TRACK_INDEX_NOT_SET = -1;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //==============================================================================================

    int defaultThemeColor = -1;
    /**
     * Taken from the status bar swatch in onToolbarSwatchReady and used as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and a Stopped state
     * compares it with the no_track string to decide whether the title should be blanked.
     */
    private String statusText;

    // Menu item options:
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled above, each flag controls both whether its entry is added
     * in onCreateTrackContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false the share action is removed from the options menu; when true it is pinned to the
     * toolbar with a share icon.
     */
    private boolean shareMenuShown = true;

    /**
     * Remember the sound type and track chosen from the context menu while permission dialogs or
     * the settings screen are open, because the answer only arrives in a later callback.
     */
    private int pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
    private int pendingTrackIndex = TRACK_INDEX_NOT_SET;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so rapid shuffle or repeat toggles replace the text of a single toast
     * instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColor. The active color tints playback buttons,
     * texts and enabled mode indicators; the inactive color tints mode indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Service binding:
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is how
     * onStart avoids registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Cache download service binding:
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Both receivers follow the same rule as audioServiceReceiver: null means not registered, and
     * onStart and onStop keep them paired.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the playlist must be built by the playlist manager service instead of directly
     * from resources. It selects the loading path in onCreate and enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The list shown by the adapter. When the service already holds the same tracks this field is
     * replaced by the service's own instance, after which both refer to one object and share its
     * current index and modes.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service connection goes away.
     */
    private CacheSession pendingLoad;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; saved with the instance state and reapplied by a posted
     * scroll once the description text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built in postTrackInfo from stream metadata, and empty when
     * that metadata is missing.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog's fetch runs and
     * is saved with the instance state, so a recreated activity knows a fetch was in flight.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared when results are posted.
     */
    TrackInfoTask metadataTask;

    /**
     * Uri whose stream metadata request is treated as failed; a live stream with this same uri
     * skips the fetch and shows its info without metadata. Declared volatile, so a write from one
     * thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    protected RecyclerView playlistView;
    /**
     * Kept so the first fully visible row can be read in savePlaybackState and restored in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only while needRefreshAction is true; null until
     * onCreateOptionsMenu has run.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; it is consumed by onServiceConnected or refreshPlaylistView, and onCreate sets it
     * false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when the framework asks to retain state across a configuration change and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility to apply on the next blink tick; flipped after every tick.
     */
    private boolean blinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread, the
     * one that also owns the views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Builds the listening_to sentence for one item. Example: title "Song", artist "A", no album,
     * year "1999", local file gives listening_to applied to "Song (A, 1999)"; a remote item also
     * gets a space and its uri appended. Without a title the uri alone is used, and with no item
     * or uri the empty string, still passed through listening_to.
     */
    private String describeNowPlaying(AudioItem item) {

        String desc;

        if (item != null) {
            desc = item.title;
            if (desc != null && desc.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one of artist, album or year is
                // present, so a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";

                    // Fields are joined with commas in artist, album, year order; each branch
                    // begins with the first field that is present, so the text never starts with a
                    // comma, e.g. only an album and year give "(B, 2001)".
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            desc += album;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                desc += year;
                            }
                        }
                    }

                    desc += ")";
                }

                // Remote items also get their uri; desc already holds a non-empty title at this
                // point, so the separating space is always added here.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // Without a title the uri alone is used, and without either the description is the
                // empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                } else {
                    desc = "";
                }
            }
        } else {
            desc = "";
        }

        // The result is always passed through the listening_to format, even when desc is empty.
        desc = getString(R.string.listening_to, desc);

        return desc;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceRef field; the object returned by
            // get() is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // updatePlaybackUi reads audioService, so it has to run after the assignment above.
            updatePlaybackUi();

            // A service that is already paused when this screen binds gets the blinking time label
            // straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An empty service takes this activity's list without auto-play. A service already
            // holding the same tracks is kept, and this activity adopts the service's instance and
            // points the adapter at it. A service playing different tracks is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's playlist when it holds the same tracks
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Auto-play that was requested before the connection existed runs now, starting at
                // the first track, and is then consumed.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are driven from the stored preferences, which are also what
            // onPrepareOptionsMenu uses for its check marks.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // As soon as the cache connection is up, requestPlay is given this screen's cache data
            // file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestPlay("Audio291124_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Any pending cache load is dropped when the connection goes away.
            pendingLoad = null;
        }
    };

    // Toggles the visibility of the current time label while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        // Each tick alternates the label between visible and invisible, so one full on and off
        // cycle takes two ticks of the Blinker.
        @Override
        public final void run() {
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
     * Starts the Blinker that toggles the current time label; called when playback is paused.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Also forces the label visible so that stopping mid-cycle never leaves the time hidden; does
     * nothing while the label view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Both buttons share the onclick listener, so it must switch on the button id; dismissal by
     * back press or touching outside goes to oncancel instead.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener onclick,
                                  DialogInterface.OnCancelListener oncancel) {

        android.support.v7.app.AlertDialog.Builder dlgbuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgbuilder.setMessage(msg);
        dlgbuilder.setPositiveButton(android.R.string.ok, onclick);
        dlgbuilder.setNegativeButton(android.R.string.cancel, onclick);
        dlgbuilder.setOnCancelListener(oncancel);
        dlgbuilder.create().show();
    }

    /**
     * Stores the pending request, then asks the user whether to open the system screen that lets
     * this package modify system settings. Declining or cancelling clears the pending request;
     * accepting leaves it in place for onActivityResult.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {

        // ACTION_MANAGE_WRITE_SETTINGS is an Android 6.0 "Marshmallow" (API Level 23) and up feature

        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
                                // settings page for this app, and the user's return is reported
                                // with WRITE_SETTINGS_PERM_RESULT.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERM_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
                                pendingTrackIndex = TRACK_INDEX_NOT_SET;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
                        pendingTrackIndex = TRACK_INDEX_NOT_SET;
                    }
                }
        );
    }

    /**
     * Last gate before a sound is set: WRITE_EXTERNAL_STORAGE. If it is already granted,
     * setAsSound runs at once and the pending state is cleared; otherwise the permission is
     * requested, after a rationale dialog when the platform says one is due, and the outcome lands
     * in onRequestPermissionsResult.
     */
    private void requestStorageForSound(final int soundType, final int trackIndex) {

        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending sound type is used as the request code, so
                                        // onRequestPermissionsResult can tell which sound was
                                        // being asked for.
                                        ActivityCompat.requestPermissions(Audio291124.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
                                        pendingTrackIndex = TRACK_INDEX_NOT_SET;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
                                pendingTrackIndex = TRACK_INDEX_NOT_SET;
                            }
                        }
                );

            } else {

                // Same request without a rationale dialog; again the sound type is the request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }

        } else {

            // Maps the menu sound constant to its RingtoneManager type; an unknown value sets
            // nothing but still clears the pending state below.
            switch (soundType) {
            case PERM_FOR_RINGTONE: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERM_FOR_NOTIFICATION_SOUND: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERM_FOR_ALARM_SOUND: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                // Invalid parameter
                break;
            }

            pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
            pendingTrackIndex = TRACK_INDEX_NOT_SET;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, the device has telephony. Each failure
     * shows a long toast; success hands the item, the playlist folder and the RingtoneManager type
     * to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index yields null here instead of an exception, which leads to
                // the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused with a message that names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are refused on devices that report no phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types, so callers
     * must pass a RingtoneManager type and not one of the PERM_FOR constants.
     */
    private String soundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Below API 23 the system settings permission is granted at install time, so the answer there
     * is always true; from API 23 Settings.System.canWrite reports the user's current choice.
     */
    private boolean canWriteSettings() {

        boolean canWrite = false;

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * When the settings screen returns, access is checked again rather than trusting resultCode.
     * With access and a complete pending request the flow continues to the storage step; without
     * access the pending state is cleared. Other request codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

        case WRITE_SETTINGS_PERM_RESULT: {
            if (canWriteSettings()) {
                if (pendingSoundType != SOUND_TYPE_NOT_SPECIFIED
                        && pendingTrackIndex != TRACK_INDEX_NOT_SET)
                    requestStorageForSound(pendingSoundType, pendingTrackIndex);
            } else {
                pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
                pendingTrackIndex = TRACK_INDEX_NOT_SET;
            }
            break;
        }
        default: {
            break;
        }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type; a grant with at least one result sets that sound for the
     * remembered track. The pending state is cleared afterwards on every path, including denial
     * and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = SOUND_TYPE_NOT_SPECIFIED;
        pendingTrackIndex = TRACK_INDEX_NOT_SET;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as lacking a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reschedules itself every second on the seek bar while the service reports playing, so the
     * loop ends by itself once playback pauses or stops; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no valid position; the bar is handed -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Position is not valid.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The text is recorded in statusText even when the view is missing, so it can be restored
     * after recreation; the view is looked up lazily and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup; the cached view is also the one the blinker toggles and stopBlinking makes
     * visible again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns the bar and the current time label to the start, looking up the bar first if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Resyncs the controls with the service. The seek bar is enabled only when this activity's
     * list is the one the service holds. A prepared service sets the bar's maximum to the duration
     * and fills position and total time, and while playing the once-a-second updater is started;
     * the seek listener and play/pause buttons are set up whenever the list matches.
     */
    private void updatePlaybackUi() {

        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared the bar is only zeroed and the maximum is left as
                // it was.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Make sure the title is initialized:
                    if (trackTitleView == null) {
                        // The title is loaded from the service only when the cached title view is
                        // missing, as after playTrackAt or onStop cleared it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get the playback position:
                    int startPosition = audioService.getPosition();
                    // Is it valid?
                    if (startPosition != -1) {
                        // Yes
                        seekBar.setProgress(startPosition);
                        setCurrentTimeText(TimeFormatter.format(startPosition));
                    } else {
                        // No
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Get the total playback duration:
                    int duration = audioService.getDuration();
                    // Is it valid?
                    if (duration != -1) {
                        // Yes
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        // No
                        setTotalTimeText("0:00");
                    }
                    // The once-a-second progress loop starts only while audio is actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this list is playing, and the label
                // follows the thumb either way; progress changes made in code are ignored through
                // fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                // No audio service instance, or this activity doesn't match
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Dispatches the music control buttons. Play, pause and stop send the service's own action
     * intents. Previous and next go to the service while it plays this list and otherwise only
     * move the local current index and redraw. Shuffle toggles between its two modes, and repeat
     * cycles through three, each with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int vid = view.getId();

            if (vid == R.id.play) {
                if (audioService != null) {
                    // Pressing play always hands this activity's playlist to the service,
                    // replacing whatever it held, and starts from the list's current index.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Without a playlist the track index sent is 0.
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service playing this list the buttons only change which row is
                    // current; nothing starts playing.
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
            } else if (vid == R.id.next) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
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
            } else if (vid == R.id.indicator_shuffle) {
                // Any stored mode other than SEQUENTIAL counts as shuffled, so pressing the button
                // turns shuffle off.
                Playlist.ShuffleMode mode = loadPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        String allSongsMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allSongsMessage);
                        break;
                    case ALL_TRACKS:
                        String repeatOffMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMessage);
                        break;
                    case OFF:
                        String currentSongMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, currentSongMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then obtains a playlist one
     * of three ways: an expandable list starts a playlist manager load, a plain list is built
     * directly from resource arrays, and a load already running in the manager is awaited through
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio291124_activity_title);

        // The stub inflates the controls layout in place; setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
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

        ImageButton prevSong = (ImageButton) findViewById(R.id.prev);
        if (prevSong != null) {
            prevSong.setOnClickListener(this);
        }

        ImageButton nextSong = (ImageButton) findViewById(R.id.next);
        if (nextSong != null) {
            nextSong.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // -1 means not yet set; the value comes from ResourceHelper.getAppNameResId and is later
        // passed to getAppName for the share fallback text.
        if (defaultThemeColor == -1) {
            defaultThemeColor = ResourceHelper.getAppNameResId(this);
        }

        boolean awaitingExpandedPlaylist;

        // Restores dialog, fetch, title and refresh state under the same keys that
        // onSaveInstanceState writes, so the two key lists must stay in step.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An in-flight fetch or an open info dialog counts as awaiting the playlist, which
            // makes the load below pass a max age of 0.
            awaitingExpandedPlaylist = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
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
            awaitingExpandedPlaylist = false;
        }

        pendingAutoPlay = false;

        // Only when the manager is not already loading does this screen start its own load or
        // build.
        if (!Audio291124_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio291124_track_types, R.array.Audio291124_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads pass a max age of one day; while track info is shown or pending they pass
                // 0 instead.
                loadPlaylist(!showingTrackInfo && !awaitingExpandedPlaylist ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes and this class's name, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio291124/playlist_773949_703316_291124";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio291124_track_files,
                        R.array.Audio291124_track_titles,
                        R.array.Audio291124_track_descriptions,
                        R.array.Audio291124_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }

        } else {

            // On a fresh start during a running load, expandability is recomputed so the refresh
            // action appears; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio291124_track_types, R.array.Audio291124_track_files);
            }
            // Resumes the refresh animation when an expansion is already under way.
            if (Audio291124_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive colors from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Removes share or refresh when they do not apply, and starts a refresh animation that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shr = menu.findItem(R.id.share);
            if (shr != null) {
                shr.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shr != null) {
                    shr.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shr.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch with interruption allowed, drops the service reference and stops
     * the blinker so it no longer toggles the time label.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkController.stop();
    }

    /**
     * refresh saves the scroll position and re-expands the playlist; share builds text from the
     * service's prepared track, otherwise from the local current item, with the app name as the
     * last resort.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            String message = "";
            // A prepared service is preferred; its now-playing text is used unless it equals the
            // no_track placeholder, and a remote current item adds its uri.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != TRACK_INDEX_NOT_SET) {
                message = describeNowPlaying(playlist.getCurrentItem());
            }

            // With nothing else to say, the shared text names the app.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultThemeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle menu items leave handled false, so the item is also passed to the
            // superclass.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items change the mode only while a playlist is loaded; without one they fall
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the stored shuffle mode name with SEQUENTIAL as the default. valueOf throws on an
     * unknown name rather than returning null, so the fallback chain to the playlist, the service
     * and finally SEQUENTIAL runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPref = getSharedPreferences(PREF_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String selection = sharedPref.getString(PREF_PLAYLIST_MODE, defValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(selection);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the local list, reshuffling it and redrawing for SHUFFLE, and on the
     * service's list, which is reshuffled only when its order differs from the local list. When
     * both fields refer to one object, the local shuffle already changed it, hasSameOrder is true
     * and it is not shuffled twice. The indicator, stored value and optional toast follow.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {

        Playlist.ShuffleMode shuffleMode = mode;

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

        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local list the service list is always reshuffled.
                boolean playingMatches = playlist != null ? playing.hasSameOrder(playlist) : false;
                if (!playingMatches) {
                    playing.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPref = getSharedPreferences(PREF_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next loadPlaylistMode sees the new value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE changes only the tint; SEQUENTIAL and any other value also reset the icon and apply
     * the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is on and the
     * service holds this activity's tracks, so playback of a different list leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingThisClass = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisClass) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisClass) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same scheme as loadPlaylistMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPref = getSharedPreferences(PREF_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String selection = sharedPref.getString(PREF_REPEAT_MODE, defValue);
            repeatMode = Playlist.RepeatMode.valueOf(selection);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Pushes the mode to the service and into the local list's field, then updates the indicator,
     * stores it synchronously and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        Playlist.RepeatMode repeatMode = mode;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPref = getSharedPreferences(PREF_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK gets its own icon, and both ONE_TRACK and ALL_TRACKS end with the active SRC_IN
     * tint; OFF and any other value use the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(toolbarColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single toast is created once and reused with
     * the new text.
     */
    void showToast(String msg) {

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A status bar color of -1 leaves the controls background unchanged; the theme color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int themeColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout controlLayer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayer != null) {
                controlLayer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * With -1 the active color is the toolbar theme's text color, or stays as it was when that
     * theme attribute is missing; otherwise it is the given color. The inactive color is the
     * theme's secondary text color derived from the active one, or the active color itself without
     * a theme. Both mode indicators are set to the inactive tint here, so an active mode tint has
     * to be reapplied after this call.
     */
    private void applyThemeColor(int themeColor) {

        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null)
            imgPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null)
            imgPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView testTitle = (TextView) findViewById(R.id.track_title);
        if (testTitle != null)
            testTitle.setTextColor(activeColor);

        TextView testCurrentTime = (TextView) findViewById(R.id.time_current);
        if (testCurrentTime != null)
            testCurrentTime.setTextColor(activeColor);

        ImageView prevSong = (ImageView) findViewById(R.id.prev);
        if (prevSong != null)
            prevSong.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextSong = (ImageView) findViewById(R.id.next);
        if (nextSong != null)
            nextSong.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuff = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuff != null)
            indicatorShuff.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRep = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRep != null)
            indicatorRep.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView testTotalTime = (TextView) findViewById(R.id.time_total);
        if (testTotalTime != null)
            testTotalTime.setTextColor(activeColor);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * max-age extra; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.action.LOAD", null, this,
                Audio291124_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291124_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist rather than the
     * intent, and is set just before the intent is sent so the manager sees the current list.
     */
    private void savePlaylist() {

        String action = "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio291124_PlaylistManager.class);
        String playlistFilename = "Audio291124_playlist.json";
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio291124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Persists the scroll position and playback state every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
     * Writes under the same keys onCreate reads. The info dialog's scroll offset is captured from
     * the live view only while the dialog is showing; otherwise the key is left out and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state name and
     * current index in the activity's private preferences; refreshPlaylistView scrolls back to
     * that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list; 0 is stored
            // instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the submenu item matching the stored shuffle and repeat modes each time the menu
     * opens, so the check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadPlaylistMode();
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int modeId = R.id.repeat_mode_off;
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
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: ads are refreshed and the manager's last
        // status decides what happens next.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio291124_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion; SAVED starts a load that accepts a file up to one
            // day old; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // one day
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the id, source, stored modes and class name,
     * then sends the four resource array ids, the file name and a save-after-expanding flag. The
     * reply arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        String action = "com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.action.EXPAND";
        Context appContext = getApplicationContext();
        Intent intent = new Intent(action, null, appContext, Audio291124_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio291124/playlist_773949_703316_291124";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Get setting for playlist mode. It may be loaded from disk.
        builder.shuffleMode = loadPlaylistMode();

        // Get setting for repeat mode. It may be loaded from disk.
        builder.repeatMode = loadRepeatMode();

        builder.className = getClass().getName();

        Audio291124_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291124_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291124_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291124_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291124_track_types);
        String playlistFilename = "Audio291124_playlist.json";
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * swaps the playlist into the existing adapter. It then scrolls to the row saved by
     * savePlaybackState and performs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio291124
                );
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int defaultValue = 0;
                int savedIndex = pref.getInt(PREF_LIST_INDEX, defaultValue);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                boolean playingMatches = playlist.isSamePlaylist(svcList);
                // Auto-play runs when the service is stopped, or paused on a different list; a
                // service paused on these same tracks stays paused. The request is consumed either
                // way.
                boolean shouldAutoplay = audioService.isStopped()
                        || (audioService.isPaused() && !playingMatches);
                if (shouldAutoplay)
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Marks the index current, gives the service this playlist and sends a play intent for that
     * index. Without a connection the same intent is used to bind, so the UI refreshes in
     * onServiceConnected; otherwise it refreshes now. Nothing is sent when the adapter has no item
     * at the index or the service reference is null.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi reload the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True for a non-null uri other than the one recorded as failed; null never counts as
     * different.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the file system at the path the cache service maps the uri to; false without a cache
     * service or a non-empty uri.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Builds the two managed dialogs once. Both ways of closing the info dialog clear
     * showingTrackInfo; cancelling the progress dialog cancels the fetch and removes the dialog,
     * so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface progressDialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
        }
        // Unknown ids are left to the superclass.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Runs before every showing. For the info dialog it fills each field and hides its heading,
     * divider and text together when the field is empty. For the progress dialog it starts the
     * fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title is replaced by the track_has_no_title text rather than
                        // hidden.
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each appear as a heading,
                    // a divider line and a text, all visible or all gone together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, Audio291124.this.trackInfoScrollY);
                                            }
                                        }
                                );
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
                break;
            }

            case PROGRESS_DIALOG: {
                // Live streams fetch stream metadata by uri unless that uri is the recorded
                // failure. Other items use an asset descriptor task for packaged assets and a URL
                // task otherwise. With no item an error runnable is posted instead.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A uri equal to lastBadHtml skips the request and shows the info built
                        // from empty metadata.
                        if (differsFromLastBad(item.uri)) {
                            gettingTrackInfoItem = item;

                            MetadataTask.ResultListener listener = new Audio291124MetadataListener(this, item);

                            MetadataTask task = new MetadataTask(listener);

                            metadataTask = task;
                            task.execute(item.uri);

                        } else {

                            // Same uri as a failed request: don't retry, show the item without metadata.
                            postTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {

                        gettingTrackInfoItem = item;

                        TrackInfoListener listener = new Audio291124TrackInfoListener(this, item);

                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty, e.g. folder "music" and uri "a.mp3" give
                                // "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException for a missing asset; the catch clears
                                // the fetch state and still posts the info runnable for the item.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                task.execute(assetFileDescriptor);

                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio291124ShowInfoRunnable(this, item));
                                }
                            }

                        } else {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }

                } else {
                    if (handler != null) {
                        handler.post(new Audio291124ErrorRunnable(this));
                    }
                }
                break;
            }

        }
    }

    /**
     * Receives stream metadata, or empty metadata when the fetch was skipped. It clears the fetch
     * state at once, then on the handler's thread removes the progress dialog, fills the info
     * fields and shows the info dialog.
     */
    void postTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        metadataTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // StreamMetadata.empty() is compared by identity, so only that exact object
                    // counts as having no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = (new StringBuilder())
                            .append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            .append(separator)
                            .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, which hides those rows in
                    // onPrepareDialog; the description comes from the item and the scroll starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Binds to AudioService unless bound or already binding, registers each of the three receivers
     * only if not already registered, and finally resyncs the controls. onStop undoes each of
     * these steps, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Get the most recently used player type here:
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // bindService does not deliver the intent to onStartCommand, so this START action is
            // only seen by the service's onBind; BIND_AUTO_CREATE creates the service if needed.
            String action = "com.melnedex.pbdsmguiyw.audio.action.START";
            Intent startIntent = new Intent(action, null, this, AudioService.class);
            startIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the
        // service.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet this disables the seek bar, and onServiceConnected
        // resyncs once binding completes.
        updatePlaybackUi();
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED install the new list, NOT_LOADED
     * falls back to expanding from resources, and an ERROR with ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            if ("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {

                // Computed before the playlist field is replaced: the service counts as playing
                // this screen's list when it has no list or holds the same tracks as the old one.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedList = Audio291124_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    // The stored modes override whatever modes the loaded file carried.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded list is written back through the manager.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Resumes blinking when the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {

                // Attempt to expand the playlist resource(s):
                expandPlaylist();

            } else if ("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {

                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedList = Audio291124_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {

            } else if ("com.melnedex.pbdsmguiyw.Audio291124.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusMsg = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track and state.
    private void attachToService(Playlist playlist) {
        // Does nothing without both a service and a list. A service list that is not equal to the
        // field and holds different tracks causes an early return with nothing handed over; with
        // the same tracks the current index is carried across as described below.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only while the new list's item at that
                    // index is the service's current item. Otherwise the current item is looked up
                    // in the new list by identity, then by uri. A result of -1 leaves the new
                    // list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 but the reloaded list has that track at
                    // 5; item 3 differs, indexOf finds 5, and the new list's current index becomes
                    // 5.
                    if (!playlist.isValidIndex(index) || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the list whenever the service has a
                // list and the early return was not taken.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Apart from the early return, the service always ends up holding the given list with
            // start index 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the success and error broadcasts sent by SetRingtoneService; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(actionName)) {

            } else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(actionName)) {

            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync task, unbinds
     * and resets both bind flags so onStart binds again, unregisters the receivers, drops cached
     * views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio291124_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * True when the service's list holds the same tracks as this activity's; most UI updates and
     * service commands are gated on it, so playback of a different list does not drive this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reconciles the playlist with the cache service's records in the background; activity must be
     * set before execute because doInBackground dereferences it. It returns whether any record
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio291124 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean listModified;

            if (activity.playlist != null && activity.cacheService != null) {

                // Downloaded flags are cleared for entries whose file is gone, and for every
                // downloaded entry when regular file caching is off.
                boolean isRegularFileCachingEnabled = CachePreferences.isCacheEnabled();
                boolean isQueuedCachingEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isServiceList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different list, the comparison item is
                    // AudioItem.empty(), so no playlist item matches it.
                    AudioItem serviceItem = isServiceList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistTrackCount = activity.playlist.size();
                    listModified = false;

                    for (int i = 0; i < playlistTrackCount && !isCancelled(); ++i) {

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            boolean isServiceItem = playlistItem.isSameAs(serviceItem);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Example: an entry marked downloaded with caching on but no file
                                // on disk is reset to not downloaded and the list is marked
                                // modified.
                                if (cacheItem.downloaded
                                        && !(isRegularFileCachingEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    listModified = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries are downloaded when auto-download is on and the
                                // item is cacheable and not a live stream; PLAYING or STREAMING
                                // entries that are not the service's current item are reset to
                                // STOPPED.
                                if (isQueuedCachingEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isServiceList || !isServiceItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listModified = true;
                                }
                            }

                            // The service's current item is then marked STREAMING, PLAYING or
                            // PAUSED from the live service state; a stopped service leaves it as
                            // it was.
                            if (isServiceList && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        listModified = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        listModified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    listModified = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service only the downloaded-flag check runs.
                    int playlistTrackCount = activity.playlist.size();
                    listModified = false;

                    for (int i = 0; i < playlistTrackCount && !isCancelled(); ++i) {

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(isRegularFileCachingEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                listModified = true;
                            }
                        }
                    }
                }

            } else {

                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                listModified = false;
            }

            return listModified;
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean listModified = (Boolean) result;
            // The result is the Boolean from doInBackground; a cancelled task, an unchanged list
            // or a missing list view skips the redraw.
            if (!isCancelled() && listModified && activity.playlistView != null) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies service broadcasts to the controls, ignoring every one of them unless the service
     * holds this activity's tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            // Only respond if this activity's playlist is the one being played
            if (isPlayingPlaylist()) {

                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(actionName)) {
                    String playbackStateData = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name; anything else is
                    // ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(playbackStateData);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and zeros the bar and time.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the bar, shows play, stops blinking and blanks a real
                        // title while leaving the no_track placeholder in place.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every accepted state change redraws all rows.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(actionName)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                    String nowPlayingText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; real text is blanked while the
                    // service is stopped and the current title is not already the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(actionName)) {

                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(actionName)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMsg = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Supplies the layout the superclass installs; onCreate requires R.id.recycler in it and looks
     * up the controls stub and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A row tap plays that track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries whose group id selects the action in onContextItemSelected and whose item id is
     * the row position: 6 track info (only for a non-null item), 1 ringtone (only with telephony),
     * 2 notification, 3 alarm and 4 share. An invalid position gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the track position. Every known group
     * reports the item as handled, even when its action is disabled or fails, so only unknown
     * groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        int position = item.getItemId();
        if (position != NO_TRACK_MENU_ID) {
            int groupId = item.getGroupId();
            switch (groupId) {

            // Each sound group first ensures write-settings access, then the storage permission,
            // before setAsSound runs.
            case PERM_FOR_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(PERM_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERM_FOR_RINGTONE, position);
                    }
                }
                handled = true;
                break;
            }

            case PERM_FOR_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(PERM_FOR_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(PERM_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                handled = true;
                break;
            }

            case PERM_FOR_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(PERM_FOR_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(PERM_FOR_ALARM_SOUND, position);
                    }
                }
                handled = true;
                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text comes from describeNowPlaying, with the app name used
                            // when it is empty.
                            String message = describeNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultThemeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                handled = true;
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is recorded before showDialog so that onPrepareDialog can start
                        // the fetch for it.
                        gettingTrackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                handled = true;
                break;
            }

            // Groups 11 and 12 download a cacheable, non-live item through the bound cache service
            // or, when unbound, through a DOWNLOAD intent to it; the third download argument and
            // the AUTOPLAY extra are true for 11 and false for 12.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            String action = "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD";
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent(action, null, appContext, AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            String action = "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD";
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent(action, null, appContext, AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }

            case 13: {
                // The download is cancelled only through a bound cache service; without one
                // nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }

            // Groups 14 and 15 both play the track at the position.
            case 14: {
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case 15: {
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case 16: {
                // Pause and stop act only when the position is the current track of the list the
                // service is playing; otherwise the item is still reported as handled.
                boolean playingMatches = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPause = playingMatches
                        && playlist.isCurrentIndex(position);
                if (shouldPause) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case 17: {
                boolean playingMatches = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldStop = playingMatches
                        && playlist.isCurrentIndex(position);
                if (shouldStop) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Rewinds: for the playing current track it seeks to 0 and zeros the cached progress,
            // and for any other track it only zeros the cached progress when the cache service is
            // bound. The rows are redrawn whenever something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean sync;
                    boolean shouldReset = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (shouldReset) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        sync = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        sync = true;
                    } else {
                        sync = false;
                    }
                    if (sync) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }

            // Deletes the cached file directly through the bound cache service, or through a
            // DELETE intent when unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            String action = "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE";
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent(action, null, appContext, AudioCacheService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }

            default:
                break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }


}
