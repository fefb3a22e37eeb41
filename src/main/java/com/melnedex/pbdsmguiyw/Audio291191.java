/*
 * Runs a screen that lists one playlist of audio tracks and controls playback of it through a
 * bound AudioService. At creation the playlist is either built straight from four resource arrays
 * or, when those arrays need expanding, requested from Audio291191_PlaylistManager. The manager
 * answers through PlaylistManagerReceiver, which takes the result from the manager's static
 * current playlist, applies the stored shuffle and repeat modes, hands it to the service and shows
 * it in the RecyclerView. onStart binds the service and registers the broadcast receivers, and
 * onStop saves and undoes all of that. Button clicks and menu items become intents to the service,
 * and its state broadcasts drive the seek bar, the play/pause buttons and the blinking time.
 * Shuffle and repeat modes live in a named SharedPreferences file and are read back from it
 * whenever they are needed, so that file, not the playlist fields, is the source of truth.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control buttons, and also the track-click and
 * context-menu listener that setupRecyclerAdapter passes to PlaylistAdapter, so taps on list rows
 * come back to onTrackClick and onCreateTrackContextMenu.
 */
public class Audio291191 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean autoResume = true;
    /**
     * A single checker is shared by every instance because the field is static; isParentReachable
     * passes it this activity and the "material" key on each call.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Request codes for permissions requests.
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * 50 is used only as the startActivityForResult code for the system write-settings screen, and
     * onActivityResult matches it; codes 1 to 3 come back through onRequestPermissionsResult and
     * are also stored in pendingRequestCode to say which sound type to set.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Action of the intent that onStart uses to bind AudioService; the same intent also carries a
     * PLAYER_TYPE extra of 0.
     */
    private static final String START_PLAY_ACTION = "com.melnedex.pbdsmguiyw.audio.action.START";

    // Set while the activity is being recreated for a configuration change.
    private boolean configChanging;

    // Colors used for the playback controls.
    private int accentColor = -536870913;
    /**
     * Both colours start at the same value and are replaced by applyThemeColors; inactiveColor
     * tints the shuffle and repeat icons when their mode is off, accentColor tints everything
     * active.
     */
    private int inactiveColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can save it and the service receiver can compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * Set only by onToolbarSwatchReady, from a swatch that is not -1, and used there as the
     * background of the music controls.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list; it stays null until onCreate builds it or a playlist manager
     * broadcast delivers one, which is why nearly every method checks it. After the service
     * connects it may become the very object the service holds.
     */
    private Playlist playlist;
    private Playlist.PlaylistExpander playlistExpander;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; it picks
     * the load/expand path in onCreate, makes onStop save the playlist and onRestart reload it,
     * and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Background reconciliation of cache flags with the playlist; onStop cancels it and clears the
     * field, so a task never outlives the started state.
     */
    private Audio291191.CacheSyncTask cacheSyncTask;

    // Widgets.
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These widget fields are looked up lazily and cached. titleView is set back to null in
     * playTrackAt and onStop on purpose: updateSeekBar fetches the service's now-playing text only
     * while titleView is null, so clearing it forces the title to refresh on the next update.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Which context menu and action bar items are offered.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * shareActionEnabled governs the toolbar share item in onCreateOptionsMenu; the other four
     * flags govern which entries onCreateTrackContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean shareActionEnabled = true;


    //Saved info about current track.
    void saveTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Fills the trackInfo fields that onPrepareDialog reads for the track info dialog. A
        // stream gives only its title plus the metadata figures; artist, album and year are always
        // cleared here. The separator is the platform line separator, so the title and song are
        // split by one blank line.
        String CRLF = System.getProperty("line.separator");
        // Reference comparison: a metadata object counts as empty here only when it is the object
        // StreamMetadata.empty() returns, as in the path onPrepareDialog takes for a uri
        // isNewBadHtml rejects.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                // Item title "Radio One" with song title "Tune" gives "Radio One", a blank line,
                // then "Tune"; an empty song title leaves the item title alone.
                trackInfoTitle = audioItem.title + CRLF + CRLF + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // status is read as a flag: any non-zero value shows as online.
            trackInfoShoutcast = (metadata.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + CRLF +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + CRLF +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + CRLF +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + CRLF +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // With no usable metadata the shoutcast text is empty, which makes onPrepareDialog
            // hide that whole section of the dialog.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        // Reset to the top so a freshly loaded dialog does not reuse the scroll offset of a
        // previous track; onCreate restores a saved offset instead after recreation.
        trackInfoScrollY = 0;

    }

    /**
     * -1 means not yet chosen; onCreate fills in the app name resource id, which the share actions
     * use for their fallback text.
     */
    int sourceId = -1;
    /**
     * -1 in either field means no ringtone request is waiting. Both are set before a permission
     * flow starts and are read back when the user answers, then cleared on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;


    // Services.
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still waiting
     * for onServiceConnected; onStop clears both flags after unbinding so the next start binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * A null receiver means it is not registered: onStart registers only when the field is null
     * and onStop unregisters and nulls it, keeping the register and unregister calls paired.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set by cacheConnection; when it is null the download and delete menu actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Intent receivers.
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onCreate resets this to false. While true, the first place that has both a playlist and a
     * service (setupRecyclerAdapter or onServiceConnected) may start track 0 and then clears it.
     */
    private boolean expandPending;


    // Rotation of the display when the activity was created.
    private int displayRotation = -1;

    // UI stuff
    private MenuItem refreshMenuItem;
    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * progressPending records a request to show refresh progress made before the options menu
     * existed; onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean progressPending;
    private boolean refreshNeeded;

    // Track info dialog and track info task.
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; it is null
     * until the track info dialog has been created once.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. A non-null value is also saved with the instance
     * state, and after recreation it makes onCreate treat the track info dialog as needing
     * restoration.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata, asset or url task; the progress dialog's cancel listener and onDestroy
     * cancel it, and onTrackInfoLoaded clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. Marked volatile because it is
     * written in onError and read in isNewBadHtml. It is kept across recreation.
     */
    volatile String lastBadHtml;


    /**
     * Builds the share text for one track. Title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)"; title "Song" with only album "Live" gives "Song (Live)". The uri follows
     * after a space when isRemote() is true. Without a title the uri alone is used, and a null
     * item gives an empty string. The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        //Generate share text
        String trackInfo = "";
        // A null item skips all of this, so the share string is built from an empty track text.
        if (audioItem != null) {
            trackInfo = audioItem.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Null and empty strings are treated alike for all three parts.
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // For a remote item the uri is added after the brackets, so "Song (Band)" becomes
                // "Song (Band)" followed by a space and the uri.
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackInfo = audioItem.uri;
            } else {
                trackInfo = "";
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    // Request permission to write to external storage if user doesn't have it already.
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        // Stored before the permission check because the rationale dialog's listener and
        // onRequestPermissionsResult read these fields later instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            //Show explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads pendingRequestCode at click time, so the code stored when
                                // the dialog opened is the one handed to the system prompt.
                                ActivityCompat.requestPermissions(Audio291191.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // The same listener serves both buttons, so the negative button
                                // and any other button clear the waiting request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also clears the waiting
                // request, so it is not retried later.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission previously granted.
            switch (requestCode) {
                // Permission is already held, so the service starts at once with the passed index;
                // each request code maps to one RingtoneManager type.
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Nothing is waiting any more, so the fields go back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask the playlist manager to load the saved playlist if it isn't older than the given age.
    private void schedulePlaylistLoad(long maxAgeInMilliseconds) {
        // Load, expand and save all use the same file name, so they read and write one stored
        // playlist. A PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver expand the playlist
        // instead.
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.action.LOAD",
                null, this, Audio291191_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291191_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Finishes a stream track-info request, whether called directly from onPrepareDialog with
     * empty metadata or by the metadata listener. The task fields are cleared at once, and the
     * dialog work is posted to mainHandler, which was created on the main thread, so it runs there
     * whatever thread calls this. The progress dialog is removed before the info fields are filled
     * and the info dialog is shown, so onPrepareDialog reads the new values.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final Handler handler = mainHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    saveTrackInfo(item, metadata);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    // Show the appropriate shuffle icon.
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes also
        // reset the drawable to the plain shuffle icon and tint it inactive.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies a shuffle mode everywhere it is kept: the local playlist, the service's playlist,
     * the icon, the stored preference and an optional toast. The preference matters most, since
     * onClick and onPrepareOptionsMenu decide the current mode from it rather than from the
     * playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Set mode in our playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling reorders the rows, so the adapter is told to redraw them all.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Set mode in audio service's playlist.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update icon.
        updateShuffleIcon(mode);

        // Save mode as a playlist preference.
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        // commit writes synchronously, so a loadShuffleMode call right after sees the new mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a message if one was provided.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Show the appropriate repeat icon.
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK is the only mode with the repeat-one drawable; ALL_TRACKS and OFF share the
        // plain repeat drawable and differ only in tint, accent for ALL_TRACKS and inactive for
        // OFF.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set repeat mode for the current playlist and that's used by the audio player service.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Set new repeat mode in audio service.
        if (audioService != null) {
            // The service gets the mode first so a track that ends now follows it; then the local
            // playlist, the icon and the stored REPEAT_MODE preference, which loadRepeatMode reads
            // back.
            audioService.setRepeatMode(mode);
        }

        // Set new repeat mode in playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update loop icon.
        updateRepeatIcon(mode);

        // Save new repeat mode in playlist preferences.
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show new repeat mode if text was passed.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // View.OnClickListener for shuffle and loop images and play, pause, stop, previous, and next buttons.
    @Override
    public void onClick(View view) {

        // Dispatches every control button by view id; ids not matched here are ignored.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and asks it to play the playlist's
                    // current index, or index 0 when there is no playlist, so play always restarts
                    // from the list's selection.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist the request goes to the service.
                // Otherwise only the local selection moves and the list is redrawn; nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If audio service isn't playing this playlist, just change the track
                    // in the playlist.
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If audio service isn't playing this playlist, just change the track
                    // in the playlist.
                    if (playlist != null) {
                        // MANUAL is the reason passed on a user tap, as opposed to the service
                        // moving on at the end of a track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it stays right even
                // when no playlist has loaded yet.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Set and save playlist and service modes.
                // OFF -> ONE_TRACK -> ALL_TRACKS -> OFF ...
                Playlist.RepeatMode loopMode = loadRepeatMode();
                switch (loopMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }


    /**
     * Shows a rationale with OK and Cancel wired to the same listener; the listener tells the
     * buttons apart by the which argument, and the cancel listener covers dismissal without either
     * button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }


    /**
     * Exactly one of the two buttons is visible: pause only when the caller says playing and the
     * service is on this playlist, play in every other case. If the service is playing a different
     * playlist, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = (playing && isPlayingThisPlaylist());

        //Get play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        //Get pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the uri isn't the last one that returned HTML instead of metadata.
    private boolean isNewBadHtml(String uri) {
        // A null uri gives false, so onPrepareDialog skips the metadata fetch and shows the empty
        // metadata at once; any uri other than lastBadHtml gives true.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    // Convenience method to show a toast message, or update text if the toast is already visible.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and filled with setText on each call, which lets a
                // new message replace the text of a toast already on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Request permission to write to the system settings if user doesn't have it already.
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The waiting request is stored so onActivityResult can retry it after the user returns
        // from the system screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system screen where the user allows this package to change
                        // system settings; the result arrives in onActivityResult under
                        // PERMISSION_REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClick, cancelListener);
    }

    // Apply custom or theme colors.
    private void applyThemeColors(int customColor) {
        // -1 means no custom colour: the accent then comes from the text colour of the toolbar
        // theme, and stays as it was when no toolbar theme is set.
        if (customColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeId);
                accentColor = ThemeUtils.getTextColor(context);
            }
        } else {
            accentColor = customColor;
        }
        // inactiveColor starts equal to the accent and becomes the theme's secondary text colour
        // for that accent when a toolbar theme exists. applyThemeColors is called from onCreate
        // with -1 and again from onToolbarSwatchReady with the swatch accent.
        inactiveColor = accentColor;
        // Use disabled version of accent if we're using the toolbar theme.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(context, accentColor);
        }

        // play button
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // title text
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        // current time text
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        // prev
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // next
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // later tint them by mode when a playlist or service arrives.
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // total time text
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream and, for
     * ringtones only, telephony. Each failure gets its own toast, and only an item that passes all
     * of them reaches SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        // getRingtoneTypeName throws for an unknown type, but only the three
                        // RingtoneManager types are passed here.
                        String message = getString(messageId, getRingtoneTypeName(type));
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, duration).show();
                    } else {
                        Intent intent;
                        // A device whose phone type is NONE can still set notification or alarm
                        // sounds; only TYPE_RINGTONE is refused there.
                        boolean canSetRingtone = (hasTelephony()  || (type != RingtoneManager.TYPE_RINGTONE));
                        if (!canSetRingtone) {
                            int messageId = R.string.unable_to_set_ringtone_on_wifi;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, messageId, duration).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder it lives in and the
                            // sound type as extras.
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, messageId, duration).show();
                }
            } else {
                int messageId = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, messageId, duration).show();
            }
        } else {
            int messageId = R.string.unable_to_set_no_external_storage;
            String message = getString(messageId, getRingtoneTypeName(type));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, message, duration).show();
        }
    }

    /**
     * The view is looked up once and cached, and a missing view is skipped without error.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }


    // Play the specified track in the current playlist.
    private void playTrackAt(int trackIndex) {
        // The local index is set first so the list marks the row. The item comes from the adapter,
        // and the request is made only when both an item and the service exist; otherwise only the
        // selection changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Sets the service's start index and autoplay flag before the play intent, so the
                // play starts from TRACK_INDEX.
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar refetch the service's
                // now-playing text for the new track.
                titleView = null;
                // Without a bound service the same play intent is also used to bind;
                // onServiceConnected then calls updateSeekBar. When already bound the seek bar is
                // updated at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Always returns "audio_event"; the call sites ignore the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Display name of a ringtone type.
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup so the text survives even when the view is not yet
        // available.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    // Build the playlist from resources and ask the playlist manager to expand its contents.
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays. The empty
        // shell built here carries the playlist id, source, class name and the stored shuffle and
        // repeat modes, and is passed through the manager's static current playlist before the
        // intent starts.
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.action.EXPAND",
                null, context, Audio291191_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id is used for the playlist built directly in onCreate.
        builder.id = "Audio291191/playlist_773949_703316_291191";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.className = getClass().getName();
        // The static hand-off has to happen before startService, because the manager takes this
        // shell from setCurrentPlaylist rather than from the intent.
        Audio291191_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291191_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291191_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291191_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291191_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291191_playlist.json");
        // The manager saves the result to the shared file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress shown here is hidden by the PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    // Show the current playlist in the list and restore the saved scroll position.
    private void setupRecyclerAdapter() {
        // The adapter is created once; later calls only swap its playlist, keeping the same
        // adapter and listeners.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create a new adapter if it didn't already exist.
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio291191));
            } else {
                // Just update the existing adapter's playlist.
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own file, separate from the named file holding
            // shuffle and repeat modes; listIndex was written there by savePlaybackState, with 0
            // when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing if that was pending.
            if (expandPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean playing = audioService.isStopped();
                // A waiting play starts track 0 when the service is stopped, or when it is
                // paused on a different playlist. The waiting flag is cleared either way.
                if (playing || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * The default argument is OFF's name, so a non-null prefs object always yields a mode; the
     * playlist, service and OFF fallbacks apply only when prefs is null. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as loadRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default; an
     * unknown stored name also makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, with NO_POSITION stored as 0 so a later scrollToPosition
     * gets a real index, plus the playlist's playback state and current track when a playlist
     * exists. Runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or the local playlist is missing; otherwise Playlist.isSamePlaylist
     * decides. This check gates the seek bar, the receiver and the prev and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return result;
    }

    /**
     * Below API 23 (M) there is no per-app write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {
        // Starts true so a device with no TelephonyManager is still treated as able to ring; only
        // PHONE_TYPE_NONE turns it false.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // We may be a Wi-Fi-only tablet or a phone with no telephony.
                result = false;
            }
        }
        return result;
    }

    // Show the refresh progress on the refresh menu item, or remember to do so once the menu exists.
    private void showRefreshAction() {
        // Before onCreateOptionsMenu has run there is no item to expand, so the request is
        // remembered in progressPending and replayed there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even with no menu item, so a later onCreateOptionsMenu does not
     * show progress that is no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    // Set the seek bar to the current position and title and current time text to the current track.
    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service is playing this playlist; for any other
            // playlist it is disabled and the play/pause buttons are left as they are.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set the seek bar range.
                    int duration = audioService.getDuration();
                    // The maximum is the track duration, in the same units that getPosition,
                    // seekTo and TimeFormatter use, so progress values map one to one.
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown; the UI then shows 0:00
                    // instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set total time.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Keep updating the position while playing.
                    if (audioService.isPlaying()) {
                        // seekUpdater reposts itself once a second while the service plays, so one
                        // post here starts a chain that ends when playback stops or seekBar is
                        // cleared.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // Nothing is playing
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code also fires this
                        // listener with fromUser false and must not seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Display the current time even if we're not playing.
                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }
                        }
                    }
                });
                // Called only in the enabled branch, where the service is known to be non-null.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Save playlist to file.
        Intent saveIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.action.SAVE",
                null, this, Audio291191_PlaylistManager.class);
        saveIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291191_playlist.json");
        // The playlist goes through the manager's static current playlist before the SAVE intent
        // starts, as in expandPlaylist.
        Audio291191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hand a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service a newly delivered playlist while keeping the track it is playing
        // selected. The callers have already stored newPlaylist in playlist, so the isEqualTo
        // check compares the service's list with the new one; when they are not equal and not the
        // same playlist the service keeps its own list and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the new list holds the item the
                    // service reports as current at that index. A -1 or a mismatch means the index
                    // is stale and the track must be found again in the new list.
                    if (!newPlaylist.isValidIndex(audioServiceIndex) || !AudioItem.areSame(
                            newPlaylist.getItem(audioServiceIndex), audioService.getCurrentItem())) {
                        // Example: the service reports index 3 but the new list holds its current
                        // item at 5; the index check fails, indexOf finds 5, and the new
                        // playlist's current index becomes 5. If neither indexOf nor indexOfUri
                        // finds the item, the index stays -1 and the current index is not changed.
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            audioServiceIndex = newPlaylist.indexOf(curItem);
                            if (audioServiceIndex == -1) {
                                audioServiceIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            audioServiceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioServiceIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceIndex);
                    }
                }
                // The service's playback state is copied so the rows show whether the current
                // track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, which simply gives it the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // True if the cached copy of the uri exists on disk.
    private static boolean isCachedFile(Audio291191 activity, String uri) {
        // Static and handed the activity so CacheSyncTask can call it with its own activity
        // reference; it is false whenever the cache service is not connected or the uri is empty.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getItemPath(uri)).exists();
    }

    // Blinks the current time while playback is paused.
    private Blinker blinker =
            new Blinker(new Runnable() {
        // Each run flips the current time between visible and invisible; blinkVisible starts
        // false, so the first run hides the text. The code that stops the blinker sets the view
        // visible again itself, because it may have stopped in the hidden phase.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so posts run on the main looper.
     */
    private final Handler mainHandler = new Handler();

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is on another playlist, so this screen
            // never shows another list's state.
            if (isPlayingThisPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignored.
                } else if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant; a null or an
                    // unknown name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateString);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Stopped resets the bar and time, shows play and stops blinking; the
                        // title is blanked unless it already reads no_track.
                        case Stopped: {
                            // Reset the seek bar and times and show the play button.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        case Preparing: {
                            // Show the track title and the pause button.
                            if (audioService != null) {
                                String statusText = audioService.getNowPlayingText();
                                setTrackTitle(statusText);
                            }
                            // Preparing already counts as playing for the buttons, so pause shows
                            // while the stream buffers.
                            updatePlayPauseButtons(true);
                            //Get rid of the blinking time.
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            //Set the current time text to zero.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Update the play time, show the pause button and stop blinking.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            // Show the play button and start blinking.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                // Only Paused starts the blinker; every other state stops it and
                                // makes the time visible.
                                blinker.start();
                            }
                            break;
                        }
                    }
                    // Runs after every handled state so the row indicators match the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    // Only a seek bar cached earlier by updateSeekBar or the Stopped case is
                    // moved; with none cached the position is dropped.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                            "com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Example: text "Tune" while the service is stopped and the title is not
                    // no_track becomes "", so a stopped player shows no title; null or empty text
                    // becomes the no_track string.
                    if (text != null && text.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.
                                            equals(getString(R.string.no_track))) {
                                        // Don't show now-playing text while stopped.
                                        text = "";
                                    }
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // Update UI to show an error message if one was provided.
                    String errorText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    // An error without a message leaves the title unchanged.
                    if (errorText != null) {
                        setTrackTitle(errorText);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // wasPlaying is checked before playlist is replaced: true when the service has
                    // no playlist or holds the same playlist as the old local one. It is true only
                    // when audioService was non-null here, which guards the later calls on it.
                    wasPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                // Set up the recycler.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands over the result through its static current playlist rather
                // than in the intent.
                Playlist newPlaylist = Audio291191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes win over whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    updateShuffleIcon(mode);
                    Playlist.RepeatMode loopMode = loadRepeatMode();
                    updateRepeatIcon(loopMode);
                    // The loaded playlist is written back, together with the modes just applied.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the bar after the hand-over so it reflects the new list's state.
                    updateSeekBar();
                    // Ensure we show the pause indicator when we're paused.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            // If we can't load the playlist, expand it instead.
            else if ("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded, for example one older than the requested
                // age, is rebuilt from the resources instead.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist =
                            audioService.getPlaylist();
                    wasPlaying = (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio291191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    updateShuffleIcon(mode);
                    Playlist.RepeatMode loopMode = loadRepeatMode();
                    updateRepeatIcon(loopMode);
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Failed to expand playlist contents.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the activity's
         * playlist, services and list through it.
         */
        Audio291191 activity;

        @Override
        protected final Object doInBackground(Object[] args)  {
            // Goes through every playlist item on the background thread, making the cache
            // service's per-item flags match the cache preferences, the files on disk and what the
            // service is playing. Returns whether anything changed, and the loop stops early once
            // the task is cancelled.
            boolean anyChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                boolean keepDownloaded = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // See if the audio service is playing this playlist.
                    AudioService audioService = activity.audioService;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist =
                            activity.playlist.isSamePlaylist(audioServicePlaylist);
                    AudioItem currentItem = (playingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean matchesAudioService = audioItem.isSameAs(currentItem);
                            String uri = audioItem.uri;
                            boolean cached = cacheService.hasItem(uri);
                            if (cached) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Clear the downloaded flag if downloads aren't kept or the
                                // file is no longer in the cache directory.
                                if (cacheItem.downloaded) {
                                    boolean setDownloaded = keepDownloaded;
                                    if (setDownloaded) {
                                        setDownloaded = isCachedFile(activity, uri);
                                    }
                                    if (!setDownloaded) {
                                        cacheService.setItemDownloaded(uri, false);
                                        anyChanges = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are downloaded; live streams stay queued.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !matchesAudioService)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // Update cached item status if it's the currently loaded track.
                            if (playingThisPlaylist && matchesAudioService) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        anyChanges = true;
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean cached = cacheService.hasItem(uri);
                            if (cached) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean setDownloaded = keepDownloaded;
                                    if (setDownloaded) {
                                        setDownloaded = isCachedFile(activity, uri);
                                    }
                                    if (!setDownloaded) {
                                        cacheService.setItemDownloaded(uri, false);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the Object-typed AsyncTask can carry it; onPostExecute unboxes it.
            return Boolean.valueOf(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled task's result is dropped, and the list is redrawn only when something
            // changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }



    /**
     * Handles binding to AudioService. On connect it stores the service, refreshes the bar, starts
     * the blinker when paused, and then reconciles playlists: an empty service gets this playlist,
     * and a service already on the same playlist lends its object to this screen so both share one
     * list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist receives this one without autoplay, so binding
                // alone never starts sound.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Give the service our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's copy if it's playing this same playlist.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // After this, playlist and the service's playlist are the same object,
                        // which setShuffleMode relies on to avoid shuffling twice.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // A play waiting for both the playlist and the service starts track 0 now that
                // both exist.
                if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            // The icons are set from the stored modes even when no playlist exists yet.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stores the cache service and asks it to use this activity's cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio291191_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistExpander = null;
        }
    };

    // Update the current time display while the audio player service is playing.
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends on its own when the service stops playing or when onStop clears
            // seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String formattedTime =
                                TimeFormatter.format(pos);
                        setCurrentTimeText(formattedTime);
                    } else {
                        seekBar.setProgress(pos);
                        String formattedTime = "0:00";
                        setCurrentTimeText(formattedTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    // Context menu groups.
    private static final int MENU_CATEGORY_SET_AS_RINGTONE = 1;
    /**
     * Group ids for context menu items; the item id carries the track position, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int MENU_CATEGORY_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_CATEGORY_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    private static final int MENU_CATEGORY_TRACK_INFO = 6;

    private static final int MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CATEGORY_DOWNLOAD = 12;
    private static final int MENU_CATEGORY_CANCEL_DOWNLOADING = 13;
    private static final int MENU_CATEGORY_PLAY = 14;
    private static final int MENU_CATEGORY_STREAM = 15;
    private static final int MENU_CATEGORY_PAUSE = 16;
    private static final int MENU_CATEGORY_STOP = 17;
    private static final int MENU_CATEGORY_REWIND = 18;
    private static final int MENU_CATEGORY_DELETE = 19;

    // IDs for dialogs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Used with the managed showDialog, onCreateDialog and onPrepareDialog calls; removing a
     * dialog makes the next showDialog create it afresh.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Play the track that was tapped in the list.
    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; any other position goes to playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. The track info entry appears only when the
        // item exists, and the ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // Set header to track name.
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                // Show track info.
                int order = 0;
                menu.add(MENU_CATEGORY_TRACK_INFO, position, order,
                        R.string.audio_context_menu_track_info);
            } else {
                // Show generic header.
                int id = R.string.audio_context_menu_title;
                menu.setHeaderTitle(id);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    int groupId = MENU_CATEGORY_SET_AS_RINGTONE;
                    int order = 0;
                    int titleId = R.string.audio_context_menu_ringtone;
                    menu.add(groupId, position, order, titleId);
                }
            }
            if (notificationMenuEnabled) {
                int groupId = MENU_CATEGORY_SET_AS_NOTIFICATION_SOUND;
                int order = 0;
                int titleId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, position, order, titleId);
            }
            if (alarmMenuEnabled) {
                int groupId = MENU_CATEGORY_SET_AS_ALARM_SOUND;
                int order = 0;
                int titleId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, position, order, titleId);
            }
            if (shareMenuEnabled) {
                int groupId = MENU_CATEGORY_SHARE;
                int order = 0;
                int titleId = R.string.audio_context_menu_share;
                menu.add(groupId, position, order, titleId);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291191_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Asks the shared checker with the "material" key whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    // Retry a pending ringtone request after the WRITE_SETTINGS permission screen returns.
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted permission retries the stored request through
        // setRingtoneWithPermission, which can still ask for the storage permission; without the
        // grant the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Reattempt the save.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    // Save the list position and playback state when the activity is paused.
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so returning to the screen restores the scroll
        // position.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    // Fill in dialogs before they are displayed.
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider line and text are shown or hidden together, depending
        // only on whether its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Use the track name if we have one. Use a generic title if not.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = trackInfoTitle;
                    if (titleText != null && titleText.length() > 0) {
                        titleView.setText(titleText);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Add artist name if we have it.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artistText = trackInfoArtist;
                if (artistText != null && artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Add album name if we have it.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                String albumText = trackInfoAlbum;
                if (albumText != null && albumText.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(albumText);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                // Add year if we have it.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                String yearText = trackInfoYear;
                if (yearText != null && yearText.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(yearText);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // Add shoutcast metadata if we have it.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastText = trackInfoShoutcast;
                if (shoutcastText != null && shoutcastText.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(shoutcastText);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                // Add description if we have it.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                String descriptionText = trackInfoDescription;
                if (descriptionText != null && descriptionText.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(descriptionText);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog's layout pass;
                            // scrolling before layout would have nothing to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Load the track info.
            final AudioItem audioItem = pendingTrackItem;
            // Each time the progress dialog is prepared, loading starts for the item in
            // pendingTrackItem. A stream's path ends in onTrackInfoLoaded, either directly or
            // through its listener; a file's in Audio291191_TrackInfoListener or, when its asset
            // cannot be opened, Audio291191_ShowInfoRunnable. With no item, the dialog is removed
            // instead.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        // Get stream metadata.
                        pendingTrackItem = audioItem;
                        MetadataTask.ResultListener listener = new Audio291191_MetadataListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    } else {
                        onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Read metadata from the audio file.
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new Audio291191_TrackInfoListener(this, audioItem);

                    // Asset tracks are opened through the asset manager; other tracks are read by
                    // uri with UrlInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor assetFileDescriptor = null;
                            String uri = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Example: folder "tracks" and uri "song.mp3" open the asset
                            // "tracks/song.mp3"; a null or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // A missing asset throws IOException, which clears the task fields and
                            // shows the info through a posted runnable instead.
                            assetFileDescriptor = getAssets().openFd(uri);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio291191_ShowInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed from a posted runnable
                // rather than while it is still being prepared, and a toast says so.
                if (mainHandler != null) {
                    mainHandler.post(new Audio291191_ToastRunnable(this));
                }
            }
        }
    }

    @Override
    // Check the current shuffle and repeat modes in their submenus.
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching each stored mode; any shuffle mode other than
        // SEQUENTIAL checks the on entry.
        SubMenu shuffleMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        SubMenu repeatMenu;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    // Called when requesting permissions.
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The track comes from pendingTrackIndex, stored when the flow began; the grant array is
        // empty when the prompt was cancelled, and any denial does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes handed to the superclass, so a stale request
        // can't be retried.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    // Reload or re-expand an expandable playlist when the activity comes back.
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: a playlist whose status is EXPANDED is expanded again,
        // and one whose status is SAVED is loaded if younger than 24*60*60*1000 = 86,400,000 ms,
        // one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
                schedulePlaylistLoad(maxAgeInMilliseconds);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps objects across a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    // Save track info and UI state.
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save track info over configuration changes (such as rotating the device).
        if (pendingTrackItem != null) {
            // The item being fetched is saved so onCreate can restart the fetch after recreation.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live dialog view so reopening after rotation keeps
                // the reader's place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);


    }

    @Override
    // Bind to the audio player service and register the broadcast receivers.
    protected void onStart() {
        super.onStart();
        playerType =
                PodcastPreferences.getPlayerType(this);
        // Binds only when no bind is active or already waiting; onServiceConnected completes it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent(START_PLAY_ACTION, null,
                    this, AudioService.class);
            audioIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up to receive broadcasts from audio player service.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            // Each filter also requires the default category on incoming broadcasts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291191.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the seek bar and play/pause buttons.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Saves here only when the manager is not already writing, so two writes to the same
            // file do not overlap.
            boolean asyncWrite = Audio291191_PlaylistManager.isSaving(this);
            if (!asyncWrite) {
                // The playlist manager isn't already saving, so save here.
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so later calls look the views up again and the seekUpdater chain stops.
        titleView = null;
        seekBar = null;
        // Remove the refresh progress indicator if it's visible.
        hideRefreshAction();
    }

    @Override
    // Called when a toolbarSwatch has been obtained from the toolbar image.
    protected void onToolbarSwatchReady(int toolbarSwatch, int accent) {
        // -1 means no swatch, leaving the controls' background as it was; the accent is applied
        // either way.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    // Set up the playback controls, the track list and the playlist.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set custom activity title.
        setToolbarTitle(R.string.Audio291191_activity_title);

        View musicControls =
                findViewById(R.id.music_controls);
        if (musicControls != null) {
            ViewStub stub = (ViewStub) musicControls;
            // The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
            // leaves the inflated root's own id in place.
            stub.setLayoutResource(R.layout.music_controls);
            int id = -1;
            stub.setInflatedId(id);
            View result = stub.inflate();
            if (result == null) {
                musicControls.setVisibility(View.GONE);
            }
        }


        // Play button -- show to start playing/streaming track. Hide if track already playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button -- show to pause. Hide when paused.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }



        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list shows one row per playlist item, laid out vertically by the linear layout
        // manager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Use the default source unless one was already set.
        if (sourceId == -1) {
            sourceId = ResourceHelper.getAppNameResId(this);
        }

        //Restore Show Track info dialog
        boolean restoreTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or a visible info dialog means the dialog must be
            // restored, which also changes how old a saved playlist may be.
            restoreTrackInfoDialog = (pendingTrackItem != null || this.showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //PLAYLIST
        expandPending = false;
        // When the manager is not already loading, the arrays decide: expandable playlists are
        // requested from the manager, plain ones are built here at once.
        if (!Audio291191_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.
                    isExpandable(this,
                            R.array.Audio291191_track_types,
                            R.array.Audio291191_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                if (!showingTrackInfo && !restoreTrackInfoDialog) {
                    // Reuse a saved playlist that is less than a day old.
                    long maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
                    // 24*60*60*1000 = 86,400,000 ms, so a saved file up to one day old is reused.
                    schedulePlaylistLoad(maxAgeInMilliseconds);
                } else {
                    // Track info dialog shown, so load the saved playlist whatever its age.
                    long MAX_AGE = 0;
                    schedulePlaylistLoad(MAX_AGE);
                }
            } else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so both paths produce the same playlist identity.
                builder.id = "Audio291191/playlist_773949_703316_291191";
                builder = builder.withResources(this,
                        R.array.Audio291191_track_files,
                        R.array.Audio291191_track_titles,
                        R.array.Audio291191_track_descriptions,
                        R.array.Audio291191_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                Playlist.ShuffleMode mode = loadShuffleMode();
                Playlist.RepeatMode loopMode = loadRepeatMode();
                builder.shuffleMode = mode;
                builder.repeatMode = loopMode;
                builder.className = getClass().getName();
                playlist = builder.build();

                setupRecyclerAdapter();
            }

        } else {
            // While the manager is already loading, a restored state keeps its saved flag; only a
            // fresh start recomputes it, and progress stays visible if expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.
                        isExpandable(this,
                        R.array.Audio291191_track_types,
                        R.array.Audio291191_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Playlist already expanding, so keep displaying the progress indicator.
            if (Audio291191_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }


        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation of the display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }



        // Applies the theme colours first; onToolbarSwatchReady may repaint later with a swatch
        // accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info view is inflated each time the dialog is created and kept in a field so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                View view = trackInfoView;
                builder.setView(view);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a recreated activity does not
                        // reopen a dialog the user closed.
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String text = getString(R.string.getting_track_info);
                progressDialog.setMessage(text);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a new one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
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
    // Set up the share and refresh action items.
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // share is already known to be non-null here; the icon and always-visible flag are
                // set on the toolbar item.
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and any progress requested
        // earlier is shown on it now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so it cannot call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    // Handle menu option selection.
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:{
                // This item always shows the no_current_track toast.
                int messageId = R.string.no_current_track;
                int length = Toast.LENGTH_LONG;
                Toast.makeText(this, messageId, length).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // From disable shuffle mode menu item.
                Playlist.ShuffleMode mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                // handled stays false for both shuffle items, so the superclass also receives
                // them.
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                // From enable shuffle mode menu item.
                Playlist.ShuffleMode mode =
                        Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // From Loop Off.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                // From Loop All.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // From Loop current song.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // From Refresh sources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // From Share.
                String trackInfo = "";
                // A prepared service supplies its now-playing text even when it plays another
                // playlist; the no_track text is never shared, and a remote item's uri is appended
                // after a space.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrackText =
                                getString(R.string.no_track);
                        if (!title.equals(noTrackText)) {
                            trackInfo = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else {
                    // Without a prepared service the share text comes from the local current item
                    // through buildListeningText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        trackInfo = buildListeningText(audioItem);
                    }
                }
                // Nothing to share falls back to listening to the app's own name.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Add data to the intent, the receiving app will decide what
                // to do with it.
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        // INVALID_POSITION is -1; every track position added by onCreateTrackContextMenu is 0 or
        // more.
        if (index != AdapterView.INVALID_POSITION) {
            int category = item.getGroupId();
            switch (category) {
                case MENU_CATEGORY_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                }
                case MENU_CATEGORY_SET_AS_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is requested first; once held, the storage
                        // permission flow and then the service follow.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_SET_AS_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_SET_AS_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackInfo = buildListeningText(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo =
                                            getString(R.string.listening_to,
                                                    ResourceHelper.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // Add data to the intent, the receiving app will decide what
                                // to do with it.
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                int messageId = R.string.error_could_not_get_selected_item;
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(this, messageId, duration).show();
                            }
                        } else {
                            int messageId = R.string.error_no_playlist;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, messageId, duration).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        // Make sure we're actually cacheable and not a live stream.
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded; the third
                        // download argument is true here and false for a plain download.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                String action = "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;
                }
                case MENU_CATEGORY_DOWNLOAD: {
                    if (playlist != null) {
                        // Make sure we're actually cacheable and not a live stream.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                String action = "com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_CANCEL_DOWNLOADING: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                }
                case MENU_CATEGORY_PLAY: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_STREAM: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_PAUSE: {
                    // Pause the track if it's the one playing.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and rewind act only on the current row of the playlist the
                        // service is playing; any other row is ignored.
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_STOP: {
                    // Stop the track if it's the one playing.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CATEGORY_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean updatedUI = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The current track seeks to 0 and its cached progress resets; any
                            // other row resets only its cached progress, and only when the cache
                            // service is connected.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            updatedUI = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updatedUI = true;
                        }
                        // Update the cached item progress indicators if we changed them.
                        if (updatedUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                case MENU_CATEGORY_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the connected cache service, or sends it a DELETE
                            // intent with the uri when not connected.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                String action = "com.melnedex.pbdsmguiyw.AudioCache.action.DELETE";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

            }
        }
        // Items whose index is INVALID_POSITION, or whose group matches no case, go to the
        // superclass.
        return handled || super.onContextItemSelected(item);
    }

}
