/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and controls playback by sending intents to a bound AudioService. A control bar
 * with play/pause, previous/next, shuffle, repeat and a seek bar mirrors the service's state.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Audio291148_PlaylistManager to load or expand it; the result arrives through
 * PlaylistManagerReceiver, which merges it with the service's playlist and refreshes the list.
 * onStart binds the service and registers three receivers, and onStop unbinds and unregisters
 * them. Shuffle and repeat modes live in shared preferences, and context menu actions set
 * ringtones after permission checks, share a track, show its info, or drive the cache service.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio291148  extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean initialized = true;

    /**
     * Shared by every instance of this screen. isParentReachable passes it this activity together
     * with the string "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // The toolbar color
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate. It is also compared with the no_track string to
     * decide whether a stop or a stopped-service text change blanks the title.
     */
    private String statusText;

    /**
     * Filled from the binder when the audio service connects and set to null only in onDestroy, so
     * it can outlive an unbind in onStop. Most playback actions check it for null and do nothing
     * without it.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart creates and registers it when the field is null,
     * and onStop unregisters it and clears the field. Because of that guard, a second onStart
     * without an onStop does not register a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set true when cacheServiceConnection reports the binder and false when it reports a
     * disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Cache service taken from its binder. When it is null, the download and delete context
     * actions send intents to AudioCacheService instead, and cancelling a download, resetting
     * progress and the cache pass in PlaylistCacheTask are skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same create-in-onStart, unregister-and-clear-in-onStop pattern as
     * audioServiceReceiver, for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created and registered in onStart, unregistered and cleared in onStop, so playlist manager
     * results that arrive while the screen is stopped are not handled here.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache reconciliation task; onStop cancels it and clears the field so its loop ends at the
     * next isCancelled check.
     */
    private Audio291148.PlaylistCacheTask playlistCacheTask;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it on each
     * show, and onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState records it while the dialog is
     * shown, onCreate restores it, and onPrepareDialog applies it with a posted scrollTo.
     * showTrackInfoDialog sets it to 0, so a freshly fetched item starts at the top.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog. setTrackInfo fills them, onSaveInstanceState saves
     * them and onCreate restores them, so a dialog on screen survives recreation. A null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the task;
     * showTrackInfoDialog and the cancel path clear it. Saved as "GettingTrackInfo" while
     * non-null, which marks an unfinished fetch for onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under "LastBad7Html". isNewHtml compares a URI against it, and in
     * onPrepareDialog a live stream equal to it gets empty metadata instead of a new fetch.
     */
    volatile String lastBadHtml;

    // The playlist location is expandable
    private boolean playlistIsExpandable;

    // Play the first track once the service is connected.
    private boolean playWhenReady;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    /**
     * Supplies the first fully visible position that savePlaylistPosition stores as "listIndex",
     * and scrolls back to that position in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, looked up only when needRefreshAction was true as the menu was created.
     * While it is null, startRefreshAnimation only sets startProgressWhenActionReady and
     * stopRefreshAnimation only clears it.
     */
    private MenuItem refreshItem;

    // Whether the refresh animation has to start once the refresh action is available.
    private boolean startProgressWhenActionReady;

    // Whether the refresh action is shown.
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is shown; its OK and cancel listeners clear it. Saved with the instance
     * state, and onCreate then loads the playlist with a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this screen shows and hands to the service. Built in onCreate for non-expandable
     * sources, replaced by the manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and swapped
     * for the service's own instance on connect when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheObserver;

    /**
     * Views found lazily by their setters and cached here. onStop clears seekBar and
     * trackTitleText, so they are looked up again, and a null trackTitleText makes updateSeekBar
     * reload the now playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it through ResourceHelper; used for the app-name fallback in
     * share texts.
     */
    int appNameResId = -1;

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track position, kept across
     * the permission dialogs and the system settings screen, because those callbacks get back only
     * a request code. -1 in both means nothing is pending; the grant, cancel and result paths
     * reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reused Toast, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Initial colors until applyThemeColors, called from onCreate and onToolbarSwatchReady,
     * replaces them. Indicators use activeColor for an enabled shuffle or repeat mode and
     * inactiveColor otherwise.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * audioServiceBinding is set before bindService so onStart does not bind a second time while a
     * connection is pending; audioServiceBound is set by the connection callback. onStop resets
     * both after unbinding so the next onStart binds again.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting on groups 1 to 4.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;

    // Whether the current time text is shown in the next blink step.
    private boolean blinkTextVisible = false;

    /**
     * A Handler created without a Looper binds to the thread that constructs the activity, the
     * main thread, so runnables posted to it may touch views and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Returns the string containing a label that describes the specified
     * audio item and its metadata. This is used for a 'Share' action.
     *
     * @param audioItem The audio item.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        // Stays empty for a null item, in which case the result is the listening_to string
        // formatted with an empty argument.
        String buf = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts go inside parentheses after the title, comma-separated, in artist,
                // album, year order. For example title "Song", no artist, album "Live" and year
                // "1999" gives "Song (Live, 1999)"; with none of them the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            name += album;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else if (hasYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }
                // Remote items get their URI appended after a single space, so a streamed track
                // shares both its label and its address.
                if (audioItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
            } else {
                // Without a title only the URI is used, and a null or empty URI becomes an empty
                // string, so no parts or parentheses are added.
                name = audioItem.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                }
            }
            buf = name;
        }
        return getString(R.string.listening_to, buf);
    }

    /**
     * Determines if this activity can write to external storage, and if not,
     * requests permission to do so.
     *
     * @param requestCode The request code for the ringtone type.
     * @param position The position.
     */
    private void checkStoragePermissionForRingtone(int requestCode, int position) {
        // Stored first, so the rationale dialog's OK button and onRequestPermissionsResult, which
        // only see the request code, can still find the track position.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg =
                        getString(R.string.file_save_permission_request);
                // The rationale dialog's OK requests the permission with the stored code; Cancel,
                // any other button, or cancelling the dialog clears the pending request so nothing
                // happens later.
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                //  User clicked "OK" button
                                ActivityCompat.requestPermissions(Audio291148.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // User clicked "Cancel" button
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: codes 1, 2 and 3 select the ringtone, notification and
            // alarm types. Any other code sets nothing, and the pending request is cleared in
            // every case.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts asynchronously loading a saved playlist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager service receives the JSON file name and the maximum accepted age. Its answer
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, which expands the playlist on the latter.
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.LOAD", null,
                this, Audio291148_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291148_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the audio item and the stream metadata.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Metadata is used only when it is non-null and not the StreamMetadata.empty() instance,
        // compared by reference; otherwise the item title alone is shown and the stream statistics
        // section is empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A non-empty song title is placed two line breaks below the item title, for
                // example the station name, a blank line, then the song.
                trackInfoTitle = audioItem.title + newLine + newLine
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Builds five lines: online or offline depending on whether status is non-zero, then
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted through its string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows the dialog for the track info after the info has been retrieved.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clearing the task and item first marks the fetch as finished, so onSaveInstanceState no
        // longer stores GettingTrackInfo and the progress dialog's cancel listener has nothing
        // left to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so it runs there whatever
            // thread the caller is on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than only hiding it, so a
                    // later showDialog(3) creates a new one through onCreateDialog.
                    removeDialog(3);

                    // The fields are set before showDialog(2) because onPrepareDialog reads them
                    // to fill the dialog view.
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator on the progress row based on the
     * playlist's shuffle mode.
     *
     * @param mode The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only recolors the current icon with the active color; SEQUENTIAL and any
            // other mode also reset the drawable to the shuffle icon and use the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the playlist mode.
     * @param mode The playlist mode.
     * @param captionText The text to display.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String captionText) {
        // Shuffling reorders the screen's own list, so the adapter is told that its data changed
        // and the rows are redrawn in the new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when it is not already in the same order as the
        // screen's list, so a service holding a list ordered like the screen's keeps that order
        // and the two stay aligned.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which
        // getPlaylistMode reads first; commit writes synchronously, so the next read sees the new
        // mode.
        SharedPreferences sp = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }
        // A null or empty caption, as the options menu passes, changes the mode without a toast.
        if (captionText != null && captionText.length() > 0) {
            showToast(captionText);
        }
    }

    /**
     * Updates the repeat indicator on the progress row based on the playlist's
     * repeat mode.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain
            // repeat icon and are told apart only by color.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     * @param mode The repeat mode.
     * @param captionText The text to display.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String captionText) {
        // The mode is set on the service and on the screen's playlist separately, since the two
        // may be different objects, then stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }
        if (captionText != null && captionText.length() > 0) {
            showToast(captionText);
        }
    }

    /**
     * Displays a message with OK and Cancel buttons.
     *
     * @param message The message to display.
     * @param clickListener The listener to be called when a button is clicked.
     * @param cancelListener The listener to be called when the dialog is cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons report to the same click listener, which tells them apart by its which
        // argument; the cancel listener runs when the dialog is cancelled instead of a button
        // being pressed.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Updates the visibility of the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isCurrentTrackPlaying) {
        // Pause shows only when the caller reports playing and the service holds this screen's
        // playlist; otherwise play shows. When both views exist, exactly one of them is visible.
        boolean isPlaying = (isCurrentTrackPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines if the cached file for the specified URI exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        // False without a connected cache service or for a null or empty URI; otherwise checks
        // that the file at the cache service's path for that URI exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Checks whether the specified HTML file differs from the last one that
     * caused an error.
     *
     * @param html The filename or URL for the HTML file.
     * @return true if this is a different HTML file from the last
     *         one that caused an error, false if it is the same.
     */
    private boolean isNewHtml(String html) {
        // A null URI counts as not new, so onPrepareDialog opens the info dialog with empty
        // metadata instead of fetching for it.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the user for permission to write settings.
     *
     * @param requestCode The request code for the ringtone type.
     * @param position The position.
     */
    private void checkWriteSettingsPermissionForRingtone(int requestCode, int position) {
        // As in the storage check, the pending request is stored first. OK opens the system
        // write-settings screen for this package with request code 50, and onActivityResult
        // continues with the storage check once access is granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String msg = null;
        msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User clicked "OK" button
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // User clicked "Cancel" button
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows a message in a short Toast, reusing the same Toast each time.
     * @param text The message to display in the Toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one already on screen instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Merges the service's playlist position and state into the new playlist
     * and hands the new playlist to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new playlist; a service with no playlist
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.checkState();
                // If the service already holds a list equal to the screen's current one, only the
                // playback state is copied. If it holds a different playlist altogether, the
                // method returns and the service is left untouched.
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Determine the current list position in case the track no longer
                    // exists on the new playlist.
                    int oldIndex = existingPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while the new playlist holds the
                    // current item there. Otherwise the item is looked up in the new playlist,
                    // first as the same item and then by URI. -1 means neither lookup matched.
                    if (!newPlaylist.isValidIndex(oldIndex) ||
                            !AudioItem.areSame(newPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // First try to find the same audio item, then one with the same URI.
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // The service's old index is used only when it points at the same item in the
                    // new list; otherwise the item is searched by identity and then by URI. For
                    // example, an item at index 3 that moved to index 5 is found at 5. An index
                    // still -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Playback state is copied whenever the service had a playlist, so rows of the new
                // list show the service's playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then takes the new list with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the theme colors based on the specified active color.
     *
     * @param color The active color, or -1 to get it from the theme attributes
     */
    private void applyThemeColors(int color) {
        // Set the button's active color
        if (color == -1) {
            // With -1 the active color is the text color of the toolbar theme; if that theme
            // attribute does not resolve, the previous active color stays.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color, derived from the active color, when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(
                    this, themeResId), activeColor);
        }

        // Play, pause, previous, next, title and both times take the active color; shuffle and
        // repeat start with the inactive color until their update methods recolor them for the
        // current mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sets the specified item as the ringtone, notification sound,
     * or alarm sound.
     *
     * @param position The position.
     * @param type The ringtone type.
     */
    private void setAsRingtone(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and for the ringtone type a phone radio. Each failed check shows its own
        // long toast and stops.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // If the device does not have a telephone radio, do not allow
                        // the track to be set as the ringtone.
                        boolean isPhoneCapable = isPhoneCapable();
                        if (!isPhoneCapable && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The work is handed to SetRingtoneService with the item, the playlist
                            // folder and the RingtoneManager type; its outcome comes back as a
                            // RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time text.
     * @param totalTime The total time to display, formatted in a String.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Plays the track at the specified index.
     *
     * @param index The index.
     */
    private void playTrackAtIndex(int index) {
        // The index is set on the playlist first, and the item comes from the adapter, so a
        // position the adapter cannot resolve still moves the selection but sends nothing to the
        // service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // The service receives this screen's playlist before the play intent, so the
            // TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // startIndex 0 and autoplay off are set before the play intent is sent.
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Dropping the cached title view makes the next updateSeekBar reload the now playing
            // text.
            trackTitleText = null;

            // When not bound, the same intent is used to bind and the connection callback updates
            // the seek bar; when already bound, the seek bar is refreshed at once.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // refresh the seek bar
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the current time text.
     * @param currentTime The current time to display, formatted in a String.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Returns the event name to associate with events for this activity.
     * @return the event name to associate with events for this activity.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Gets the name for the specified ringtone type.
     *
     * @param type The ringtone type.
     * @return The name for the specified ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        // Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
        // throws IllegalArgumentException.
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
     * Sets the track title text and stores the value.
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view cannot be found, so onSaveInstanceState can save
        // the title for restoration.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Starts expanding the playlist.
     */
    private void expandPlaylist() {
        // Unlike the non-expandable path in onCreate, the expander here gets no withResources
        // call: the four resource array ids travel as extras, and the manager service builds the
        // tracks, then saves them to the JSON file because SAVE_AFTER_EXPANDING is true.
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio291148_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio291148/playlist_773949_703316_291148";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The descriptor playlist reaches the manager through its static current-playlist setter,
        // which must happen before startService so the service finds it.
        Audio291148_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291148_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291148_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291148_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291148_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291148_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED arrives, an ERROR_EXPANDING status is
        // received, or onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Stops the blinking of the current time text and shows it.
     */
    private void stopBlinking() {
        // Visibility is set back to VISIBLE because the blinker may have stopped on a hidden step.
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetSeekBar() {
        // Looked up on demand because onStop clears the cached seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blinking of the current time text.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    private void updateModeIndicators() {
        // Reads the stored modes rather than the playlist's fields, so the indicators match what
        // getPlaylistMode and getRepeatMode report.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Connection bound in onStart and playTrackAtIndex. On connect it refreshes the seek bar,
     * starts blinking for a paused service, and shares a playlist with the service: it adopts the
     * service's list when both are the same playlist, or hands over its own when the service has
     * none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // get the service that is running in the same process.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's serviceRef gives the service object itself, so its methods are called
            // directly.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // Update the SeekBar
            updateSeekBar();

            // A service already paused starts the blinking of the current time right away,
            // matching what a Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this screen's list; a
                // non-empty one is adopted only when it is the same playlist, otherwise both lists
                // are left as they are.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service plays the same playlist, use its instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one instance means later changes to the current index or modes
                        // are seen by both the screen and the service.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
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

                // The first track plays only when playWhenReady was set and a playlist existed,
                // and the flag is then cleared so it plays once.
                if (playWhenReady) {
                    playTrackAtIndex(0);
                    playWhenReady = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get the service that is running in the same process.
            ServiceBinder binder = (ServiceBinder) service;
            // The cache index is requested under this activity's own cache file name.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache index is loaded as soon as the cache service connects, so that hasItem()
            // and getItem() answer for this activity's tracks.
            audioCacheService.requestPlay("Audio291148_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The observer is dropped together with the connection.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Toggles the visibility of the current time text on each step, so that
     * it blinks while playback is paused.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each step applies blinkTextVisible and then flips it, so successive steps alternate
            // between shown and hidden.
            if (currentTimeText != null) {
                if (blinkTextVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkTextVisible = !blinkTextVisible;
            }
        }
    });

    /**
     * Updates the SeekBar while playing and shows the current position.
     * Each run posts itself again after one second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops rescheduling once the service or seek bar is null or playback is no
            // longer playing; updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 from getPosition means no position: the bar is set to -1, which SeekBar
                    // clamps to 0, and the time reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Each run posts the next one a second later on the seek bar's thread, the
                    // main thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are
        // ignored.
        if (position >= 0) {
            playTrackAtIndex(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids choose the action in onContextItemSelected (1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info) and the item id carries the track position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setAsRingtone.
            if (allowRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        // A default color of -1 leaves the control bar background unchanged; the vibrant color
        // goes to applyThemeColors, where -1 means taking colors from the theme.
        if (defaultColor != -1) {
            // Save the toolbar color
            toolbarColor = defaultColor;

            // Apply the toolbar color to the audio control bar
            LinearLayout audioControlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlContainer != null) {
                audioControlContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    /**
     * Gets the text to use for analytics when an Activity is in the foreground.
     *
     * @return The Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291148_activity_title);
    }

    /**
     * Gets the type of Activity for use with analytics.
     * @return The activity type, in English.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the parent class names array for this app.
     * @return The class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentResolver with this activity and the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives a result from an external activity.
     *
     * @param requestCode the integer request code originally supplied to
     *                    startActivityForResult().
     * @param resultCode  The integer result code returned by the child
     *                    activity through its setResult().
     * @param data        An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used when opening the write-settings screen. The outcome is read back
            // with canWriteSettings rather than from resultCode; when access was granted and a
            // request is pending, the storage permission step follows.
            case 50: {
                boolean canWrite = canWriteSettings();
                if (!canWrite) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } else {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionForRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the service this screen's playlist and starts at the playlist's current
        // index, or at 0 without a playlist.
        if (id == R.id.play) {
            // Start playback of what the user has selected on the playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
                startIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // If the service is not playing this playlist, move the selection
            // in the list by one.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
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
        } else if (id == R.id.next) {
            // If the service is not playing this playlist, move the selection
            // in the list by one.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            // Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so the button flips between
            // the two with a toast.
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle the repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (repeatMode) {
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

    /**
     * Handles the context menu of a track. The group ID selects the action,
     * the item ID is the track index.
     *
     * @param item The menu item.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The group ID selects the action and the item ID carries the track index, as set up in
        // onCreateTrackContextMenu.
        boolean handled = false;
        // An item id of -1 carries no track, so the item goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // With write-settings access the storage check runs at once; otherwise
                // write-settings is asked for first. Cases 2 and 3 repeat this with their own
                // request codes.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForRingtone(1, trackIndex);
                        } else {
                            checkWriteSettingsPermissionForRingtone(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForRingtone(2, trackIndex);
                        } else {
                            checkWriteSettingsPermissionForRingtone(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForRingtone(3, trackIndex);
                        } else {
                            checkWriteSettingsPermissionForRingtone(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // The share text is the track label; an empty label falls back to the
                    // listening_to text with the app name.
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String mimeType = "text/plain";
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType(mimeType);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track, directly through the bound cache service
                // or, without it, through a DOWNLOAD intent with AUTOPLAY true. Case 12 is
                // identical except that false is passed in both routes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Cases 14 and 15 both play the chosen track.
                case 14:
                    // Play
                    playTrackAtIndex(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play
                    playTrackAtIndex(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when the service holds this playlist and the chosen track
                    // is the current one; case 17 does the same for stop.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPaused = (isPlayingCurrentPlaylist && playlist.isCurrentIndex(trackIndex));
                        if (isPaused) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isStopped = (isPlayingCurrentPlaylist && playlist.isCurrentIndex(trackIndex));
                        if (isStopped) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18:
                    // For the current track of this playlist the service seeks to 0 and the cached
                    // progress is reset; for another track only the cached progress is reset,
                    // which needs the cache service. The list is redrawn when anything was reset.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentPlayingTrack = (isPlayingCurrentPlaylist && playlist.isCurrentIndex(trackIndex));
                        if (isCurrentPlayingTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when the service is not connected.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip setting handled.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the music controls and the playlist.
     *
     * @param savedInstanceState The saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio291148_activity_title);

        // Audio control bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without this stub leaves the control bar as it is.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id declared in its layout.
            // onToolbarSwatchReady looks that root up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are wired to onClick, and play and pause stay cached for
        // updatePlayPauseButtons.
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
        // A fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        boolean isReconfig = false;
        // State from onSaveInstanceState is restored here; isReconfig is true when a track info
        // fetch was under way or its dialog was shown.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isReconfig = (trackInfoItem != null || showingTrackInfo);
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation, so the first track is not played automatically after the
        // activity is created.
        playWhenReady = false;
        // If the manager is not already loading or expanding, the source decides the route:
        // expandable playlists are loaded from the saved file, others are built at once from the
        // resource arrays.
        if (!Audio291148_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio291148_track_types, R.array.Audio291148_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                boolean loadImmediately = (showingTrackInfo || isReconfig);
                // A saved list up to 24 hours old, 86,400,000 ms, is accepted; after recreation
                // with the track info dialog or fetch active, 0 is passed instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                if (loadImmediately) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // The playlist location is not expandable.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291148/playlist_773949_703316_291148";
                // The expander reads files, titles, descriptions and types from the four resource
                // arrays, so the playlist exists immediately without the manager.
                expander = expander.withResources(this, R.array.Audio291148_track_files,
                        R.array.Audio291148_track_titles,
                        R.array.Audio291148_track_descriptions,
                        R.array.Audio291148_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // Here the playlist is ready at once, so refreshList sets up the adapter now
                // rather than waiting for a broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether the refresh action
            // is needed; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio291148_track_types, R.array.Audio291148_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion restarts the animation, which waits for the menu if the refresh
            // item does not exist yet.
            if (Audio291148_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Read once here; nothing else in this screen updates displayRotation.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the active color from the toolbar theme until a toolbar swatch supplies one.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while the
     * track info is retrieved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            // Id 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog
            // to fill on each show. OK and cancel both clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Id 3 is the indeterminate progress dialog shown while onPrepareDialog's task
                // fetches track info.
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task that is getting the metadata and dismiss the
                        // progress dialog.
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the task's thread; removeDialog then
                            // discards the progress dialog so the next request builds a fresh one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Creates the options menu.
     *
     * @param menu The menu.
     * @return true if the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Try to show the share icon in the action bar instead of the overflow menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu item
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for the animation, and a start requested before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pending fetch is cancelled, the service reference is dropped and the blinker is
        // stopped, so no posted step touches the view afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkController.stop();
    }

    /**
     * Handles a menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Respond to the shuffle mode options
            case R.id.shuffle_mode_on:
                // Shuffle items apply the mode without a toast and leave handled false, so the
                // superclass also receives the item.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Respond to the repeat mode options
            case R.id.repeat_mode_single:
                // Repeat items act only when a playlist exists; otherwise they fall through to the
                // superclass.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop the playlist.
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent serviceIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Summarize what is currently playing or selected on the playlist.
                String infoString = "";
                // With a prepared service the text comes from its now playing text, skipped when
                // it equals no_track, followed by the URI of a remote current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        infoString = getString(R.string.listening_to, title);
                    }

                    // Add the URL, too.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (infoString.length() > 0) {
                            infoString += " ";
                        }
                        infoString += audioItem.uri;
                    }
                } else {
                    // Share the currently selected item on the playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a prepared service the selected playlist item is described by
                        // buildTrackLabel.
                        infoString = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (infoString.length() == 0) {
                    infoString = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, appNameResId));
                }

                // Create the sharing intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, infoString);
                startActivity(shareIntent);

                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Stores the playlist position when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position for refreshList when the list is rebuilt.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Prepares the track info dialog, or starts retrieving the track info
     * for the progress dialog.
     *
     * @param id The dialog ID.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section, title, artist, album, year, stream statistics and description, is
                // shown only when its text is non-empty, with heading, divider and text toggled
                // together. A missing title shows track_has_no_title instead of hiding.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is
                            // present, since the scroll position is restored inside this branch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Post a request to scroll after the layout is ready to render.
                            if (scrollView != null) {
                                // Scrolling is posted because the new text is not laid out yet,
                                // and a scroll now would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Each time the progress dialog is prepared, a fetch starts for trackInfoItem.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) { // Get the metadata
                    if (audioItem.type.isLiveStream()) {
                        // Skip the stream if it is the one that caused the last error.
                        if (isNewHtml(audioItem.uri)) {
                            // A live stream other than lastBadHtml is read with MetadataTask, and
                            // its listener receives the item; a stream equal to lastBadHtml opens
                            // the info dialog at once with empty metadata.
                            trackInfoItem = audioItem;
                            MetadataTask.ResultListener metadataListener =
                                    new Audio291148MetadataListener(this, audioItem);
                            MetadataTask metadataParser = new MetadataTask(metadataListener);
                            trackInfoTask = metadataParser;
                            metadataParser.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoListener trackInfoListener =
                                new Audio291148TrackInfoListener(this, audioItem);
                        // Asset items open a file descriptor from the app's assets, prefixed by
                        // the playlist folder when one is set: URI "a.mp3" in folder "music" opens
                        // "music/a.mp3".
                        if (audioItem.isAsset()) { // asset
                            AssetInfoTask metadataParser = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = metadataParser;
                            try {
                                String fromUriString = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fromUriString = folder + "/" + fromUriString;
                                }
                                metadataParser.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUriString)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared so a
                                // save no longer records it, and Audio291148ShowInfoRunnable is
                                // posted to the handler.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio291148ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Other non-live items are read from their URI by UrlInfoTask.
                            UrlInfoTask metadataParser = new UrlInfoTask(trackInfoListener);
                            trackInfoTask = metadataParser;
                            metadataParser.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, and the progress dialog is
                    // removed.
                    // A toast then says that the track info could not be had.
                    if (handler != null) {
                        handler.post(new Audio291148ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Prepares the options menu just before its contents are shown.
     *
     * @param menu The menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Only SEQUENTIAL checks the off item; any other mode checks the on item.
                int itemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Select the current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = -1;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each repeat mode checks its own submenu item, and an unexpected value checks
                // off.
                switch (repeatMode) {
                    case OFF:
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
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle permissions granted
     * @param requestCode The request code
     * @param permissions The requested permission
     * @param grantResults and the permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Codes 1 to 3 match those set by checkStoragePermissionForRingtone; the track
                // comes from pendingTrackIndex because the result carries only the code. An empty
                // result array, as for an interrupted request, sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * If the playlist is expandable, it is expanded again or reloaded when
     * the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status from the manager starts a
        // new expansion, a SAVED status a reload accepting a file up to 24 hours old, and any
        // other status does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus expanderStatus = Audio291148_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                long maxPlaylistAgeMs = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxPlaylistAgeMs);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a fetch is pending, so its presence on restore
        // means the fetch was under way.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while it is shown; otherwise
        // TrackInfoScrollY is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service, registers the broadcast receivers and
     * updates the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = null;

        // Get the type of player to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!audioServiceBound) {
            // audioServiceBinding keeps a second bindService from starting while the first
            // connection is pending.
            if (!audioServiceBinding) {
                audioServiceBinding = true;
                intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and clears the fields for the next start.
        if (audioServiceReceiver == null) {
            // Start receiving audio service broadcasts.
            IntentFilter audioFilter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Receive update notifications from the SetRingtoneService
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Receive update notifications from the playlist manager
            IntentFilter playlistFilter = new IntentFilter(
                    "com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // With no service yet, updateSeekBar just disables the bar; the connection callback
        // updates it again once the service arrives.
        updateSeekBar();
    }

    /**
     * Saves the playlist, unbinds the audio service and unregisters the
     * broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio291148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Both flags are reset after unbinding, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Dropping the cached views makes the setters and updateSeekBar find them again, and a
        // null title view makes updateSeekBar reload the title.
        trackTitleText = null;
        seekBar = null;

        // Also clears any pending animation request, so a later menu creation does not start it.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the adapter of the track list, restores the saved list
     * position and plays the first track if requested.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as context and both listeners; later
            // calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio291148));
            }

            // Otherwise, keep the same adapter but update its playlist
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last saved index on the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // getPreferences is private to this activity, separate from the AudioActivity
            // preferences that hold the modes; listIndex defaults to 0.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playWhenReady && playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playAfterPlaylistRefresh = false;
                // && binds tighter than ||, so this reads: the service is stopped, or it is paused
                // while holding another playlist.
                if (audioService.isStopped() || (audioService.isPaused()) &&
                        !isPlayingCurrentPlaylist) {
                    playAfterPlaylistRefresh = true;
                }
                if (playAfterPlaylistRefresh) {
                    playTrackAtIndex(0);
                }
                playWhenReady = false;
            }
        }
    }

    /**
     * Gets the repeat mode. Retrieves the last saved repeat mode from
     * preferences; if that isn't available, the repeat mode of the current
     * playlist or the audio service is used, otherwise OFF.
     *
     * @return the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            // Enum.valueOf returns a constant or throws, so the fallback chain below is reached
            // only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Gets the playlist shuffle mode. Retrieves the last saved shuffle mode
     * from preferences; if that isn't available, the shuffle mode of the
     * current playlist or the audio service is used, otherwise SEQUENTIAL.
     *
     * @return the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            // Defaults to SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf
            // throw.
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // As in getRepeatMode, this fallback runs only when no preferences object is returned.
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
     * Saves the current list position and playlist state in the preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
            // visible, for example with an empty list, and 0 is stored then.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The list position is always written; the playback state name and current
                    // index are added only when a playlist exists.
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines if the service is currently playing the current playlist.
     *
     * @return true if the service is currently playing the current playlist,
     *         otherwise false.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Uses isSamePlaylist only, so it is true whenever the service holds this playlist,
        // whether playing, paused or stopped.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Determines if this activity can write to settings. This is always
     * true on Android versions prior to Marshmallow (API 23) and requires
     * permission from the user thereafter.
     *
     * @return true if this activity can write to settings, otherwise false.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Determines if the device has a telephone radio.
     *
     * @return false if the device reports no phone type, otherwise true.
     */
    private boolean isPhoneCapable() {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as a
        // device without a phone radio.
        boolean isPhoneCapable = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhoneCapable = false;
            }
        }
        return isPhoneCapable;
    }

    /**
     * Starts the refresh animation, or remembers to start it once the
     * refresh action is available.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress; without the item the
            // request is remembered and onCreateOptionsMenu starts it.
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared even without a refresh item.
        startProgressWhenActionReady = false;
    }

    /**
     * Updates the SeekBar with the position of the current track. If the
     * service is not playing the current playlist, the seek bar is disabled.
     */
    private void updateSeekBar() {
        // Always looked up again, since onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service holds this screen's playlist; otherwise it
            // is disabled and the rest of the controls are left as they are.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so a position of 90000 out of 180000
                // puts the thumb halfway.
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are in the same unit
                    // as getPosition and getDuration.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means onStop or playTrackAtIndex dropped it, so the now
                    // playing text is shown again.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; a user drag seeks the service
                // only while it holds this playlist, and the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The play/pause buttons follow the service's playing state whenever the bar is
                // enabled, prepared or not.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager and starts saving it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.action.SAVE", null,
                this, Audio291148_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291148_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot before the
        // SAVE intent starts, so the service finds it when it handles the action.
        Audio291148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass over the playlist that brings the cache service's per-track records in line
     * with the files present and with the service's playback; onPostExecute redraws the list when
     * a record changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio291148 activity;

        /**
         * Updates the cache information for the tracks of the current playlist.
         *
         * @return true if the cache data changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheDataChanged;

            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean useDownloadQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no track of this list matches as playing.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemListCount = activity.playlist.size();
                    cacheDataChanged = false;
                    // isCancelled is checked on each step, so cancelling the task ends the loop
                    // early.
                    for (int i = 0; i < itemListCount && !isCancelled(); i++) {
                        AudioItem oneItem = activity.playlist.getItem(i);
                        if (oneItem != null) {
                            String url = oneItem.uri;
                            boolean isPlayingCurrentTrack = oneItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is missing.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Drop the cached flag if the cached file can't be used.
                                if (cacheItem.downloaded && !(useCache && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    cacheDataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks are sent
                                // for download; otherwise a record left as PLAYING or STREAMING is
                                // set to STOPPED unless it is the track the service plays from
                                // this playlist.
                                if (useDownloadQueue &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (oneItem.isCacheable() && !oneItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(oneItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrentPlaylist || !isPlayingCurrentTrack)) {
                                    // Reset a track marked as playing that isn't playing.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheDataChanged = true;
                                }
                            }
                            // The current track's record is then set to STREAMING, PLAYING or
                            // PAUSED from the service state; a stopped service leaves the record
                            // as it is.
                            if (isPlayingCurrentPlaylist && isPlayingCurrentTrack) {
                                // Set the cache state for the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheDataChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheDataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheDataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded marks are checked against the
                    // files and the cache setting.
                    int itemListCount = activity.playlist.size();
                    cacheDataChanged = false;
                    for (int i = 0; i < itemListCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(useCache && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                cacheDataChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                cacheDataChanged = false;
            }

            return new Boolean(cacheDataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Updates the track list after the cache is updated.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean cacheDataChanged = (Boolean) result;
            // The list is not redrawn after a cancel or when nothing changed.
            if (!isCancelled() && cacheDataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the audio service.
         *
         * @param context The context.
         * @param intent  The Intent with the broadcast action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // The broadcast is ignored if the STATE extra is missing or is not a
                    // PlaybackState constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateText);
                    // fromName gives null for a missing or unknown state name, and the broadcast
                    // is then dropped before the list redraw.
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title, the pause button and a zeroed position,
                        // and stops any blinking from a paused state.
                        case Preparing:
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

                        // Stopped zeroes the bar, shows play and clears the title unless it
                        // already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing rebuilds the seek bar, which also restarts the progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            // Show the paused state.
                            updatePlayPauseButtons(false);
                            // Paused shows play and makes the current time blink.
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // After every decoded state the list is redrawn so the rows reflect the
                    // service's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text is blanked when the service is
                    // stopped and a real title is on screen.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Clear the text if the service has stopped and a status is shown.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast shows its message as the title when the message is
                    // present.
                    String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for SetRingtoneService broadcasts.
     */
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
     * Applies playlist manager results: a loaded or expanded list replaces the screen's playlist,
     * takes the stored modes, is merged with the service's state and shown; a failed load starts
     * an expansion; an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the playlist manager.
         *
         * @param context The context.
         * @param intent The Intent with the broadcast action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service unless it plays a different playlist.
                boolean updateService = true;
                // updateService is decided against the old playlist, before the new one replaces
                // it: it stays true only when the service exists and holds no playlist or the same
                // one.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                // Use the previously saved repeat and shuffle modes for the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list is read from the manager's static slot, so a broadcast arriving
                // without a list there changes nothing.
                Playlist loadedPlaylist = Audio291148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist may already hand the list to the service; the later
                    // setPlaylist covers the updateService case in addition.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is written back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Blinking resumes when the service is paused on this playlist, since the new
                    // list view starts without it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for a loaded list, except that the expanded list is not saved
                // again here and the seek bar is not refreshed.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio291148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if (!"com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melnedex.pbdsmguiyw.Audio291148.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
