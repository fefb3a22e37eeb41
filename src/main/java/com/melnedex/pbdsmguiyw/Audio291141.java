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
 * The activity registers itself as the click listener of the control buttons and passes itself
 * three times to PlaylistAdapter in refreshAdapter, so row taps arrive at onTrackClick and row
 * context menus at onCreateTrackContextMenu, whose group and item ids onContextItemSelected later
 * decodes.
 */
public class Audio291141 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{   /**
     * Dialog ID for "Track Info" dialog
     */
    private static final int DialogID_TrackInfo = 2;

    /**
     * Dialog ID for "Getting Track Info" dialog
     */
    private static final int DialogID_GettingTrackInfo = 3;

    /**
     * The request code used when asking the user to allow writing system settings
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean firstLaunch = true;

    /**
     * Checks whether the parent activity is reachable, used for the "Up" button
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls
     */
    private int toolbarColor;

    /**
     * The text shown as the current track title
     */
    private String statusText;

    /**
     * The AudioService
     */
    private AudioService audioService;

    /**
     * BroadcastReceiver that listens for broadcasts from AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True if the AudioCacheService is bound
     */
    private boolean cacheServiceBound;

    /**
     * The AudioCacheService
     */
    private AudioCacheService cacheService;

    /**
     * BroadcastReceiver that listens for broadcasts from SetRingtoneService
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * BroadcastReceiver that listens for broadcasts from the playlist manager
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The cache item synchronizer
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The view currently displaying information about the selected track
     */
    private View trackInfoView;

    /**
     * The scroll y-coordinate for the track info dialog text
     */
    int trackInfoScrollY;

    /**
     * The track metadata
     */
    String trackInfoTitle;
    /**
     * Album, artist and year are set to empty strings by setTrackInfo in both of its branches, so
     * onPrepareDialog hides their sections unless a saved instance state restored other text into
     * them in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line listener statistics that setTrackInfo builds from stream metadata, or
     * an empty string when there was none, which makes onPrepareDialog hide the stream section.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's description; the scroll restore in onPrepareDialog runs only when
     * this text is non-empty, so trackInfoScrollY matters only for this section.
     */
    String trackInfoDescription;

    /**
     * The item for which track info is being obtained
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Task that loads track info for an item
     */
    TrackInfoTask trackInfoTask;

    /**
     * The URI of the stream that last failed to return track info
     */
    volatile String lastErrorHtml;

    /**
     * True if the playlist is expanded by the playlist manager
     */
    private boolean playlistExpandable;

    /**
     * True if playback should start from the first track once the list is refreshed
     */
    private boolean refreshPending;

    /**
     * True while the activity's state is being retained across a configuration change
     */
    private boolean retainingInstance;

    /**
     * The RecyclerView that displays the list
     */
    protected RecyclerView recyclerView;

    /**
     * LayoutManager for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Reference to the Refresh action item
     */
    private MenuItem refreshMenuItem;

    /**
     * Start progress when refresh action is ready
     */
    private boolean progressWhenReady;

    /**
     * True if the refresh action menu item is needed
     */
    private boolean needRefreshAction;

    /**
     * True if the activity is currently showing its track info dialog
     */
    boolean showingTrackInfo;

    /**
     * The playlist displayed by this activity
     */
    private Playlist playlist;

    private Playlist.PlaylistLoader playlistLoader;

    /**
     * Widget that shows the current playback position
     */
    private SeekBar seekBar;

    /**
     * TextView that displays the current playback position in the track
     */
    private TextView currentTimeView;

    /**
     * TextView that displays the total track time
     */
    private TextView totalTimeView;

    /**
     * TextView that displays the title of the current track
     */
    private TextView titleView;

    /**
     * The pause and play buttons
     */
    private ImageButton playButton, pauseButton;

    /**
     * -1 until onCreate sets it from ResourceHelper.getAppNameResId. It is also passed to
     * ResourceHelper.getAppName.
     */
    int themeColor = -1;

    /**
     * The request code of the pending permission request (1 ringtone, 2 notification sound, 3 alarm sound)
     */
    private int pendingRequestCode = -1;

    /**
     * The index of the track waiting for the pending permission request
     */
    private int pendingRingtoneType = -1;

    /**
     * The player type read from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast displayed at bottom of screen
     */
    private Toast toast = null;

    /**
     * Accent color
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Color of the shuffle and repeat indicators when they are off
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * True if the audio service is bound
     */
    private boolean serviceBound = false;

    /**
     * True if binding to the audio service has been started
     */
    private boolean serviceStarted = false;

    /**
     * These flags gate both sides of the track context menu: onCreateTrackContextMenu adds an
     * entry only when its flag is set, and onContextItemSelected checks the same flag again before
     * acting on groups 1 to 4.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides the share item of the options menu: when true it is pinned to the toolbar with the
     * share icon, when false onCreateOptionsMenu removes it; shareEnabled governs the per-track
     * share entry instead.
     */
    private boolean showShareAction = true;

    /**
     * True if the music controls current time view is visible
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity and final, so it is never null; showTrackInfo and onPrepareDialog
     * post to it, so the dialog work runs on the looper of the thread that built the activity
     * after the current call has returned.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when the activity was created
     */
    private int screenRotation = -1;

