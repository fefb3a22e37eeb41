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

/**
 * Shows a playlist of audio tracks with playback controls.
 */

public class Audio291142 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Created in onCreate and attached to recyclerView; refreshPlaylistAdapter scrolls it to the
     * saved KEY_LAST_LIST_INDEX, and savePlaybackPreferences reads its first fully visible
     * position.
     */
    protected LinearLayoutManager   layoutManager;
    /**
     * Also lowercased by getAnalyticsEventName, so the event name it builds is "audio_event".
     */
    private static final String     ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
    /**
     * Created with the activity, so posted runnables run on the UI thread; showTrackInfo and the
     * asset failure path use it to move dialog work off task callbacks.
     */
    private final Handler           handler = new Handler();
    /**
     * Assigned in onCreate; playTrackAt, the receivers and several menu handlers call getAdapter
     * on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView          recyclerView;

    // Constants used for context menu.
    private static final int CONTEXTMENU_RINGTONE =  1;
    /**
     * Each value is used as a context menu group id, while the item id of each entry carries the
     * playlist index; onContextItemSelected switches on the group and reads the index from the
     * item id.
     */
    private static final int CONTEXTMENU_NOTIFICATION = 2;
    private static final int CONTEXTMENU_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACKINFO = 6;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD_BUT_DONT_PLAY = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_RESUME = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_RESET = 18;
    private static final int CONTEXTMENU_DELETE_CACHE = 19;

    // Dialogs
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * DIALOG_TRACKINFO is the info dialog with the track details; DIALOG_WINDOW_ABOUT is the
     * indeterminate progress dialog shown while the info is fetched (see onCreateDialog).
     */
    private static final int DIALOG_WINDOW_ABOUT = 3;

    // Permission request codes
    private static final int PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * These codes serve as the permission request code and as pendingPermissionCode, so
     * onRequestPermissionsResult and requestStorageAndSetRingtone can map each one back to a
     * RingtoneManager sound type.
     */
    private static final int PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    // Request code for the write settings screen.
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // State keys
    private static final String KEY_PENDING_TRACKINFO_ITEM = "GettingTrackInfo";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate so that the track info
     * dialog, the refresh indicator state and the status text survive recreation.
     */
    private static final String KEY_SHOWING_TRACKINFO_DIALOG = "ShowingTrackInfo";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML_RESULT = "LastBad7Html";
    /**
     * These three keys are not Bundle keys: savePlaybackPreferences writes them to the activity's
     * own preferences file, and refreshPlaylistAdapter reads KEY_LAST_LIST_INDEX back from it.
     */
    private static final String KEY_CURRENT_PLAYLIST_INDEX = "currentTrack";
    private static final String KEY_CURRENT_PLAYBACK_STATE = "playerState";
    private static final String KEY_LAST_LIST_INDEX = "listIndex";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Miscellaneous
    int                 defaultColor = -1;
    /**
     * Set from onToolbarSwatchReady only when the swatch color is not -1; it becomes the
     * background of the music controls.
     */
    private int         toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitleText; receivers compare it against the no_track
     * string, and it is saved under KEY_STATUS_TEXT.
     */
    private String      statusText;
    /**
     * Tint for the active controls and text; applyThemeColors replaces this initial value, unless
     * it gets -1 and the toolbar theme attribute does not resolve.
     */
    private int         foregroundColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their off state; applyThemeColors sets it to the
     * theme's secondary text color, or to foregroundColor when the theme does not resolve.
     */
    private int         inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceStarted is set before bindService, so
     * a second onStart before the connection arrives does not bind again; onStop clears both only
     * when bound.
     */
    private boolean     serviceBound = false;
    private boolean     serviceStarted = false;
    private TextView    trackTitleView;
    /**
     * These flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the matching group; showShareAction controls the toolbar share
     * item.
     */
    private boolean     showRingtoneOption = true;
    private boolean     showNotificationOption = true;
    private boolean     showAlarmOption = true;
    private boolean     showShareOption = true;
    private boolean     showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar     seekBar;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    /**
     * Flipped by each blinker tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean     blinkVisible = false;
    /**
     * Set by audioServiceConnection; most playback paths check it for null, because commands are
     * only sent once the service has connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item; it is true
     * when the playlist is expandable.
     */
    private boolean                         needRefreshAction;
    /**
     * Computed in onCreate from the track type and file arrays, and saved in the Bundle; onRestart
     * and onStop act only when it is true.
     */
    private boolean                         playlistExpandable;

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable passes it the activity
     * and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // The playlist shown by this activity.
    private Playlist               playlist;

    // Retained instance state.
    private MenuItem               refreshMenuItem;
    /**
     * True when showRefreshAction ran before the menu existed; onCreateOptionsMenu replays the
     * animation once refreshMenuItem is found, and hideRefreshAction clears it.
     */
    private boolean                progressWhenReady;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean                refreshPending;
    /**
     * Set when the activity hands out a non-configuration instance and cleared in onPause.
     */
    private boolean                retainingInstance;
    /**
     * True from the moment showTrackInfo posts the info dialog until OK or cancel; onCreate reads
     * it back to choose a zero maximum age when reloading the playlist.
     */
    boolean                        showingTrackInfo;
    /**
     * The item whose info is being fetched; the context menu sets it, onPrepareDialog consumes it,
     * and it is saved as a Parcelable, so a recreated activity knows a fetch was in progress.
     */
    AudioItem                      pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask                  trackInfoTask;
    /**
     * Compared by isNewHtml; live stream URLs equal to it skip the metadata fetch. It is volatile
     * because task code may touch it from another thread, and it is saved in the Bundle.
     */
    volatile String                lastBadHtml;
    /**
     * The trackInfo* strings are written by fillTrackInfo, rendered by onPrepareDialog, and saved
     * and restored so the dialog can be rebuilt after recreation.
     */
    String                         trackInfoTitle;
    String                         trackInfoAlbum;
    String                         trackInfoArtist;
    String                         trackInfoYear;
    String                         trackInfoShoutcast;
    String                         trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for new info, read from the
     * scroll view in onSaveInstanceState, and reapplied by a posted scrollTo.
     */
    int                            trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog looks up its child views and
     * onSaveInstanceState reads the scroll view from it.
     */
    private View                   trackInfoView;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int                    lastRotation = -1;
    /**
     * -1 means no sound request is pending. Otherwise these hold the request code and playlist
     * index across the choice dialog, the settings screen and the permission request.
     */
    private int                    pendingPermissionCode = -1;
    private int                    pendingItemIndex = -1;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the previous
     * one instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Cache service state: cacheServiceConnection sets audioCacheService and cacheBound,
     * isCachedFileAvailable and the context menu use the service, and onStop cancels cacheTask.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheRefreshTask cacheTask;
    private CacheSession cacheListener;

    // Preferences
    private PlayerType         playerType = PlayerType.STREAM;

    // Notifications
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    //
    // Returns the title for Analytics.
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Resolved from resources on each call, so it follows the current locale.
        return getString(R.string.Audio291142_activity_title);
    }

    //
    // Returns the class name for Analytics.
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //
    // Formats a string to be shared that lists the current track.
    private String formatTrackTitle(AudioItem item)
    {
        // Returns the listening_to template filled with an empty string when the item is null or
        // has neither title nor URL.
        String trackTitle = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                // Each part counts only when it is non-null and non-empty, so an empty album
                // string is treated the same as a missing one.
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                trackTitle = item.title;


                // Joins the parts present in album, artist, year order. For example, title "Song"
                // with album "A" and year "1999" but no artist gives "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += item.album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + item.artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + item.year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += item.artist;
                        if (hasYear)
                        {
                            trackTitle += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += item.year;
                    }

                    trackTitle += ")";
                }

                // Remote items get their URL appended after a space, so the shared text points at
                // the stream or file.
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            }
            else
            {
                // Without a title, the URL alone is used, and the album, artist and year are
                // ignored.
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    trackTitle = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, so it is not empty even when
        // trackTitle is.
        return getString(R.string.listening_to, trackTitle);
    }

    //
    // Prompts the user for storage permission if necessary, then sets the specified item as a sound file.
    // If the permission is missing, requests it and continues when the request is resolved.
    private void requestStorageAndSetRingtone(int requestId, final int itemIndex)
    {
        // Stored before the permission check, so the rationale dialog and
        // onRequestPermissionsResult can find the request after the asynchronous step.
        pendingPermissionCode = requestId;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before; the app then explains why
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            switch (i)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field rather than requestId, since the field is
                                    // what the permission callback and the negative and cancel
                                    // paths manage.
                                    ActivityCompat.requestPermissions(Audio291142.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request, so a later settings or
                                    // permission callback does nothing.
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation is needed; the answer arrives in onRequestPermissionsResult,
                // which finishes the request using pendingItemIndex.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        }
        else
        {
            // Permission is already granted, so the sound is set at once; unknown codes fall
            // through and only clear the pending fields.
            switch (requestId)
            {
                case PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    //
    // Sends a command to the PlaylistManager to load the playlist JSON file.
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Load the playlist file
        Intent intent = new Intent(
            "com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.action.LOAD", null, this, Audio291142_PlaylistManager.class);
        // The manager reads this JSON file unless it is older than maxAgeMillisecs; it reports
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
        // expandPlaylist.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291142_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    //
    // Fills the track info fields from an audio item, the optional stream metadata and the
    // optional tags of a file or asset.
    private void fillTrackInfo(AudioItem trackInfo, StreamMetadata metadata, TrackInfo tags)
    {
        // No metadata, or the value of StreamMetadata.empty(), clears trackInfoShoutcast, which
        // makes onPrepareDialog hide that section.
        if (metadata == null || metadata == StreamMetadata.empty())
        {
            trackInfoTitle = trackInfo.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                // The stream's song title goes below the item title after a blank line; for
                // example "Radio" and "Song" give "Radio", an empty line, then "Song".
                trackInfoTitle = trackInfo.title + eol + eol + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = trackInfo.title;
            }

            // Any non-zero status value shows the online text. The following lines list current
            // and unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = (metadata.status != 0
                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // Artist, album and year come from the tags. Without them they are cleared, so their
        // sections in the dialog are hidden. The description comes from the item.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = trackInfo.description;
    }

    //
    // Replaces the progress dialog with the track info dialog for a single item.
    private void showTrackInfo(final AudioItem trackInfo, final StreamMetadata metadata, final TrackInfo tags)
    {
        // Cleared before posting, so the progress dialog's cancel listener no longer cancels a
        // finished task, and onSaveInstanceState does not save the item as pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Task callbacks can arrive off the UI thread, so the dialog switch is posted to the
            // handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again.
                    removeDialog(DIALOG_WINDOW_ABOUT);
                    fillTrackInfo(trackInfo, metadata, tags);
                    // New info starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(trackInfo.uri);
                }
            });
        }
    }

    //
    // Updates the shuffle indicator.
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other
            // mode restore the plain shuffle icon with the inactive tint.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    btn.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Sets the shuffle mode on both playlists, updates the indicator and stores the mode.
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // The activity's playlist takes the mode first and is reshuffled right away, and the
            // adapter is notified so the list shows the new order.
            playlist.shuffleMode = shuffleMode;

            // If shuffling, shuffle the playlist as well.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the same mode. It may be the same object as playlist after
        // onServiceConnected, and hasSameOrder then keeps it from being shuffled a second time.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the playlist for the service only if it doesn't already hold the same tracks.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if (playlist != null)
                {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persist the shuffle state.
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor settings = prefs.edit();
            if (settings != null)
            {
                settings.putString("PLAYLIST_MODE", shuffleMode.name());
                settings.commit();
            }
        }

        // Options menu calls pass null, so only the toolbar toggle shows a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    //
    // Updates the repeat indicator.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
            // with foregroundColor; OFF and any other mode use the plain icon with the inactive
            // tint.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Sets the repeat mode, updates the indicator and stores the mode.
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message)
    {
        // The service takes the mode through its setter, while the activity's playlist field is
        // set directly; both are needed because they may be different playlist objects.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Persist the repeat state.
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor settings = prefs.edit();
            if (settings != null)
            {
                settings.putString("REPEAT_MODE", repeatMode.name());
                settings.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    //
    // Shows a dialog with OK and Cancel buttons.
    private void showChoiceDialog(String message, DialogInterface.OnClickListener okCallback,
        DialogInterface.OnCancelListener cancelCallback)
    {
        // Both buttons use okCallback, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelCallback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okCallback)
            .setNegativeButton(android.R.string.cancel, okCallback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    //
    // Shows the pause button while playing, otherwise the play button.
    private void updatePlayPauseButtons(boolean fade)
    {
        // The pause button shows only when fade is true and the service plays this playlist. For
        // example, fade true while the service plays another playlist still shows play.
        boolean playerActive = fade && isServicePlayingPlaylist();
        if (playButton == null)
        {
            // Button references are cached lazily, because this can run before or after onCreate
            // has looked them up.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playerActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playerActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Returns whether the cached file for the specified item exists.
    private boolean isCachedFileAvailable(String fileName)
    {
        // Evaluated left to right, so getItemPath is called only when the cache service is bound
        // and the name is non-empty; the file must also exist on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    //
    // Returns whether the specified HTML differs from the last bad result.
    private boolean isNewHtml(String html)
    {
        // Null input is never new. When lastBadHtml is null, any non-null string counts as new,
        // because equals(null) is false.
        boolean result = false;

        if  (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                result = true;
            }
        }

        return result;
    }

    //
    // Asks the user to allow writing system settings, then opens the settings screen.
    // The request is continued in onActivityResult().
    private void requestWriteSettingsAndSetRingtone(int requestId, final int itemIndex)
    {
        // Stored first, so onActivityResult can resume the same request once the user comes back
        // from the settings screen.
        pendingPermissionCode = requestId;
        pendingItemIndex = itemIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    switch (i)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system "modify system settings" page for this package; the
                            // result comes back in onActivityResult under
                            // REQUEST_CODE_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    //
    // Hands the playlist to the audio service, keeping the current track if the service plays the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until the service is bound, or when there is no new playlist to hand over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Compared against the activity's current playlist, not newPlaylist: if the
                // service already holds that playlist, index repair is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service plays a different playlist, so it keeps its own and newPlaylist
                    // is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept while the new playlist holds the item being
                    // played at it. Otherwise that item is looked up in the new playlist, first as
                    // the same item and then by URL. With no current item the index stays -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state lets the list and buttons show the service's real
                // state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service then plays from newPlaylist, with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //
    // Shows a toast message.
    private void showToast(String statusText)
    {
        // Null or empty messages are ignored without creating a toast.
        if ((statusText != null) && (statusText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    //
    // Configures UI for custom colors.
    private void applyThemeColors(int color)
    {
        // -1 asks for the toolbar theme's text color. If the theme can't be resolved,
        // foregroundColor keeps its previous value.
        if (color == -1)
        {
            // With color -1, the text color of the theme named by the toolbar_theme attribute is
            // used; a resolve result of 0 means that attribute is absent.
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else
        {
            foregroundColor = color;
        }

        // Starts from the foreground color, so inactiveColor equals it when no toolbar theme
        // resolves; otherwise it takes the theme's secondary text color, with foregroundColor as
        // fallback.
        inactiveColor = foregroundColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), foregroundColor);
        }

        // Playback buttons and time and title text take the foreground tint.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(foregroundColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(foregroundColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later re-tint whichever mode is on.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(foregroundColor);
        }
    }

    //
    // Sets the audio item at the specified index as a system sound.
    private void setItemAsSound(int index, int notificationType)
    {
        // Writing a sound file needs mounted external storage; otherwise a toast names the sound
        // type that could not be set.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    // Live streams have no file to copy, so they are refused.
                    if (audioItem.type.isLiveStream())
                    {
                        // Can't set a live stream as a sound.
                        int duration = Toast.LENGTH_LONG;
                        final Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(notificationType)), duration);
                        toast.show();
                    }
                    else
                    {
                        // isNonGsmPhone is true when the device has a phone radio. Without one,
                        // only ringtones are refused; notification and alarm sounds still go
                        // ahead.
                        if (!isNonGsmPhone() && (notificationType == RingtoneManager.TYPE_RINGTONE))
                        {
                            int duration = Toast.LENGTH_LONG;
                            final Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, duration);
                            toast.show();
                        }
                        else
                        {
                            // SetRingtoneService does the copying and registration. It gets the
                            // item, the playlist folder for asset paths and the RingtoneManager
                            // type, and reports back by RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", notificationType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    // An invalid index leaves audioItem null and shows this error.
                    int duration = Toast.LENGTH_LONG;
                    final Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, duration);
                    toast.show();
                }
            }
            else
            {
                int duration = Toast.LENGTH_LONG;
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                toast.show();
            }
        }
        else
        {
            int duration = Toast.LENGTH_LONG;
            final Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(notificationType)), duration);
            toast.show();
        }
    }

    //
    // Sets the total time view, using the text specified.
    private void setTotalTimeText(String text)
    {
        // The view is looked up lazily and cached.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    //
    // Plays a track.
    // Note that this is different from 'selecting' the track (the track may be selected but not playing).
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The current index is set before the playlist is handed over, so the service and the
            // list agree on the selected track.
            playlist.setCurrentIndex(index);
        }

        RecyclerView listView = recyclerView;
        // The adapter is assumed to be a PlaylistAdapter. With no adapter or no item at the index,
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null))
        {
            // Hands over the activity's playlist and turns autoplay off; the track index travels
            // as the TRACK_INDEX extra of the play command.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar refresh the now-playing
            // text, because it sets the title only when this reference is null.
            trackTitleView = null;

            // When unbound, the same intent is also used to bind; the connection callback then
            // updates the seek bar. When already bound, it is updated here.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    //
    // Service connection for the audio service that sets content view fields when connected.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and the service instance comes from its
            // serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the seek bar so the duration can display properly.
            updateSeekBar();
            isSeekTraceEnabled();

            // When paused, the blinker is stopped so the time label stops toggling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                stopBlinker();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes the activity's playlist, with autoplay set from
                // isCacheSyncEnabled, which returns false.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                    isCacheSyncEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                isCacheSyncEnabled();

                // A pending refresh starts the first track once the service is available.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons are re-tinted from the stored modes, because applyThemeColors left both
            // indicators inactive.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    //
    // Service connection for the audio cache service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once bound, the cache service is asked to load this activity's cache file through
            // requestPlay.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.requestPlay("Audio291142_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Drops the session listener together with the binding.
            cacheBound = false;
            cacheListener = null;
            isCacheSyncEnabled();
        }
    };

    //
    // Sets the current time view, using the text specified.
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    //
    // Formats an analytics event string.
    private static String getAnalyticsEventName()
    {
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    //
    // Constant switches; these always return the same value.
    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    private static boolean isSeekTraceEnabled()
    {
        return false;
    }

    private static boolean isSeekUpdateEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTraceEnabled()
    {
        return true;
    }

    //
    // Returns the name of a notification sound type.
    private String getSoundTypeName(int type)
    {
        String result = "";
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    //
    // Sets the "now playing" view at the top of the screen, using the text specified.
    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // compared by the receivers.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    //
    // Asks the PlaylistManager to expand the playlist and save it afterwards.
    private void expandPlaylist()
    {
        // The application context is used so the intent does not hold the activity.
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio291142_PlaylistManager.class);

        // Build a playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio291142/playlist_773949_703316_291142";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // The manager reads its input from this static current-playlist slot, so it must be set
        // before startService.
        Audio291142_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291142_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291142_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291142_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291142_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291142_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, so the next
        // loadPlaylist can read it.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays until the receiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    //
    // Sets the playlist as the adapter for the view.
    private void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap the playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(Audio291142.this,
                    Audio291142.this, Audio291142.this,
                    playlist, R.layout.audio_list_row_audio291142));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt(KEY_LAST_LIST_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If playback is pending, start it
            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    //
    // Returns the current repeat mode.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        // The stored preference wins, with OFF as default; the fallbacks below apply only if no
        // preferences object is returned.
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                // Fallback order: the activity's playlist, then the service, then OFF.
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    //
    // Returns the current shuffle mode.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        // Same precedence as getRepeatMode, with SEQUENTIAL as default.
        SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    //
    // Saves the list position and the playback state.
    private void savePlaybackPreferences()
    {
        if (layoutManager != null)
        {
            // Preserve the last list position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LAST_LIST_INDEX, index);

                    // Preserve state of the player.
                    if (playlist != null)
                    {
                        // The playback state is stored as its enum name, together with the current
                        // index, which may be -1.
                        editor.putString(KEY_CURRENT_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_PLAYLIST_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //
    // Returns whether the audio service plays this activity's playlist.
    private boolean isServicePlayingPlaylist()
    {
        // True only when the service is bound, there is a playlist, and isSamePlaylist matches it
        // with the service's playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //
    // Returns whether settings can be written on this device.
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 the permission is granted at install time, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    //
    // Starts the blinking of the current time view.
    private void startBlinker()
    {
        // Needs the time label, which is set by the first setCurrentTimeText; the label is made
        // visible as the blink starts.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Tests whether the device has a phone radio. Also returns true if the telephony service is missing.
    private boolean isNonGsmPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // True when the device has a phone radio of any type, or when no telephony service is
        // returned.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //
    // Starts the refresh animation.
    private void showRefreshAction()
    {
        // The refresh item's expanded action view serves as the progress animation; without the
        // menu yet, progressWhenReady records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    //
    // Stops the refresh animation.
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in all cases, so a menu created later does not restart the animation.
        progressWhenReady = false;
    }

    //
    // Resets the seek bar and the current time.
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        // The time label is reset along with the bar.
        setCurrentTimeText("0:00");
    }

    //
    // Updates the seek bar position, labels, and drawables for playing, stopped, and paused states.
    private void updateSeekBar()
    {
        // Looked up on each call, because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; for any other
            // playlist it is disabled and left as it is.
            if ((audioService != null) && isServicePlayingPlaylist())
            {
                // The service is running
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's range is the track duration, so progress values are the positions
                    // the service reports.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 with an empty bar.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater takes over the updates once per second.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Not prepared yet, so the bar is emptied but stays enabled.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; programmatic setProgress calls from the updater
                        // and receivers have fromUser false. The label follows the drag even if
                        // the service plays another playlist.
                        if (fromUser && (audioService != null))
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    //
    // Saves the playlist as a JSON file.
    private void savePlaylist()
    {
        // The manager saves whatever is in the static slot, so setCurrentPlaylist must precede
        // startService; completion is broadcast as PLAYLIST_SAVED.
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.action.SAVE", null,
            this, Audio291142_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291142_playlist.json");
        Audio291142_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //
    // Stops the blinking of the current time view.
    private void stopBlinker()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    //
    // Updates the shuffle and repeat indicators from the stored modes.
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    //
    // Updates the seek bar every second while the service is playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself one second later only while the service is playing, so updates
            // stop once playback pauses or stops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Position -1 is passed to the bar as it is, while the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    isSeekTraceEnabled();
                }
            }
        }
    };

    //
    // Toggles the visibility of the current time view on each blink.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows the label if blinkVisible was set and hides it otherwise, then flips
            // the flag.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    //
    // Synchronizes the cache states of the playlist items with the player state.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Audio291142 activity;

        //
        // Runs in a background thread.
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean result = false;

            // Without both a playlist and a cache service there is nothing to sync, and the result
            // stays false.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            else
            {
                // saveDownloaded keeps downloaded files only while caching is enabled;
                // downloadQueued lets queued items start downloading.
                boolean saveDownloaded = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, no item can be current here, so
                    // AudioItem.empty() stands in for the current item.
                    boolean isLocalPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isLocalPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    // Loop through the playlist
                    int playlistCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < playlistCount; ++i)
                    {
                        // Checked each iteration, so cancel(true) from onStop stops the loop at
                        // the next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem item = activity.audioCacheService.getItem(fileName);

                                // A downloaded item is kept only if caching is allowed and the file is still there.
                                if (item.downloaded && !(saveDownloaded && activity.isCachedFileAvailable(fileName)))
                                {
                                    activity.audioCacheService.setItemDownloaded(fileName, false);
                                    result = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only if automatic download is on
                                // and they are cacheable and not live.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on a non-current item is
                                    // reset to STOPPED.
                                    if (!isLocalPlaylist || !currentTrack)
                                    {
                                        // Mark the item as stopped.
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Mark the current track with the player state.
                            if (isLocalPlaylist && currentTrack)
                            {
                                // The current track takes STREAMING or PLAYING from the service,
                                // or PAUSED; a stopped service leaves its cache state unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are checked, and play
                    // states are left as they are.
                    int playlistCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < playlistCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fileName)
                                && activity.audioCacheService.getItem(fileName).downloaded
                                && !(saveDownloaded && activity.isCachedFileAvailable(fileName)))
                            {
                                activity.audioCacheService.setItemDownloaded(fileName, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            // True when any item's cache state changed; onPostExecute then redraws the list.
            return result;
        }

        //
        // Runs in the UI thread.
        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task leaves the list as it is.
            if (!isCancelled() && ((Boolean)result))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView recyclerView = activity.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        //
        // Runs in the UI thread.
        @Override
        protected void onCancelled()
        {
        }
    }

    //
    // Receives the metadata loaded for a local or asset track and shows it.
    private static class Audio291142TrackInfoListener implements TrackInfoListener
    {
        /**
         * Holds the activity strongly; showTrackInfo posts the dialog switch to the activity's
         * handler.
         */
        private final Audio291142 activity;
        private final AudioItem trackInfo;

        public Audio291142TrackInfoListener(Audio291142 activity, AudioItem trackInfo)
        {
            this.activity = activity;
            this.trackInfo = trackInfo;
        }

        @Override
        public void onTrackInfo(TrackInfo result)
        {
            // Local and asset items have no stream metadata, so only tags are passed.
            activity.showTrackInfo(trackInfo, null, result);
        }
    }

    //
    // Receives the metadata loaded for a stream and shows it.
    private static class StreamTrackInfoListener implements MetadataTask.ResultListener
    {
        private final Audio291142 activity;
        private final AudioItem trackInfo;

        public StreamTrackInfoListener(Audio291142 activity, AudioItem trackInfo)
        {
            this.activity = activity;
            this.trackInfo = trackInfo;
        }

        @Override
        public void onMetadata(StreamMetadata result)
        {
            // The result supplies the stream title and listener counts.
            activity.showTrackInfo(trackInfo, result, null);
        }

        @Override
        public void onError(String html, int code)
        {
        }
    }

    //
    // Shows the basic track info when the asset could not be opened.
    private static class TrackInfoFailureRunnable implements Runnable
    {
        private final Audio291142 activity;
        private final AudioItem trackInfo;

        public TrackInfoFailureRunnable(Audio291142 activity, AudioItem trackInfo)
        {
            this.activity = activity;
            this.trackInfo = trackInfo;
        }

        // Runs in the UI thread.
        @Override
        public void run()
        {
            // Null metadata and tags leave only the item's title and description for the dialog.
            activity.showTrackInfo(trackInfo, null, null);
        }
    }

    //
    // Runs when the track info dialog is prepared without a pending item.
    private static class NoPendingTrackRunnable implements Runnable
    {
        public NoPendingTrackRunnable(Audio291142 activity)
        {
        }

        @Override
        public void run()
        {
            // Without a pending item there is nothing to retrieve.
        }
    }

    //
    // BroadcastReceiver for AudioService.
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // screen's playback does not change these views.
            if (isServicePlayingPlaylist())
            {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action))
                {
                    String playerStateText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; a missing or unknown value
                    // is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(playerStateText);
                    if (playbackState == null)
                    {
                        return;
                    }

                    // Update the views.
                    switch (playbackState)
                    {
                        // Preparing: the title shows the new track, pause is shown and the time
                        // blinks from 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinker();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped: clears the title unless it already shows the no_track text,
                        // then shows play with the time blinking at 0:00.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinker();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitleText("");
                            }
                            break;

                        // Playing: updateSeekBar sets the range and schedules progressUpdater.
                        case Playing:
                            isSeekUpdateEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinker();
                            break;

                        // Paused: shows play and stops the blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            break;

                        default:
                            break;
                    }

                    // Update the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing extra is treated as position 0.
                        int currentPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        isSeekTraceEnabled();
                    }
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isNowPlayingTraceEnabled();

                    // Update the status field.
                    String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. While the service is stopped, a title
                    // that is not no_track is cleared instead; for example, "Song" while stopped
                    // becomes "".
                    if ((text != null) && (text.length() != 0))
                    {
                        if (audioService != null)
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                {
                                    text = "";
                                }
                            }
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitleText(text);
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do.
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the now-playing text; a null message is ignored.
                    String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    //
    // BroadcastReceiver for AudioCacheService.
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    //
    // BroadcastReceiver for SetRingtoneService.
    //
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //
    // BroadcastReceiver for PlaylistManagerService.
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Successfully loaded new music playlist
                boolean isPlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves the loaded playlist in its static slot.
                Playlist basePlaylist = Audio291142_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null)
                {
                    playlist = basePlaylist;
                    // Stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Saved back so the file holds the current modes.
                    savePlaylist();

                    // A service that was on this playlist, or on none, takes the new instance.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isSeekUpdateEnabled();
                    updateSeekBar();
                    isSeekTraceEnabled();
                    // A paused service on this playlist stops the blinker so the time holds still.
                    if ((audioService != null) && isServicePlayingPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        stopBlinker();
                    }

                    isCacheSyncEnabled();
                }
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file, for example missing or older than the maximum age, so the
                // playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Successfully expanded the music playlist
                boolean isPlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist basePlaylist = Audio291142_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null)
                {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheSyncEnabled();
                }

                // The indicator is hidden even when no playlist was found in the slot.
                hideRefreshAction();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Unable to process playlist expansion - hide the activity
                // indicator and continue.
                String playlistManagerStatus = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING hides
                    // the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistManagerStatus);
                    switch (status)
                    {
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

    //
    // Implementation of PlaylistAdapter.TrackClickListener.
    //
    @Override
    public void onTrackClick(final int index)
    {
        // Negative indexes are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    //
    // Implementation of PlaylistAdapter.TrackMenuListener.
    //
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int index)
    {
        // Nothing is added for an invalid index, so no menu entries appear.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Track info is offered only when the item exists; otherwise a generic header is
                // shown.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_TRACKINFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone appears only on devices with a phone radio, matching the check in
            // setItemAsSound.
            if (showRingtoneOption && isNonGsmPhone())
            {
                menu.add(CONTEXTMENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(CONTEXTMENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(CONTEXTMENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(CONTEXTMENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    //
    // Handler for context menu requests. Dispatches requests to the current playlist.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        // The item id is the playlist index set in onCreateTrackContextMenu; -1 goes to the base
        // class.
        final int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case CONTEXTMENU_SHARE:
                {
                    Intent intent = null;
                    if (showShareOption)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String shareItemText = formatTrackTitle(audioItem);
                                // Empty share text falls back to the listening_to template with
                                // the app name.
                                if (shareItemText.length() == 0)
                                {
                                    shareItemText = getString(R.string.listening_to,
                                        ResourceHelper.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareItemText);
                            }
                            else
                            {
                                int duration = Toast.LENGTH_LONG;
                                final Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, duration);
                                toast.show();
                            }
                        }
                        else
                        {
                            int duration = Toast.LENGTH_LONG;
                            final Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, duration);
                            toast.show();
                        }
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    break;
                }

                // Write-settings access comes first: without it, the settings screen is shown and
                // onActivityResult continues with the storage step; with it, the storage
                // permission path runs.
                case CONTEXTMENU_RINGTONE:
                    if (showRingtoneOption)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                index);
                        }
                        else
                        {
                            requestWriteSettingsAndSetRingtone(PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                index);
                        }
                    }
                    break;

                case CONTEXTMENU_NOTIFICATION:
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                index);
                        }
                        else
                        {
                            requestWriteSettingsAndSetRingtone(PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                index);
                        }
                    }
                    break;

                case CONTEXTMENU_ALARM:
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                index);
                        }
                        else
                        {
                            requestWriteSettingsAndSetRingtone(PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                index);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch.
                case CONTEXTMENU_TRACKINFO:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // The info is retrieved when the progress dialog is prepared.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WINDOW_ABOUT);
                        }
                    }
                    break;

                case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // A live stream can't be downloaded.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                // A bound cache service is called directly; otherwise an intent
                                // starts the service with the URL and the AUTOPLAY flag.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    // Request the track to be played after the file is available.
                                    Intent downloadIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Same as download-and-play, but with autoplay off.
                case CONTEXTMENU_DOWNLOAD_BUT_DONT_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // A live stream can't be downloaded.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    // Request the track to be cached but not played.
                                    Intent downloadIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; otherwise nothing happens.
                case CONTEXTMENU_CANCEL_DOWNLOAD:
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_PAUSE:
                    if (audioService != null)
                    {
                        // Pause acts only when the service plays this playlist and the entry is the
                        // current one; otherwise nothing happens. Stop follows the same rule.
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_STOP:
                    if (audioService != null)
                    {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_RESET:
                    // Returns this item to the start position.
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean resetItem = false;
                            // For the item playing now, the service seeks to 0 and the cached
                            // progress is reset; for other items only the cached progress is
                            // reset, which needs the cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                                resetItem = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                resetItem = true;
                            }

                            // The list is redrawn only if something was reset.
                            if (resetItem)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Play and resume both restart the item through playTrackAt.
                case CONTEXTMENU_PLAY:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXTMENU_RESUME:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Deletes through the bound cache service, or sends a DELETE intent when unbound.
                case CONTEXTMENU_DELETE_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                // Request the cached file to be deleted.
                                Intent deleteIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    //
    // Overrides Activity.onActivityResult().
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system settings screen; the result code is ignored and the permission
        // is checked again.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // Repeat the request for ringtone.
            if (canWriteSettings())
            {
                // Continues to the storage permission step for the same sound type and item.
                if ((pendingPermissionCode != -1) && (pendingItemIndex != -1))
                {
                    requestStorageAndSetRingtone(pendingPermissionCode, pendingItemIndex);
                }
            }
            else
            {
                // No action possible; clear the pending fields.
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every request code is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Overrides Activity.onBackPressed().
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //
    // Overrides AndromoActivity.setContentView().
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //
    // Overrides AndromoActivity.isDetailActivity().
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //
    // Handles clicks on the player controls.
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands the playlist to the service and plays its current index, or 0 with no
            // playlist; nothing happens before the service connects.
            if (id == R.id.play)
            {
                // Start the player by starting the service and sending a play command.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause the player by starting the service and sending a pause command.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stop the player by starting the service and sending a stop command.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Go back in the playlist, through the service if it plays this playlist.
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Without the service on this playlist, only the selection moves and the list
                    // is redrawn; nothing plays.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        int duration = Toast.LENGTH_LONG;
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next follows the same rule as previous, advancing locally with the MANUAL reason
                // when the service plays another playlist.
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        int duration = Toast.LENGTH_LONG;
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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

    //
    // Overrides AndromoActivity.onCreate().
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio291142_activity_title);

        // Install the music controls.
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the id from the music_controls layout on the inflated view instead of
            // replacing it.
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null)
            {
                // Hides the stub if inflation returns no view.
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Add click listeners to the player buttons.
        if (playButton == null)
        {
            // Buttons inside the inflated controls can be found only after the stub is inflated
            // above.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; its result is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            // Filled from ResourceHelper.getAppNameResId only while still -1; the share paths pass
            // it to ResourceHelper.getAppName.
            defaultColor = ResourceHelper.getAppNameResId(this);
        }

        boolean initDialogVisible = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO_DIALOG);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML_RESULT);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_PENDING_TRACKINFO_ITEM);
            if (pendingTrackInfoItem != null)
            {
                // A saved pending item means the progress dialog was up; the managed dialog is
                // shown again, and onPrepareDialog restarts the fetch.
                initDialogVisible = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
            // The saved status text is shown again at once.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Load the playlist.
        refreshPending = false;
        // A manager already loading (for example after recreation) makes this skip a new request;
        // the registered receiver picks up its broadcast.
        if (!Audio291142_PlaylistManager.isLoading(this))
        {
            // Test whether this playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291142_track_types,
                R.array.Audio291142_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMilliseconds;
                // A cached file up to one day old (86400000 ms) is accepted; while a dialog was
                // showing, the maximum age is 0.
                if (!showingTrackInfo && !initDialogVisible)
                {
                    maxAgeMilliseconds = 86400000;
                }
                else
                {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291142/playlist_773949_703316_291142";
                expander = expander.withResources(this, R.array.Audio291142_track_files, R.array.Audio291142_track_titles,
                    R.array.Audio291142_track_descriptions, R.array.Audio291142_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Fresh starts recompute these values; recreations keep the ones restored from the
            // Bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291142_track_types,
                    R.array.Audio291142_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh indicator again.
            if (Audio291142_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Set the volume control for the current activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Launch ads
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentLayout);

        // Get the first rotation mode.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Stylize the UI.
        applyThemeColors(-1);
    }

    //
    // Creates the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action if appropriate.
        if (showShareAction)
        {
            // The share item is forced into the toolbar with its own icon when sharing is on, and
            // removed otherwise.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Add a refresh button if needed.
        if (needRefreshAction)
        {
            // The refresh item is kept for showRefreshAction; a request made before the menu
            // existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //
    // Creates the track info dialog and the progress dialog shown while the info is retrieved.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACKINFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent, because the AlertDialog attaches it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so onCreate and
                            // onSaveInstanceState see the dialog as closed.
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
                    })
                    .create();

                break;
            }

            case DIALOG_WINDOW_ABOUT:
            {
                // Shown while a track info task runs; it is indeterminate since the tasks report
                // no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With a task running, cancelling stops it and drops the pending item;
                        // removeDialog discards the managed dialog so a fresh one is built next
                        // time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Remove the dialog that was just canceled.
                            removeDialog(DIALOG_WINDOW_ABOUT);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The running info task is cancelled; the service reference is dropped and the blinker
        // stopped after the base class is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinker();
    }

    //
    // Handles options menu selections.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // Shuffle entries set result false, so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // The repeat entries act only with a playlist; otherwise the base class handles the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Only shows a toast with the no_current_track text.
            case R.id.goto_current_track:
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.no_current_track, duration).show();
                break;

            case R.id.share:
                String shareItemText = "";
                // When the service is prepared, the now-playing text is shared, wrapped in
                // listening_to unless empty or no_track, plus the URL of a remote current item.
                if ((audioService != null) && audioService.isPrepared())
                {
                    // Share the now playing text.
                    shareItemText = audioService.getNowPlayingText();
                    if ((shareItemText != null) && (shareItemText.length() > 0) &&
                        !shareItemText.equals(getString(R.string.no_track)))
                    {
                        shareItemText = getString(R.string.listening_to, shareItemText);
                    }
                    else
                    {
                        shareItemText = "";
                    }

                    // Add the URL of the current track if it has one.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        if (current.isRemote())
                        {
                            if (shareItemText.length() > 0)
                            {
                                shareItemText += " ";
                            }

                            shareItemText += current.uri;
                        }
                    }
                }
                else
                {
                    // Otherwise the playlist's current item is formatted; with no current index
                    // the text stays empty.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        shareItemText = formatTrackTitle(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to listening_to with the app name.
                if (shareItemText.length() == 0)
                {
                    shareItemText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareItemText);
                startActivity(intent);
                break;

            case R.id.refresh:
                // Save the current state.
                savePlaybackPreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                result = false;
                break;
        }

        // true ends handling here; false lets the base class try the item.
        return (result == true) || super.onOptionsItemSelected(item);
    }

    //
    // Overrides Activity.onPause().
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here keeps the list position even if the process ends while in the background.
        savePlaybackPreferences();
        retainingInstance = false;
    }

    // Fills the track info dialog, or starts retrieving the track info for the progress dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO)
        {
            // The view is filled only while showingTrackInfo is set, which showTrackInfo does
            // before showDialog.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title shows the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Manage the artist heading.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section (heading, divider line and text) is shown only when its field
                    // is non-empty and hidden with GONE otherwise, so empty sections take no
                    // space.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Manage the album heading.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Manage the year heading.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Manage the shoutcast heading.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Manage the description heading.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the restored offset
                                // can be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_WINDOW_ABOUT)
        {
            if (pendingTrackInfoItem != null)
            {
                // Live streams fetch stream metadata unless their URL matches lastBadHtml; then
                // the info is shown at once with empty metadata.
                if (pendingTrackInfoItem.type.isLiveStream())
                {
                    if (isNewHtml(pendingTrackInfoItem.uri))
                    {
                        AudioItem audioItem = pendingTrackInfoItem;
                        StreamTrackInfoListener descriptionViewer =
                            new StreamTrackInfoListener(Audio291142.this, audioItem);
                        pendingTrackInfoItem = audioItem;
                        MetadataTask metadataTask = new MetadataTask(descriptionViewer);
                        trackInfoTask = metadataTask;
                        // The task calls StreamTrackInfoListener, which leads to showTrackInfo on
                        // the handler.
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        AudioItem audioItem = pendingTrackInfoItem;
                        showTrackInfo(audioItem, StreamMetadata.empty(), null);
                    }
                }
                else
                {
                    AudioItem trackInfo = pendingTrackInfoItem;
                    pendingTrackInfoItem = trackInfo;
                    Audio291142TrackInfoListener descriptionViewer = new Audio291142TrackInfoListener(Audio291142.this, trackInfo);

                    // Non-live items are read as assets through a file descriptor, or otherwise by
                    // URL; both report through Audio291142TrackInfoListener.
                    if (trackInfo.isAsset())
                    {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(descriptionViewer);
                        trackInfoTask = assetMetadataTask;
                        try
                        {
                            String audioItemName = trackInfo.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset tracks live under the playlist folder when one is set. For
                            // example, folder "music" and url "a.mp3" open "music/a.mp3".
                            if ((folder != null) && !"".equals(folder))
                            {
                                audioItemName = folder + "/" + audioItemName;
                            }

                            // openFd throws IOException when the asset is missing, for example
                            // because of a wrong folder.
                            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioItemName) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the task and pending item are cleared, and the basic info
                            // is posted so the progress dialog is replaced.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFailureRunnable(Audio291142.this, trackInfo));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask urlTask = new UrlInfoTask(descriptionViewer);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { trackInfo.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no pending item, the posted runnable does nothing and the progress
                    // dialog stays open until the user cancels it.
                    handler.post(new NoPendingTrackRunnable(Audio291142.this));
                }
            }
        }
    }

    //
    // Checks the current shuffle and repeat options.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle status.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null)
        {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem selectedOption = null;
                // Checks the submenu entry matching the stored shuffle mode; any mode other than
                // SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    selectedOption = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    selectedOption = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (selectedOption != null)
                {
                    selectedOption.setChecked(true);
                }
            }
        }

        // Update repeat status.
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null)
        {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null)
            {
                // Unknown repeat modes check the "off" entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeOptionId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeOptionId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        repeatModeOptionId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        repeatModeOptionId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeOptionId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedOption = repeatMenu.findItem(repeatModeOptionId);
                if (selectedOption != null)
                {
                    selectedOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Continues setting a sound once the storage permission request is answered.
    @Override
    public void onRequestPermissionsResult(int requestedCode, String permissions[], int[] grantResults)
    {
        switch (requestedCode)
        {
            case PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONSREQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // Codes not handled here go to the base class.
                super.onRequestPermissionsResult(requestedCode, permissions, grantResults);
                break;
            }

        }

        // The pending request is cleared whatever the outcome, so each request is answered at most
        // once.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    //
    // Overrides Activity.onRestart().
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus loaderStatus = Audio291142_PlaylistManager.getStatus(this);
            // EXPANDED rebuilds the playlist from resources; SAVED reloads the file with a one-day
            // maximum age; other statuses leave it as it is.
            if (loaderStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (loaderStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = 86400000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // Saves the track info and refresh state.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending; onCreate reads a non-null item as "progress dialog
        // was showing".
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(KEY_PENDING_TRACKINFO_ITEM, pendingTrackInfoItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_HTML_RESULT, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO_DIALOG, showingTrackInfo);

        // The scroll offset is read only while the info dialog is open; otherwise the key is
        // absent and onCreate uses 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save status text.
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    //
    // Overrides AndromoActivity.onStart().
    //
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read from the stored preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action; the connection fills audioService asynchronously.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to monitor the service's status.
        if (audioServiceReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // Listens for the results of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Register a receiver to monitor the playlist manager.
            IntentFilter statusIntentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291142.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, statusIntentFilter);
            }
        }

        // Refreshes the seek bar in case the service was already bound.
        updateSeekBar();
    }

    //
    // Overrides AndromoActivity.onStop().
    //
    @Override
    protected void onStop()
    {
        super.onStop();

        // If the playlist is expandable and not being saved, save it.
        if (playlistExpandable && !Audio291142_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The cache task reads activity state, so it is cancelled when the activity leaves the
        // screen.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // Unbind the service but don't stop it, so playback continues.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null)
        {
            // Receivers registered in onStart are removed here, so no broadcasts reach a stopped
            // activity.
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

        // Cached views are dropped, so updateSeekBar and setTrackTitleText look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator is hidden, and a pending request to show it is cleared.
        hideRefreshAction();
    }

    //
    // Override AndromoActivity.onToolbarSwatchReady().
    // Change the color of the common UI.
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the music controls background as it is.
        if (color != -1)
        {
            toolbarColor = color;

            // Change the background color of the music controls.
            LinearLayout musicViews = (LinearLayout)findViewById(R.id.music_controls);
            if (musicViews != null)
            {
                musicViews.setBackgroundColor(toolbarColor);
            }
        }

        // Change the color of foreground items to match with the custom text color.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