    /**
     * The ServiceConnection used to connect to AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when a bindService call from onStart or playTrackAt completes; from here on
        // audioService is set, so every method guarded by audioService != null starts to reach the
        // service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {   audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar stays disabled until the service is known and holds this playlist, so
            // it is refreshed as soon as the reference exists; a paused service also restarts the
            // blinking time just below.
            updateSeekBar();

            // Start the blinker if the service is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // The playlist can still be null here while the playlist manager is loading it; the
            // service then keeps what it has, and PlaylistManagerReceiver passes the new list over
            // through syncServicePlaylist once it arrives.
            if (playlist != null && audioService != null)
            {   Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                // Three cases: a non-empty service list with the same tracks is adopted, a null or
                // empty one is replaced by this activity's list, and a non-empty list of other
                // tracks is left untouched, since the else branch covers only the null or empty
                // case.
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0)
                {   // Use the service's playlist if it has the same tracks
                    if (playlist.isSamePlaylist(serviceCurrentPlaylist))
                    {   playlist = serviceCurrentPlaylist;
                        // startIndex is reset and auto-play switched off, the same pair of steps
                        // playTrackAt performs when it hands over a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter was built around the activity's former playlist object, so
                        // it is pointed at the adopted one; it may be null when refreshAdapter has
                        // not run yet.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceCurrentPlaylist);
                    }
                }
                else
                {   // Send our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending request to start from the first track is carried out now that the
                // service exists; clearing the flag keeps refreshAdapter from starting the same
                // track a second time.
                if (refreshPending)
                {   playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators read the saved preferences first, so they show the stored modes
            // whatever the service's playlist holds.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference, so calls guarded
        // by audioService != null still go to that object until onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {   serviceBound = false;
        }
    };

    /**
     * The ServiceConnection used to connect to AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {   cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The request is sent on every connection, so a rebind repeats it with the same cache
            // file name.
            cacheService.requestPlay("Audio291141_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {   cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Blinks the current time shown in the music controls.
     */
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        // The Blinker is given this Runnable; startBlinking and stopBlinking turn it on and off,
        // and onDestroy stops it.
        @Override
        public final void run()
        {   // Toggle the current time view visibility
            // Each run shows the view when the flag is true and hides it when false, then flips
            // the flag; starting from false the runs give invisible, visible, invisible.
            // stopBlinking forces the view visible without resetting the flag, so the next
            // blinking period may begin with either state.
            if (currentTimeView != null)
            {   if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the current track seek bar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {   if (audioService != null)
            {   if (seekBar != null)
                {   int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report; the bar is still
                    // given -1, which ProgressBar clamps to 0, and the label reads 0:00. The
                    // runnable reposts itself one second later only while the service plays, so a
                    // pause or stop ends the loop and updateSeekBar starts it again.
                    if (currentPosition != -1)
                    {   seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {   seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Wait another second before calling this method again
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio291141.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns a description of an audio item for sharing.
     *
     * @param item  the audio item to describe
     *
     * @return The "listening to" text for the item.
     */
    private String describeItem(AudioItem item)
    {   String description;
        // With a title, any of album, artist and year follow it in parentheses and a remote item
        // adds its URI; without a title only the URI is used, or nothing. The result is always
        // passed through the listening_to format string, so even an empty detail yields that
        // string's fixed text.
        if (item != null)
        {   description = item.title;
            if (description != null && description.length() > 0)
            {   String album = item.album;
                String artist = item.artist;
                String songYear = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (songYear != null && songYear.length() > 0);

                // Example: title "Song", album "LP", no artist and year "1999" give "Song (LP,
                // 1999)"; with only an artist "A" it gives "Song (A)"; with none of the three the
                // title stays bare.
                if (haveAlbum || haveArtist || haveYear)
                {   String text = description + " (";
                    if (haveAlbum)
                    {   text = text + album;
                        if (haveArtist)
                            text = text + ", " + artist;
                        if (haveYear)
                            text = text + ", " + songYear;
                    }
                    else if (haveArtist)
                    {   text = text + artist;
                        if (haveYear)
                            text = text + ", " + songYear;
                    }
                    else if (haveYear)
                    {   text = text + songYear;
                    }
                    description = text + ")";
                }

                // The URI is appended after a space for remote items only, so a remote item
                // described as "Song (A)" with URI U becomes "Song (A) U"; local items never show
                // their path.
                if (item.isRemote())
                {   // Add the URI
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + item.uri;
                }
            }
            else
            {   String uri = item.uri;
                // Untitled items skip the album, artist, year and URI steps above and fall back to
                // the URI alone, or to an empty string when that is also missing.
                if (uri != null && uri.length() > 0)
                    description = item.uri;
                else
                    description = "";
            }
        }
        else
            description = "";

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound once the file access
     * permission is granted, asking for the permission if needed.
     *
     * @param requestCode  1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param itemIndex    The index of the track in the playlist
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex)
    {   pendingRequestCode = requestCode;
        // The pair is stored before any dialog or system request, because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult all run later and read the track and
        // sound from these fields; -1 in either field means nothing is pending.
        pendingRingtoneType = itemIndex;

        // Writing the sound needs WRITE_EXTERNAL_STORAGE; without it the request goes either
        // through an explanation dialog or straight to the system prompt.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {   // Permission has not been granted
            // Android reports true here after the user has declined the permission before, so the
            // reason is shown first and the prompt is raised only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {   // Explain why permission is needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        // The request code given to the system is the stored 1, 2 or 3, so
                        // onRequestPermissionsResult can tell which sound to set when the answer
                        // comes back.
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {   switch (which)
                            {   case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio291141.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;

                                // Declining, or any other button value, drops the pending pair so
                                // a later permission result or settings return does nothing with a
                                // stale track.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        // Dismissing the dialog by the back key or an outside tap is treated like
                        // declining.
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {   pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
        else
        {   // We have permission
            // With permission already granted the sound is set at once; the code maps 1 to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4, so the
            // request code is not itself the RingtoneManager type. Other codes do nothing.
            switch (requestCode)
            {   case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pair is cleared only on this immediate path; on the request paths it must
            // survive until onRequestPermissionsResult reads and clears it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis  The maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {   Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.LOAD", null, this,
                Audio291141_PlaylistManager.class);
        // The manager service receives the action, the JSON file name and the maximum age; it
        // answers with a PLAYLIST_LOADED broadcast, handled by PlaylistManagerReceiver, or
        // PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources
        // instead.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291141_playlist.json");
        // Callers pass 86400000, which is 24 × 60 × 60 × 1000 milliseconds, one day, or 0 from
        // onCreate when track info is shown or being restored.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills in the track info fields for an item.
     *
     * @param item      The AudioItem for which information is shown
     * @param metadata  The metadata for the stream, if any
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {   if (metadata != null && metadata != StreamMetadata.empty())
        {   // Metadata is available
            // metadata is compared by reference with StreamMetadata.empty(), so only that exact
            // object counts as no metadata. The line separator joins the title parts and the five
            // lines of the listener text built below: online or offline from a non-zero status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate, with no
            // separator after the last line.
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song, it follows the item title after a blank line: item
            // "Station" with song "Tune" gives "Station", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Construct the "Shoutcast" text
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {   // Metadata is not available
            // Without usable metadata the title is the item's own and the stream text is emptied,
            // which onPrepareDialog turns into a hidden section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Reached from both branches, so every fresh track info dialog has empty album, artist and
        // year; the description is the item's own and may be null, which also hides its section.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the "Track Info" dialog for an item.
     *
     * @param item      The AudioItem for which information is to be shown.
     * @param metadata  The metadata for the stream, if any.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {   trackInfoTask = null;
        // The task and pending item are cleared before posting, so the progress dialog's cancel
        // listener, which acts only while trackInfoTask is set, no longer cancels anything, and
        // onSaveInstanceState stops saving the item as in flight.
        pendingTrackInfoItem = null;

        // Posting runs the dialog changes on the handler's looper even when this method is called
        // from a task callback, and after the caller has returned.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {   // Remove the "Getting track info" dialog if it's still showing
                    // Removing rather than dismissing the progress dialog makes the next
                    // showDialog for it build a new one through onCreateDialog, with a fresh
                    // cancel listener.
                    removeDialog(DialogID_GettingTrackInfo);

                    // The fields are filled before the dialog is shown, as onPrepareDialog copies
                    // them into the views during showDialog.
                    setTrackInfo(item, metadata);

                    // Reset the scroll position for the description
                    trackInfoScrollY = 0;

                    // Show the "Track Info" dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // while it is true; the OK button and the cancel listener set it back to
                    // false.
                    showDialog(DialogID_TrackInfo);

                    hasNewErrorHtml(item.uri);
                }
            });
    }

    /**
     * Updates the shuffle mode indicator icon and color.
     *
     * @param shuffleMode  The new shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {   ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SHUFFLE only recolours the current drawable with the accent colour; SEQUENTIAL and any
        // other value reset the plain shuffle icon with the off tint.
        if (shuffleIndicator != null)
        {   switch (shuffleMode)
            {   case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode of the displayed playlist and of the service's playlist,
     * updates the indicator and saves the mode in the preferences.
     *
     * @param shuffleMode   The new shuffle mode.
     * @param toastMessage  Optional message to display in a toast (null or empty for no toast)
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {   if (playlist != null)
        {   playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the displayed list in place, so the adapter is told the
            // whole data set changed; switching back to SEQUENTIAL changes only the mode field
            // here and leaves the order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {   playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        // The service's list gets the mode too, since it may be a separate object from the one on
        // screen.
        Playlist currentPlaylist;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        else
            currentPlaylist = null;
        // The service's list is shuffled only when there is no displayed playlist or hasSameOrder
        // returns false, so a service list reported as ordered like the one just shuffled above is
        // left as it is.
        if (currentPlaylist != null)
        {   currentPlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it is the displayed one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true))
                currentPlaylist.shuffle();
        }

        // The indicator reflects the requested mode even if neither playlist exists yet.
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode preference
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        // The mode is stored by enum name under PLAYLIST_MODE in the file getShuffleMode reads,
        // and commit writes it before returning, so the next getShuffleMode call sees the new
        // value.
        if (settings != null)
        {   SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {   editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast if desired
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Updates the repeat mode indicator icon and color.
     *
     * @param repeatMode  The new repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {   ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // OFF and the default use the plain repeat icon in the off tint; ONE_TRACK swaps in the
        // repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour, so icon and
        // colour together tell the three modes apart.
        if (repeatIndicator != null)
        {   switch (repeatMode)
            {   case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode of the audio service and the playlist,
     * updates the indicator and saves the mode in the preferences.
     *
     * @param repeatMode    The new repeat mode.
     * @param toastMessage  Optional message to display in a toast (null or empty for no toast)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {   if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // The mode is set on the service and the displayed list separately because they may be
        // different objects; either may be null, and then only the other one, the indicator and
        // the preference change.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode preference
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        // Stored by enum name under REPEAT_MODE, the key getRepeatMode reads first, so the repeat
        // button, the options menu and onPrepareOptionsMenu all see the new mode.
        if (settings != null)
        {   SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {   editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast if desired
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shows a dialog about a permission request.
     *
     * @param message         The message to show
     * @param clickListener   The listener for both buttons
     * @param cancelListener  The DialogInterface.OnCancelListener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {   new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the pause/play buttons.
     *
     * @param playing  True if the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {   boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        // The play button is hidden and the pause button shown only when the service is playing
        // and its playlist is this activity's; for example, while another playlist plays, this
        // screen still offers play. Both buttons are looked up once and kept, since onStop does
        // not clear them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {   if (isCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {   if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the cached file for a URI exists.
     */
    private boolean cachedFileExists(String uri)
    {   return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Returns true if the given URI is not the last one that failed.
     */
    private boolean hasNewErrorHtml(String html)
    {   return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Asks the user for permission to modify system settings.
     *
     * @param requestCode  1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param itemIndex    The index of the track in the playlist
     */
    private void requestSettingsPermission(int requestCode, int itemIndex)
    {   pendingRequestCode = requestCode;
        // The pending pair is stored before the dialog so that onActivityResult, which runs after
        // the system settings screen closes, can resume the same sound request.
        pendingRingtoneType = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {   switch (which)
                    {   case DialogInterface.BUTTON_POSITIVE:
                        {   // Go to the system settings; the result is handled in onActivityResult
                            // The write-settings screen is opened for this app's package through a
                            // package: URI; startActivityForResult with WRITE_SETTINGS_REQUEST
                            // routes the return to onActivityResult, which re-checks
                            // canWriteSettings.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        }

                        // As in the storage dialog, declining or dismissing clears the pending
                        // pair.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {   pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Gives a new playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {   if (audioService != null && newPlaylist != null)
        {   Playlist playerPlaylist = audioService.getPlaylist();
            // With no playlist on the service there is nothing to reconcile, and the new list is
            // handed over as it is.
            if (playerPlaylist != null)
            {   Playlist.checkState();
                // The comparison is with the activity's playlist field, which
                // PlaylistManagerReceiver has already set to newPlaylist; when isEqualTo holds,
                // the index search is skipped and only the playback state is copied.
                if (!playerPlaylist.isEqualTo(playlist))
                {   if (!playerPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the index of the service's current track in the new playlist
                    int currentIndex = playerPlaylist.getCurrentIndex();
                    // The service's current index is trusted only while the new list holds the item
                    // the service reports as current at it. Otherwise the track is looked up in the
                    // new list, first as an item and then by URI.
                    if (!newPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {   AudioItem currentTrack = audioService.getCurrentItem();
                        // Example: the service is at index 3 of its list and the reloaded list
                        // holds that item at 5; the check above fails, indexOf finds 5, and the
                        // new list's current index becomes 5. A track found neither as an item nor
                        // by URI yields -1, and the new list keeps its own current index.
                        if (currentTrack != null)
                        {   currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied on both paths through the block above,
                // whether or not an index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 with every hand-over from this method; auto-play is left as
            // it is here, unlike in playTrackAt.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a toast message.
     *
     * @param message The message to be shown.
     */
    private void showToast(String message)
    {   if (message != null && message.length() > 0)
        {   if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            // A single Toast is created once with empty text and reused, so a new message replaces
            // the shown text instead of queuing another toast behind it.
            if (toast != null)
            {   toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the accent colors of the music controls.
     *
     * @param themeColor  The requested color, or -1 for the color of the toolbar theme.
     */
    private void applyTheme(int themeColor)
    {   if (themeColor == -1)
        {   int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 the accent is the text colour of the toolbar theme; if that theme attribute
            // does not resolve, the accent keeps its current value, which on the first call is the
            // field's initial colour.
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            accentColor = themeColor;

        // The tint starts equal to the accent and becomes the toolbar theme's secondary text
        // colour derived from it when the theme resolves; it colours the shuffle and repeat
        // indicators when their modes are off.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        // Play, pause, previous, next, the title and both time labels take the accent; each view
        // is looked up again and skipped when missing.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(accentColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(accentColor);

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Both indicators receive the off tint here; the accent for an active mode is applied by
        // updateShuffleIndicator and updateRepeatIndicator.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(accentColor);
    }

    /**
     * Sets a track of the playlist as ringtone, notification sound or alarm sound.
     *
     * @param index      The index of the track
     * @param soundType  1 ringtone, 2 notification sound, 4 alarm sound
     */
    private void setTrackAsSound(int index, int soundType)
    {   if ("mounted".equals(Environment.getExternalStorageState()))
        {   if (playlist != null)
            {   AudioItem item;
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast, which also covers a stored pending index that no longer fits after the
                // list changed.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;

                // Live streams are refused with a message naming the sound type; a ringtone is
                // also refused when isPhoneIdle returns false, which its code does only for a
                // device whose TelephonyManager reports PHONE_TYPE_NONE.
                if (item != null)
                {   if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else if (!isPhoneIdle() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {   Intent intent = new Intent(this, SetRingtoneService.class);
                        // The sound is set by SetRingtoneService, which gets the item, the
                        // playlist's folder and the RingtoneManager type; its broadcasts reach
                        // SetRingtoneReceiver while the activity is started.
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the text label for showing the total length of the current track.
     */
    private void setTotalTimeText(String totalTimeText)
    {   if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * Plays a track in the playlist.
     *
     * @param index  The index of the track to play.
     */
    private void playTrackAt(int index)
    {   if (playlist != null)
            playlist.setCurrentIndex(index);

        // The index was set on the activity's list first, so the list handed to the service
        // already points at the chosen track; with no adapter, no item at the index or no service
        // yet, only that index change happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {   audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play intent carries the index as TRACK_INDEX and goes through startService, so
            // the service is started and not only bound, and by Android's rules keeps running
            // after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar, which sets the title only when
            // titleView is null, fetch the new now-playing text.
            titleView = null;

            // audioService can be set while unbound after a disconnect, since
            // onServiceDisconnected keeps the reference; the play intent is then reused to bind
            // again, and onServiceConnected refreshes the seek bar.
            if (!serviceBound)
            {   serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Sets the text label for showing the current time in the track.
     */
    private void setCurrentTimeText(String currentTimeText)
    {   if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Returns the name of the analytics event of this activity.
     */
    private static String getAnalyticsEventName()
    {   return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the name of a sound type: 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private String getSoundTypeName(int soundType)
    {   String name;
        // Accepts only the three RingtoneManager constants, 1, 2 and 4; anything else throws
        // IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM and not the 1 to 3 request codes.
        switch (soundType)
        {   case RingtoneManager.TYPE_RINGTONE:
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
     * Sets the text shown as the current track title.
     */
    private void setTrackTitle(String message)
    {   statusText = message;
        // statusText is stored even when the view is missing, since onSaveInstanceState keeps it
        // and AudioServiceReceiver compares against it.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }

    /**
     * Asks the playlist manager to expand the playlist and shows the refresh progress.
     */
    private void expandPlaylist()
    {   Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio291141_PlaylistManager.class);

        // A playlist with the fixed id, the saved modes and this class's name is built and
        // published through the manager's static setCurrentPlaylist before startService, so it is
        // set by the time the EXPAND intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio291141/playlist_773949_703316_291141";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio291141_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource ids name parallel arrays of files, titles, descriptions and track
        // types; SAVE_AFTER_EXPANDING is set together with the same JSON file name that
        // loadPlaylistWithMaxAge and savePlaylist use.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291141_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291141_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291141_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291141_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291141_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress stays visible until PlaylistManagerReceiver sees PLAYLIST_EXPANDED
        // or an ERROR with status ERROR_EXPANDING, or until onStop hides it.
        showRefreshAction();
    }

    /**
     * Gives the current playlist to the RecyclerView's adapter and restores the scroll position.
     */
    private void refreshAdapter()
    {   if (recyclerView != null)
        {   if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291141));
            else
            {   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                // The first call creates the adapter with this activity as all three listeners and
                // the row layout; later calls keep the adapter and swap its playlist.
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the scroll position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // The scroll position comes from the activity's own preferences file, written by
            // savePlaylistState in onPause and before a refresh, not from the shared modes file.
            if (settings != null)
            {   int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Playback from the first track starts when a refresh was pending and the service is
            // stopped, or paused on another playlist; && binds tighter than ||, so a stopped
            // service always qualifies. Example: a service paused on this same playlist is left
            // alone, but the flag is still cleared.
            if (refreshPending && playlist != null && audioService != null)
            {   boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Gets the repeat mode from the preferences, the playlist or the audio service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {   Playlist.RepeatMode repeatMode = null;
        // valueOf never returns null and throws IllegalArgumentException for an unknown stored
        // name, so the fallback to the playlist, the service and OFF is reached only when
        // getSharedPreferences returns null; a missing key gives OFF.
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {   if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Gets the shuffle mode from the preferences, the playlist or the audio service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {   Playlist.ShuffleMode shuffleMode = null;
        // Same order as getRepeatMode: the stored PLAYLIST_MODE name first, SEQUENTIAL when unset,
        // and the playlist or service only when there are no preferences.
        SharedPreferences settings = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {   if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the list index, player state and the current track index.
     */
    private void savePlaylistState()
    {   if (layoutManager != null)
        {   int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on
            // screen, for example with an empty list, and that becomes 0 so refreshAdapter scrolls
            // to the top.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {   SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {   editor.putInt("listIndex", listIndex);
                    // The playback state name and current index are written only when a playlist
                    // exists; refreshAdapter reads back just listIndex.
                    if (playlist != null)
                    {   editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is playing the playlist displayed by this activity.
     */
    private boolean isPlayingCurrentPlaylist()
    {   return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the app can write system settings; always true before Android 6.0.
     */
    private boolean canWriteSettings()
    {   return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the current time blinking and makes it visible.
     */
    private void stopBlinking()
    {   if (blinkHandler != null && currentTimeView != null)
        {   blinkHandler.stop();
            // The view is forced visible because the Blinker may have stopped while it was hidden;
            // the toggle flag is not reset.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the device has telephony.
     */
    private boolean isPhoneIdle()
    {   TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // getSystemService("phone") is the TELEPHONY_SERVICE lookup. The method returns true when
        // there is no TelephonyManager and for any phone type other than PHONE_TYPE_NONE, so only
        // a device reporting no phone radio gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress in the action bar, or remembers to do so once the item exists.
     */
    private void showRefreshAction()
    {   if (refreshMenuItem != null)
        {   MenuItemCompat.expandActionView(refreshMenuItem);
            // Expanding the refresh item's action view shows the progress; when the menu has not
            // been created yet, progressWhenReady defers this until onCreateOptionsMenu finds the
            // item, and the flag is also saved across recreation.
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Hides the refresh progress in the action bar.
     */
    private void hideRefreshAction()
    {   if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        // The deferred request is dropped too, so a menu created later does not start the progress
        // again.
        progressWhenReady = false;
    }

    /**
     * Resets the seek bar and the current time to zero.
     */
    private void resetSeekBar()
    {   if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the seek bar, the time labels and the pause and play buttons.
     */
    private void updateSeekBar()
    {   seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call, since onStop sets the field to null; it is
        // enabled only while the service holds this activity's playlist and disabled otherwise,
        // including before the service connects.
        if (seekBar != null)
        {   if (audioService != null && isPlayingCurrentPlaylist())
            {   seekBar.setEnabled(true);
                // Until the service reports itself prepared there is no duration, so the bar just
                // goes to 0; the listener and buttons below are still set.
                if (audioService.isPrepared())
                {   seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when titleView is null, which is the case after
                    // playTrackAt or onStop cleared it or before the first setTrackTitle call.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {   seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {   seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00, matching the handling of an unknown position
                    // just above.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // The once-a-second progressUpdater is started here only for a playing
                    // service; the STATE_CHANGED broadcast for Playing calls this method again,
                    // which restarts it after a pause.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A fresh listener replaces the previous one on each call. Only user drags act:
                // they seek the service while it holds this playlist and always move the time
                // label to the dragged position, formatted by TimeFormatter.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {   if (fromUser && audioService != null)
                        {   if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // audioService is known to be non-null here, from the enclosing check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {   Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.action.SAVE", null,
                this, Audio291141_PlaylistManager.class);
        // The playlist is published through the static setCurrentPlaylist before the SAVE intent
        // starts, with the same JSON file name the load and expand intents use;
        // PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291141_playlist.json");
        Audio291141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the current time blinking.
     */
    private void startBlinking()
    {   if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Updates the shuffle and repeat indicators.
     */
    private void updateModeIndicators()
    {   updateShuffleIndicator(getShuffleMode());
        // Both modes come from the saved preferences, with the playlist or service only as
        // fallback.
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Plays the selected item
     */
    @Override
    public final void onTrackClick(int position)
    {   if (position >= 0)
        {   playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu for a playlist item.
     *
     * @param menu      The context menu
     * @param itemId    The index of the item in the list
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId)
    {   if (playlist != null && playlist.isValidIndex(itemId))
        {   AudioItem item = playlist.getItem(itemId);
            // Each entry's group id is the action and its item id the track index: 6 info, 1
            // ringtone, 2 notification sound, 3 alarm sound and 4 share. onContextItemSelected
            // switches on the group and reads the index back from the item id.
            if (item != null)
            {   menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists at the index; an index outside
                // the list gives no entries at all because of the outer check.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs isPhoneIdle to return true, the same test
            // setTrackAsSound applies before setting a ringtone.
            if (ringtoneEnabled && isPhoneIdle())
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {   return getString(R.string.Audio291141_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {   return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {   return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {   return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {   return false;
    }

    @Override
    protected boolean isParentReachable()
    {   return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {   return true;
    }

    /**
     * Retries the pending ringtone request when the user returns from the system settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   if (requestCode == WRITE_SETTINGS_REQUEST)
        {   if (canWriteSettings())
            {   if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {   pendingRequestCode = -1;
                // Without the write-settings permission on return the pending pair is dropped;
                // with it, setRingtoneWithPermission resumes the stored request and may still ask
                // for storage access before the sound is set. The result code is not consulted.
                pendingRingtoneType = -1;
            }
        }
        // super runs for every request code, including WRITE_SETTINGS_REQUEST.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {   super.onBackPressed();
    }

    /**
     * Handles clicks on the music controls.
     *
     * @param view  The button that was clicked.
     */
    @Override
    public void onClick(View view)
    {   if (view != null)
        {   int itemId = view.getId();

            // Play hands this activity's playlist to the service and starts it at the playlist's
            // current index, or 0 with no playlist, with player type 0; a service that is not yet
            // known makes the tap do nothing.
            if (itemId == R.id.play)
            {   if (audioService != null)
                {   audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (itemId == R.id.pause)
            {   if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (itemId == R.id.stop)
            {   if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (itemId == R.id.prev)
            {   if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {   // Move to the previous track without playing it
                    // When the service is not playing this playlist, previous and next only move
                    // the displayed list's current index and redraw the rows, so a later play
                    // starts from the chosen track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (itemId == R.id.next)
            {   if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {   // Move to the next track without playing it
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (itemId == R.id.indicator_shuffle)
            {   if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (itemId == R.id.indicator_repeat)
            {   Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast; the shuffle button above toggles between SEQUENTIAL and
                // SHUFFLE based on the saved mode.
                switch (repeatMode)
                {   case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the selection of a playlist item's context menu option.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {   boolean result;
        int index = item.getItemId();
        // onCreateTrackContextMenu puts the track index in the item id and the action in the group id. An
        // id of -1 is no track, so it is left to the superclass.
        if (index != -1)
        {   switch (item.getGroupId())
            {   case 1:
                    if (ringtoneEnabled)
                    {   if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    break;

                // Sound actions first need the app to write system settings; if it cannot,
                // requestSettingsPermission takes the detour through the system settings screen,
                // and onActivityResult later resumes with the same code and index. Groups 1 and 3
                // follow the same pattern.
                case 2:
                    if (notificationSoundEnabled)
                    {   if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled)
                    {   if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    break;

                // Share builds the text with describeItem and falls back to listening_to with the
                // app name when that text is empty; the SEND intent carries it as EXTRA_TEXT with
                // type text/plain.
                case 4:
                    if (shareEnabled)
                    {   Intent intent;
                        if (playlist != null)
                        {   AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {   String description = describeItem(trackItem);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor))
                                        : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else
                            {   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Track info stores the item before showDialog, because onPrepareDialog reads
                // pendingTrackInfoItem during that call to start the matching background task.
                case 6:
                    if (playlist != null)
                    {   AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {   trackItem.type.isLiveStream();

                            // Show the "Getting Track Info" dialog
                            pendingTrackInfoItem = trackItem;
                            showDialog(DialogID_GettingTrackInfo);
                        }
                    }
                    break;

                // Groups 11 to 19 are not added by onCreateTrackContextMenu; each acts on the same
                // item-id index. 11 and 12 download a cacheable, non-live track through the bound
                // cache service, or start AudioCacheService with a DOWNLOAD intent when not bound,
                // with auto-play true for 11 and false for 12.
                case 11:
                    if (playlist != null)
                    {   AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {   if (cacheService != null)
                                cacheService.download(trackItem.uri, false, true);
                            else
                            {   Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {   AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {   if (cacheService != null)
                                cacheService.download(trackItem.uri, false, false);
                            else
                            {   Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it the selection is
                // consumed and nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {   AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                            cacheService.cancelDownload(trackItem.uri);
                    }
                    break;

                // Groups 14 and 15 both play the track at the index.
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the index is the current track of the playlist the
                // service holds; startIndex and auto-play are reset before the intent is sent.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {   audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {   audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resetting progress seeks the service to 0 when the index is its current track
                // and sets the cached progress to 0 when the cache service is bound; the rows are
                // redrawn only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null)
                    {   boolean adapterNeedsUpdate;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {   audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            adapterNeedsUpdate = true;
                        }
                        else if (cacheService != null)
                        {   cacheService.setItemProgress(playlist.getUri(index), 0);
                            adapterNeedsUpdate = true;
                        }
                        else
                            adapterNeedsUpdate = false;

                        if (adapterNeedsUpdate)
                        {   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deleting goes through the bound cache service, or through a DELETE intent to
                // AudioCacheService with the track URI when not bound.
                case 19:
                    if (playlist != null)
                    {   AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {   if (cacheService != null)
                                cacheService.deleteCachedFile(trackItem.uri);
                            else
                            {   Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return straight from the switch with the superclass result,
                // skipping the result = true below.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * applyTheme comes last because it colours controls that exist only after the stub inflation
     * at the top; saved state is read before the playlist step because it decides the load age and
     * the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291141_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {   stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks the panel up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden; every control lookup below tolerates
            // a missing view.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since recyclerView is used here without a null
        // check; setHasFixedSize(true) tells RecyclerView that item changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ResourceHelper.getAppNameResId(this);

        boolean restoringTrackInfo;
        // The keys read here mirror those written by onSaveInstanceState; they restore the track
        // info fields, the title text and the refresh flags after recreation.
        if (savedInstanceState != null)
        {   showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a fetch was in flight or the dialog was open, and it
            // decides the load age below.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        refreshPending = false;

        // When the manager is neither loading nor expanding, an expandable playlist is requested
        // from it and arrives later by broadcast, while a plain one is built here from the
        // resource arrays and shown at once.
        if (!Audio291141_PlaylistManager.isLoadingOrExpanding(this))
        {   playlistExpandable = Playlist.isExpandable(this, R.array.Audio291141_track_types, R.array.Audio291141_track_files);
            if (playlistExpandable)
            {   // Load the saved playlist; reload it if it is more than a day old
                needRefreshAction = true;
                // Example: a normal launch passes 86400000, one day in milliseconds; with the
                // track info dialog showing or being restored it passes 0.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {   // Build the playlist from the resources
                // The non-expandable playlist is complete right away, so refreshAdapter shows it
                // before the service binds in onStart; it uses the same id and mode sources as
                // expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291141/playlist_773949_703316_291141";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio291141_track_files,
                        R.array.Audio291141_track_titles, R.array.Audio291141_track_descriptions,
                        R.array.Audio291141_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        }
        else
        {   if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291141_track_types,
                        R.array.Audio291141_track_files);
            // While the manager is already busy nothing is requested again; a fresh start computes
            // the expandable flags itself, a recreation keeps the restored ones, and an ongoing
            // expansion shows the refresh progress.
            if (Audio291141_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getSystemService("window") is the WINDOW_SERVICE lookup; the rotation is stored in
        // screenRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
            screenRotation = defaultDisplay.getRotation();

        // -1 makes applyTheme use the toolbar theme colours until onToolbarSwatchReady supplies
        // the swatch colours.
        applyTheme(-1);
    }

    /**
     * showDialog calls this only when no dialog with that id is kept, so each case builds its
     * dialog once until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {   Dialog dialog;

        switch (id)
        {   case DialogID_TrackInfo:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
                // each showing and onSaveInstanceState reads its scroll offset.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Both closing paths clear showingTrackInfo, so onSaveInstanceState
                            // stops recording the dialog as open.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {   showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {   showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DialogID_GettingTrackInfo:
            {   ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task with interruption allowed and drops the pending item;
                // removeDialog makes the next showDialog build a new dialog and start a new fetch
                // in onPrepareDialog. With no task the dialog still closes but nothing else
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {   if (trackInfoTask != null)
                        {   trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DialogID_GettingTrackInfo);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {   MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with the share icon or removed, depending
        // on showShareAction.
        if (showShareAction)
        {   MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Keep the refresh action item so its progress can be shown and hidden
        if (needRefreshAction)
        {   refreshMenuItem = menu.findItem(R.id.refresh);
            // The refresh item is kept, and remembered for showRefreshAction and
            // hideRefreshAction, only when needRefreshAction is set; a progress request deferred
            // before the menu existed is carried out now.
            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {   refreshMenuItem = null;
            // Without it the field is cleared, so the refresh helpers only change
            // progressWhenReady.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {   super.onDestroy();

        // Stop the TrackInfoTask if it's still running
        if (trackInfoTask != null)
        {   trackInfoTask.cancel(true);
            // cancel(true) lets a running AsyncTask thread be interrupted; clearing the task and
            // pending item keeps no reference to them past destruction.
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped so guarded calls from this instance stop reaching it;
        // the binding itself was released in onStop.
        audioService = null;

        // The blinker is stopped so it no longer toggles the time view of the destroyed screen.
        blinkHandler.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {   boolean result;

        switch (item.getItemId())
        {   case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Refresh saves the scroll position and playback state first, so the list position
            // survives the reload; the expanded playlist then arrives through
            // PlaylistManagerReceiver.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // The three repeat items succeed only with a playlist; without one they return false
            // and fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {   setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {   setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            // The share text prefers the service's now-playing text when the service is prepared,
            // ignoring the no-track text, and appends the current item's URI for remote items;
            // otherwise it describes the displayed playlist's current item, and an empty result
            // becomes listening_to with the app name.
            case R.id.share:
            {   // Create the text we want to share
                String description = "";
                if (audioService != null && audioService.isPrepared())
                {   String currentTrackName = audioService.getNowPlayingText();
                    if (currentTrackName != null && currentTrackName.length() > 0
                            && !currentTrackName.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, currentTrackName);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {   if (description.length() > 0)
                            description = description + " ";
                        description = description + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    description = describeItem(playlist.getCurrentItem());

                String text = description.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor))
                        : description;

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                result = true;
                break;
            }

            // The shuffle items return false even after changing the mode, so
            // super.onOptionsItemSelected also receives them through the final OR.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;

            default:
                result = false;
                break;
        }

        // A handled item short-circuits the OR; unhandled ones, and those returning false, go to
        // the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {   super.onPause();
        // The scroll position is saved on every pause, for refreshAdapter to read on the next list
        // refresh; retainingInstance is cleared after onRetainCustomNonConfigurationInstance set
        // it.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Android calls this on every showDialog, after onCreateDialog on the first, so the track info
     * view is refilled from the current fields each time and the progress dialog starts a new
     * fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {   super.onPrepareDialog(id, dialog);

        switch (id)
        {   case DialogID_TrackInfo:
                if (showingTrackInfo && trackInfoView != null)
                {   // Set the title text
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {   if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleTextView.setText(trackInfoTitle);
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each optional section, artist here and album, year, stream and description
                    // below, shows its heading, divider and text only when its field is non-empty
                    // and hides all three otherwise; views missing from the layout are skipped.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {   if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {   artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {   if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {   albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {   if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {   yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {   if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {   shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {   if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {   if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {   descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position for the description
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted because the text was just set and the
                            // ScrollView has not laid it out yet; a scrollTo before layout would
                            // be clamped to the old content height.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {   scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {   if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            // The item comes from pendingTrackInfoItem, set just before showDialog by the track
            // info menu action or restored in onCreate.
            case DialogID_GettingTrackInfo:
            {   final AudioItem item = pendingTrackInfoItem;
                // With no pending item there is nothing to fetch, so the progress dialog is closed
                // on the next message and a toast says so.
                if (item != null)
                {   if (item.type.isLiveStream())
                    {   // The item is a live stream
                        // A live stream is queried with MetadataTask only when hasNewErrorHtml
                        // returns true for its URI; otherwise the dialog opens at once with
                        // StreamMetadata.empty(), which setTrackInfo treats as no metadata.
                        if (hasNewErrorHtml(item.uri))
                        {   pendingTrackInfoItem = item;
                            // The listener is constructed with this activity and the item; the
                            // task is kept in trackInfoTask so the progress dialog's cancel
                            // listener and onDestroy can stop it.
                            MetadataTask.ResultListener listener = new Audio291141MetadataListener(this, item);
                            MetadataTask streamInfoTask = new MetadataTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {   pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio291141TrackInfoListener(this, item);

                        // Asset tracks are read through an AssetFileDescriptor and other tracks by
                        // UrlInfoTask with the URI string; both report to the same listener.
                        if (item.isAsset())
                        {   AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {   // Prepend the playlist folder if there is one
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3" as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioe)
                            {   ioe.printStackTrace();
                                // If the asset cannot be opened, the task and pending item are
                                // cleared and a runnable built with this activity and the item is
                                // posted, so this method returns before that runnable runs.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio291141ShowInfoRunnable(this, item));
                            }
                        }
                        else
                        {   UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Audio291141ErrorRunnable(this));
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {   MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the radio items matching the saved shuffle and repeat modes
        // are checked, so the submenus follow changes made with the control buttons.
        if (shuffleMenuItem != null)
        {   SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null)
            {   MenuItem radioItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {   SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {   Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {   case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem radioItem = repeatSubmenu.findItem(itemId);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the pending sound once the file access permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {   switch (requestCode)
        {   case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            // Codes 1 to 3 are the request codes setRingtoneWithPermission used; an empty
            // grantResults array, which Android delivers when a request is interrupted, or a
            // denial sets nothing.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after any result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {   super.onRestart();

        // Only expandable playlists are refreshed on returning to the screen: EXPANDED status
        // expands again from resources and SAVED reloads the file when it is older than a day;
        // other statuses leave the playlist as it is.
        if (playlistExpandable)
        {   AdManager.refresh();
            PlaylistStatus playlistStatus = Audio291141_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                // Reload the saved playlist if it is more than a day old
                loadPlaylistWithMaxAge(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {   super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {   super.onResume();
    }

    /**
     * The flag is set while the framework collects retained state and cleared again in the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {   retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {   super.onSaveInstanceState(outState);

        // The item is saved as a Parcelable only while a fetch is in flight; onCreate treats its
        // presence as a track info dialog being restored.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // The key differs from the field's name but matches the one onCreate reads.
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {   View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {   trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding, the three receivers and the seek bar refresh are set up here and torn down in
     * onStop, so each visible period has at most one binding and one registration of each
     * receiver.
     */
    @Override
    protected void onStart()
    {   super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !serviceStarted)
        {   serviceStarted = true;
            // serviceStarted is set before binding so a second onStart before the connection
            // arrives does not bind twice; BIND_AUTO_CREATE creates the service if needed, and the
            // START action and player type 0 ride on the bind intent.
            Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field to null, so registrations do not pile up across start and stop
        // cycles.
        if (audioServiceReceiver == null)
        {   IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {   IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {   IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // The seek bar is refreshed with whatever service reference is held; before the first
        // connection it is just disabled, and onServiceConnected refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {   super.onStop();

        // An expandable playlist is saved on leaving the screen unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio291141_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop the cache synchronizer
        if (cacheSyncTask != null)
        {   cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again; audioService itself is
        // kept until onDestroy.
        if (serviceBound)
        {   unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {   unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {   unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {   unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next updateSeekBar looks them up
        // again and refreshes the title from the service.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newTitleColor)
    {   if (newToolbarColor != -1)
        {   toolbarColor = newToolbarColor;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null)
                controlsPanel.setBackgroundColor(toolbarColor);
        }

        applyTheme(newTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {   setContentView(R.layout.audio_main);
    }

    /**
     * The SetRingtoneService broadcast receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {   String action = intent.getAction();
            if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * The playlist manager broadcast receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * A loaded or expanded playlist replaces the displayed one, a failed load triggers an
         * expansion, and an expansion error hides the refresh progress; PLAYLIST_SAVED needs
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {   boolean isCurrentPlaylist = true;
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {   // The playlist was loaded
                // isCurrentPlaylist stays true when the service exists and either has no playlist
                // or has the same tracks as the list shown before this reload; it is false with no
                // service, so the setPlaylist call below never meets a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isCurrentPlaylist = false;

                // Keep the same shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from the saved preferences and overwrite whatever the loaded list
                // held, so a reload does not change shuffle or repeat.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio291141_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {   playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter so the new list already
                    // carries the service's current index and playback state when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved back at once; the expanded branch below does not
                    // save, as expandPlaylist sent SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrentPlaylist)
                    {   audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service restarts the blinking time, as in onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {   // Couldn't load the playlist - expand it instead
                expandPlaylist();
            }
            else if ("com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {   // The playlist was expanded
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isCurrentPlaylist = false;

                // Keep the same shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio291141_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {   playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isCurrentPlaylist)
                    {   audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            }
            else if (!"com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melnedex.pbdsmguiyw.Audio291141.PlaylistManager.broadcast.ERROR".equals(action))
            {   String statusText = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {   PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {   case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The cache service broadcast receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * The AudioService broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {   String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, which
            // also covers a null audioService; isPlayingCurrentPlaylist checks only the playlist,
            // not whether audio is playing.
            if (isPlayingCurrentPlaylist())
            {   if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action))
                {   // The audio service changed state
                    // The STATE extra must hold a PlaybackState constant name. Any other string,
                    // or a missing extra, is ignored.
                    String stateText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateText);
                    if (state == null)
                        return;
                    switch (state)
                    {   case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // Preparing shows the pause button, stops any blinking and resets
                            // progress before the new track's duration is known.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar, shows play and clears the title, unless the
                        // title is already the no-track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            // Playing goes through updateSeekBar, which sets the new duration and
                            // restarts the progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every recognised state redraws all rows; a state name that fromName does not
                    // know returned earlier and redraws nothing.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action))
                {   if (seekBar != null)
                    {   int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        // A missing SEEK_POSITION extra gives 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {   String nowPlayingText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Example: an empty or missing text becomes the no_track string; a text
                    // arriving while the service is stopped and the title is something other than
                    // no_track becomes an empty title instead.
                    if (nowPlayingText != null && nowPlayingText.length() != 0)
                    {   if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                    else
                        nowPlayingText = getString(R.string.no_track);

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action))
                {   String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    // Only ERROR reaches this branch; TRACK_CHANGED needs no action here. A null
                    // message leaves the title unchanged.
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * AsyncTask that synchronizes the cache items with the playlist
     */
    final class CacheSyncTask extends AsyncTask
    {   Audio291141 activity;

        /**
         * doInBackground runs on a worker thread and reads the activity's playlist, services and
         * preferences directly; it returns whether any cache item changed, and onPostExecute
         * redraws the list on the main thread only then.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {   boolean changed;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {   boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {   boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The playing item is the service's current item only when the service holds
                    // this playlist; otherwise it is AudioItem.empty(), and isSameAs compares each
                    // track against that object.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so onStop's cancel(true) stops
                    // it between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {   AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {   String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            // For a known cache item: the downloaded flag is cleared when caching
                            // is off or the file is gone, so caching on with the file deleted
                            // gives downloaded false; a QUEUED item is downloaded when
                            // auto-download is on and the track is cacheable and not live; a
                            // PLAYING or STREAMING state becomes STOPPED unless the item is the
                            // one playing.
                            if (activity.cacheService.hasItem(uri))
                            {   CacheItem cachedItem = activity.cacheService.getItem(uri);

                                // Remove a downloaded item whose file is missing or when caching is off
                                if (cachedItem.downloaded && !(cachingEnabled && activity.cachedFileExists(uri)))
                                {   activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {   if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem))
                                {   activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's state then follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and no change when
                            // stopped. This also runs for an item the cache does not hold yet.
                            if (samePlaylist && isPlayingItem)
                            {   if (activity.audioService.isPlaying())
                                {   if (activity.audioService.isStreaming())
                                    {   activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {   activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {   activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {   int numItems = activity.playlist.size();
                    // With no service only the downloaded check runs.
                    changed = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {   AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {   String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.cachedFileExists(uri)))
                            {   activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {   if (activity.playlist != null)
                {   AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            // The Boolean result is read back by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {   Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {   RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
