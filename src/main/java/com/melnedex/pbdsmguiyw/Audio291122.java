/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and drives a separately bound AudioService by sending start-service intents for
 * play, pause, stop, next and previous. The playlist comes either straight from resource arrays
 * or, when the tracks are expandable, through a PlaylistManager service; PlaylistManagerReceiver
 * handles that service's broadcasts by swapping in the new Playlist and handing it to
 * AudioService. Playback broadcasts come back through AudioServiceReceiver, which updates the seek
 * bar, time labels, title and play/pause buttons, but only while the service holds this activity's
 * playlist. Context menu actions go through write-settings and storage permission requests before
 * SetRingtoneService starts, and background tasks fetch track info into shared fields that
 * onPrepareDialog reads, while shuffle and repeat modes persist in shared preferences.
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

public class Audio291122 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * named "material" can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True when the track arrays describe a playlist that the PlaylistManager service must expand.
     * It decides whether onCreate, onRestart and onStop load, reload and save the playlist through
     * that service, and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;

    // Audio Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // UI
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist;
     * otherwise onCreateOptionsMenu removes the item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Content view of the track info dialog. onCreateDialog creates it, and onPrepareDialog,
     * showTrackInfoField and onSaveInstanceState read it; it is null until the dialog is first
     * built.
     */
    private View trackInfoView;
    /**
     * Looked up lazily and cached. Setting titleView to null makes the next updateSeekBar rewrite
     * the now-playing text, and onStop clears it so the next start looks the view up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up again on each updateSeekBar call and cleared in onStop; receivers and
     * progressUpdater skip their seek bar updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * The activity's working playlist. Each PlaylistManager result replaces it, and on service
     * connection it is replaced by the service's own object when both describe the same playlist,
     * so index and state changes then show on both sides.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    /**
     * Builds share text for one item. Example: title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)"; an album without an artist gives "Song (Album, 1999)". A
     * remote item then gets a space and its URI appended. With no title the URI alone is used,
     * without the parentheses. The result always goes through the listening_to format, even for a
     * null item, which passes an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended only in the titled branch, because the untitled branch
                // already uses the URI as the whole text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Lowercasing "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static final boolean firstLaunch = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291122_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity accepts as parents, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the action code and track index first, so that both the rationale dialog and
     * onRequestPermissionsResult can read them. If the permission is already granted, the sound is
     * set at once and the pending fields reset to -1. Otherwise either a rationale dialog or a
     * direct system request follows, and the answer arrives in onRequestPermissionsResult. The
     * permission codes equal the context menu ids, which is why SET_RINGTONE and the other two ids
     * match them in the switch below.
     */
    private void requestStoragePermissionFor(final int permissionCode, int itemIndex) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionCode so that
                                // onRequestPermissionsResult receives the code that started the
                                // flow; the pending fields stay set until that callback clears
                                // them.
                                ActivityCompat.requestPermissions(Audio291122.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, handler, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        }
        else {
            // Codes other than the three sound types do nothing here, but they still clear the
            // pending fields below.
            switch (permissionCode) {
                case SET_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing maxAge in
     * milliseconds. onCreate passes 86400000 (24 hours), or 0 while track info is shown or being
     * restored; onRestart passes 86400000. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver expand the playlist from
     * resources instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.action.LOAD", null, this, Audio291122_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a stream's metadata and shows the track info dialog. The
     * pending task and item are cleared at once, before the post, so the saved state no longer
     * records a fetch in progress. The UI work is posted to mainHandler, so this can be called
     * from a task's listener. The metadata is compared with StreamMetadata.empty() by reference,
     * so only that shared instance counts as empty. Example: item title "Radio" and song "Tune"
     * give "Radio", two line separators, then "Tune".
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new one.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status field counts as online. Listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        String shoutcast = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast += lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackShoutcast = shoutcast;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those rows are blanked
                    // instead of keeping values from an earlier track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new dialog starts at the top; while it is shown, onSaveInstanceState
                    // replaces this value with the live scroll position.
                    trackInfoScrollY = 0;
                    // Marks the dialog as showing, so onPrepareDialog fills it; the flag survives
                    // recreation until OK or cancel clears it.
                    showingTrackInfo = true;
                    Audio291122.this.showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Passes one item's stream metadata on to showTrackInfoDialog, and keeps the URL of a
     * stream whose status page failed (codes -3 and -1) in lastBadHtml.
     */
    static final class MetadataResultListener
    implements MetadataTask.ResultListener {

        final Audio291122 audio;
        final AudioItem item;
        MetadataResultListener(final Audio291122 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(final StreamMetadata metadata) {
            // showTrackInfoDialog posts its UI work to mainHandler, so this call touches no views
            // itself.
            audio.showTrackInfoDialog(item, metadata);
        }

        @Override
        public final void onError(final String lastHtml, final int retry) {
            // Neither branch closes the progress dialog or shows the info dialog; other codes
            // leave lastBadHtml unchanged.
            switch (retry) {
            case -3:
            case -1:
                // Once stored, a later info request for the same URL skips the fetch in
                // onPrepareDialog and shows the dialog with empty metadata.
                audio.lastBadHtml = lastHtml;
                break;
            default:
                break;
            }
        }

    }

    /**
     * Shows one file's tags in the info dialog: artist, album and year from the tags, title and
     * description from the item.
     */
    static final class TrackInfoReadyListener
    implements TrackInfoListener {

        final Audio291122 audio;
        final AudioItem item;
        TrackInfoReadyListener(final Audio291122 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {

            // The progress dialog and the task are cleared before the fields are filled, so the
            // next request starts a fresh dialog and a fresh fetch.
            audio.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

            audio.trackInfoTask = null;

            // An empty or missing title tag falls back to the item's own title. A null trackInfo
            // blanks the other fields, so values from an earlier track are not shown.
            audio.trackTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
            if (trackInfo != null) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum = trackInfo.album;
                audio.trackYear = trackInfo.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            // The description always comes from the item, never from trackInfo.
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;

            // Cleared before showDialog so the saved state no longer records a pending fetch.
            audio.gettingTrackItem = null;
            audio.showDialog(TRACK_INFO_DIALOG);
        }

    }

    /**
     * Shows the info dialog with the item's title and description alone, when its asset could
     * not be opened.
     */
    static final class ShowTrackInfoRunnable
    implements Runnable {

        final Audio291122 audio;
        final AudioItem item;
        ShowTrackInfoRunnable(final Audio291122 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {

            // Clears the progress dialog and the pending fetch in the same way as the success
            // path, so a recreated activity does not prepare the progress dialog for this item
            // again.
            audio.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

            audio.trackInfoTask = null;
            audio.gettingTrackItem = null;

            // Only the item's own title and description are known here.
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;

            audio.showDialog(TRACK_INFO_DIALOG);
        }

    }

    /**
     * Tints the shuffle button with the accent colour for SHUFFLE and with the inactive colour
     * otherwise. The SHUFFLE case keeps whatever drawable is already set and changes only the
     * tint; the other cases reset the drawable as well. Nothing happens when the button is not in
     * the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * button, stores the mode name under PLAYLIST_MODE_KEY and shows message as a toast if it is
     * non-empty. Only SHUFFLE reorders anything; switching to SEQUENTIAL sets the mode field but
     * leaves the current order here. commit writes synchronously, so getShuffleMode reads the new
     * value straight away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn because shuffling changes their order.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist _playlist = audioService != null ? audioService.getPlaylist() : null;
        if (_playlist != null) {
            _playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist or when
            // hasSameOrder reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !_playlist.hasSameOrder(playlist) : true)) {
                _playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state. OFF uses the plain icon in the inactive colour, ONE_TRACK uses the
     * repeat-one icon in the accent colour, and ALL_TRACKS uses the plain icon in the accent
     * colour. An unknown mode is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist. It then redraws the
     * indicator and stores the mode name under REPEAT_MODE_KEY in ACTIVITY_PREFERENCES, the same
     * store getRepeatMode reads. A null or empty message shows no toast; the options menu passes
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one handler, which tells them apart by the which value. Pressing back or
     * touching outside the dialog goes to cancelListener instead, so callers reset their pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows one of the play and pause buttons. Pause shows only while isPlaying is true and the
     * service holds this activity's playlist; play shows in every other case, including playback
     * of another playlist. The button lookups are cached in the fields on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActivePlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActivePlaylist) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActivePlaylist) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the cache service gives for that URI; if any of these fails the result is false.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * True when url is non-null and differs from the last URL recorded by
     * MetadataResultListener.onError. Example: after a failure recorded for URL U, a new request
     * for U gives false, and onPrepareDialog then shows the dialog without fetching. A null URL
     * also gives false.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Used when the system write-settings permission is missing. OK opens the system screen for
     * this package with REQUEST_WRITE_SETTINGS, and onActivityResult then continues with
     * requestStoragePermissionFor using the code and index stored here. Cancel or dismissing the
     * dialog clears them, which ends the flow.
     */
    private void requestWriteSettingsPermission(final int permissionCode, int itemIndex) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, handler, cancelListener);
    }

    // Hands the playlist to the service, keeping the service's current track selected when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service reference or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // The receiver passes the playlist field itself as newPlaylist. When the service's
                // list is not equal to that field and does not describe the same playlist, the
                // service keeps its own list and is not given this one.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the new list holds the item the
                    // service reports as current at it. Otherwise that item is looked up in the new
                    // list, first as an item and then by URI alone. Example: the service is at
                    // index 3, but its current item sits at index 5 in the new list, so index 5 is
                    // chosen.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(oldIndex) || !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state onto the new list whenever the service had a
                // list, including when no current index could be restored.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after setPlaylist, as in the other handovers in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one short Toast, created on first use, and changes its text instead of creating a new
     * toast for each message; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (cacheToast == null) {
                cacheToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (cacheToast != null) {
                cacheToast.setText(text);
                cacheToast.show();
            }
        }
    }

    /**
     * Caches the total-time view on first use; if the view is missing the call does nothing.
     * setCurrentTimeText below follows the same pattern.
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
     * Chooses the accent and inactive colours and tints the player controls. A tintColor of -1
     * means none was supplied: the accent then comes from the toolbar theme's text colour, or
     * keeps its current value when that theme attribute resolves to 0. Play, pause, previous,
     * next, the title and both time labels get the accent colour; the shuffle and repeat
     * indicators get the inactive colour.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            accentColor = tintColor;
        }
        // The inactive colour starts equal to the accent and becomes the toolbar theme's secondary
        // text colour only when that theme exists.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream and, for the ringtone type only, that the
     * device has a phone. The first failing check shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type. Example: on a device
     * without telephony, the notification and alarm types still proceed.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Callers pass only the three RingtoneManager types, so
                        // getRingtoneTypeName does not throw here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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

    /**
     * Starts playback of the row at position. The local current index is set first so the list
     * marks the chosen track. The item is read from the adapter, and nothing further happens when
     * the adapter has no item there or there is no service reference. The playlist is handed to
     * the service with autoplay off, and a play intent then carries the index. Without a binding,
     * the same intent also binds the service, and onServiceConnected updates the seek bar later.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updateSeekBar rewrite the now-playing text for the new
            // track.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }


    /**
     * Keeps the text in statusText even when the view is missing, so onSaveInstanceState can store
     * it and the Stopped handling can compare it with the no_track text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    /**
     * Asks the PlaylistManager to rebuild the playlist from the track resource arrays. A playlist
     * shell carrying the id, source, current modes and this class name is stored as the manager's
     * current playlist before the service starts with the four array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the service to write the result to that file. The spinner shown
     * here is hidden by a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291122_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio291122_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291122_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291122_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291122_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291122_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the list adapter on the first call; later calls only swap its playlist, which keeps
     * the existing adapter. It then scrolls to the position savePlaylistState wrote under
     * LIST_POSITION_KEY in this activity's own preferences (getPreferences, not
     * ACTIVITY_PREFERENCES), or to 0 when nothing was saved.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio291122));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_POSITION_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // On startup, play the first track unless the service is already paused on this playlist
            if (startupPending && playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                startupPending = false;
            }
        }
    }

    /**
     * Reads the stored mode name and uses OFF when none is saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * chain below (playlist, then service, then OFF) is therefore reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE_KEY as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
     * the playlist's playback state name and current index. All three go to getPreferences,
     * separate from the mode store. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service reference exists and its playlist is the same playlist as the
     * activity's, by isSamePlaylist. Most playback UI updates depend on this check. It does not
     * check whether anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) the write-settings permission is checked with Settings.System.canWrite; on
     * earlier versions true is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no manager the
     * device is treated as having a phone. This check hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        boolean hasit = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasit = false;
            }
        }
        return hasit;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the options menu is not
     * built yet, the request is kept in startProgressWhenReady, and onCreateOptionsMenu shows the
     * spinner once the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag in every case, so a spinner requested before the menu existed is not
     * shown later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar and time labels from the service. The bar is enabled only while the
     * service holds this playlist; otherwise it is disabled and left as it is. Once the service is
     * prepared, the bar's maximum is the duration and its progress the position; -1 from either
     * means unknown and shows "0:00". Example: position 65000 with duration 180000 puts the thumb
     * about 36% along. While the service plays, progressUpdater is scheduled one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks only while this
                // playlist is still the service's, but the time label follows the thumb either
                // way. Changes made by setProgress in code arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                // The buttons follow the service's isPlaying value, combined with the playlist
                // check in updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the current playlist in the PlaylistManager before starting its SAVE action with the
     * file name; the PLAYLIST_SAVED broadcast that follows needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.action.SAVE", null, this, Audio291122_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio291122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
     * Brings the cache service's per-URI state in line with playback in the background and reports
     * whether anything changed; onPostExecute then redraws the list. The activity field is set
     * before execute, because doInBackground reads the playlist and both services through it. Each
     * loop checks isCancelled, so cancel(true) from onStop stops the task between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio291122 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When isCacheEnabled is false, every item marked downloaded is marked not
                // downloaded; when it is true, only items whose cached file is gone are.
                boolean deleteUnplayed = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist currentItem is AudioItem.empty(). The updates for
                    // the current track below also require same, so they run only for this
                    // playlist.
                    AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean currentTrack;
                            CacheItem.CacheState oldState;

                            String uri = item.uri;
                            currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean ok = deleteUnplayed && activity.cachedFileExists(uri);
                                    if (!ok) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                oldState = cacheItem.state;
                                // With auto-download on, a queued item is resumed if it is
                                // cacheable and not a live stream. Otherwise a PLAYING or
                                // STREAMING mark is reset to STOPPED unless the item is the
                                // service's current track in this playlist. Example: after the
                                // service moves from track 2 to track 5, track 2's stale PLAYING
                                // mark becomes STOPPED.
                                if (resumeQueued && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    if (!same || !currentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state then comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. A stopped service
                            // leaves the state unchanged. This runs whether or not the cache
                            // already knew the URI.
                            if (same && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, and playing states
                    // are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean ok = deleteUnplayed && activity.cachedFileExists(uri);
                                    if (!ok) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not redraw. A true result refreshes every row, since the task
            // does not track which rows changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && null != updated) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Used with showDialog and removeDialog. Removing the dialog after each fetch makes the next
     * request build a new one.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    // Context menu ids
    private static final int SET_RINGTONE = 1;
    /**
     * These ids are used as menu group ids. onCreateTrackContextMenu adds each entry with one of
     * them as its group and the track index as its item id, and onContextItemSelected switches on
     * the group.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int CACHE_TRACK = 11;
    private static final int CACHE_AND_PLAY = 12;
    private static final int CANCEL_CACHING = 13;
    private static final int DELETE_CACHED_FILE = 19;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_TRACK_AND_SHOW = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET = 18;

    // Codes for permission requests
    private static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The storage permission codes reuse the menu ids 1 to 3, so requestStoragePermissionFor and
     * onRequestPermissionsResult can switch on either. REQUEST_WRITE_SETTINGS (50) stays apart
     * from them, which lets onActivityResult recognise the return from the settings screen.
     */
    private static final int SET_RINGTONE_PERMISSION = SET_RINGTONE;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = SET_NOTIFICATION_SOUND;
    private static final int SET_ALARM_SOUND_PERMISSION = SET_ALARM_SOUND;

    /**
     * Preference file for the shuffle and repeat modes; the list position and player state go to
     * getPreferences instead.
     */
    private static final String ACTIVITY_PREFERENCES = "com.melnedex.pbdsmguiyw.AudioActivity";
    /**
     * File the PlaylistManager loads from and saves to; every load, expand and save request sends
     * it.
     */
    private static final String PLAYLIST_FILENAME = "Audio291122_playlist.json";
    // Playlist id
    private static final String PLAYLIST_ID = "Audio291122/playlist_773949_703316_291122";

    /**
     * Receives the PlaylistManager's results; onStart registers it and onStop removes it. For a
     * loaded or expanded playlist it takes the manager's current playlist, applies the stored
     * repeat and shuffle modes, syncs it to the service, and refreshes the list and indicators. A
     * not-loaded result falls back to expanding from resources, and an expand error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist. It is true when the service has no playlist or holds the
                // same one.
                boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist _playlist = null;
                _playlist = Audio291122_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back through the manager. The expanded
                    // case below does not save, because its request already asked for a save after
                    // expanding.
                    savePlaylist();
                    // Only in that case is the service switched to the new object outright, in
                    // addition to what syncServicePlaylist did.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time label when the service is paused, so a paused
                    // track still blinks after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from the resource
                // arrays, and the spinner starts there.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist _playlist = null;
                _playlist = Audio291122_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshSpinner();
            } else if ("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs action here; a failed
                    // load or save leaves the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls.
     */
    private int toolbarSwatchColor;
    // Dialogs
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are package-private so the static nested listeners
     * can write them through their activity reference. onSaveInstanceState stores them so a
     * recreated dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Last URL whose status fetch failed (see MetadataResultListener.onError). It is volatile so
     * that a write from another thread is visible to onPrepareDialog, and it is kept across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is non-null from the context menu choice until a
     * listener reports, and it is saved so a recreated activity can prepare the progress dialog
     * again.
     */
    AudioItem gettingTrackItem;
    /**
     * True from the moment the info dialog is filled until OK or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private String statusText;
    /**
     * -1 until onCreate sets it from ResourceHelper.getAppNameResId; it picks the app name used as
     * fallback share text.
     */
    private int themeIndex = -1;
    // Alternate colors
    private int accentColor = 0xDFFFFFFF;
    /**
     * Starts with the same value as accentColor until applyThemeColors chooses the real colours.
     */
    private int inactiveColor = 0xDFFFFFFF;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set on connection and set to null only in onDestroy. A disconnect clears serviceBound but
     * keeps this reference, so most code checks this field for null rather than checking
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Together with serviceStarting, keeps onStart and playTrackAt from binding twice; onStop
     * resets it after unbinding.
     */
    private boolean serviceBound = false;
    private CacheSyncTask cacheTask;

    /**
     * Null until cacheConnection connects. While it is null, the cache actions fall back to
     * start-service intents, and cancelling a download does nothing.
     */
    private AudioCacheService cacheService;

    /**
     * -1 means no sound request is in flight. Both permission requests set it together with
     * pendingItemIndex at their start, and each branch that ends the flow clears it.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    private boolean startupPending;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast cacheToast = null;

    /**
     * Feature switches for the track context menu and the share action; each sound and share
     * switch is checked both when the menu is built and when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Mirrors the service's broadcasts in the player UI. Every action is ignored unless the
     * service holds this activity's playlist, so playback of another playlist does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // A null or unknown state name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
                    if (playbackState == null) {
                        return;
                    }
                    // Playing refreshes the bar, shows pause, and stops any blinking with the time
                    // label left visible. Paused shows play and blinks the time label. Stopped
                    // resets the bar and label to 0:00. Preparing shows the service's now-playing
                    // text and the pause button, with the bar at zero.
                    switch (playbackState) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            // Example: while "Song" is shown, the title is cleared; when the title
                            // already reads the no_track text, it stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // The whole list is redrawn after any state change, including states the
                    // switch ignores.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0; nothing updates while the seek bar
                        // has not been looked up yet.
                        int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. While the service is stopped, other
                    // text is blanked unless the title already reads no_track, in the same way as
                    // the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    // The error message replaces the title; a missing message leaves the title
                    // unchanged.
                    if (text != null) {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }

    // Current time blink state
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so posted runnables run on the thread that built it, the
     * main thread. Task listeners post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    private boolean retainedInstance;

    /**
     * Binding callbacks for AudioService. On connection it stores the service, updates the seek
     * bar and the blinker, and reconciles playlists. A service with no playlist, or an empty one,
     * gets the activity's playlist with autoplay off. A service already holding the same playlist
     * lends its object to the activity and the adapter, so both share one current index and
     * playback state. A different playlist in the service is left untouched. The indicators are
     * refreshed last from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist _playlist = audioService.getPlaylist();
                if (_playlist == null || _playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(_playlist)) {
                        playlist = _playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(_playlist);
                        }
                    }
                }
                if (startupPending) {
                    playTrackAt(0);
                    startupPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Preference keys. The two mode keys hold enum names, which are read back with valueOf.
     */
    public static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    public static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    public static final String LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Set when a bind is requested and cleared only in onStop after an unbind, so a repeated
     * onStart does not bind again while a connection is pending.
     */
    private boolean serviceStarting = false;
    private boolean cacheBound;

    /**
     * Stores the cache service once it is bound and asks it to requestPlay
     * "Audio291122_cache.dat". A disconnect clears the bound flag and cacheSession but keeps the
     * cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestPlay("Audio291122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the options menu. The share item is either pinned to the action bar with its icon or
     * removed, and the refresh item is kept only when needRefreshAction is set. Keeping
     * refreshMenuItem lets showRefreshSpinner work, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each tick toggles the current-time label between visible and invisible. The blinker is
     * started on pause and stopped in the other states, and the label is then made visible so it
     * is not left hidden.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, and reschedules itself one
     * second later while the service plays, so it stops once playback ends or pauses. It does
     * nothing while the seek bar is cleared, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Dispatches the player controls by view id. Play hands the playlist to the service and plays
     * its current index, or 0 without a playlist. Previous and next go to the service only while
     * it plays this playlist; otherwise they just move the local current index and redraw the
     * list, and the next Play then uses that index. Shuffle toggles; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each step with a toast.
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
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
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
     * Builds a track's long-press menu. Each entry's group is an action id and its item id is the
     * track index, which onContextItemSelected reads back. Track info is added only when the item
     * exists, and the ringtone entry also needs a phone. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem activeItem = playlist.getItem(itemIndex);
            if (activeItem != null) {
                menu.setHeaderTitle(activeItem.title);
                menu.add(TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the chosen track action: the group id picks the action and the item id is the track
     * index. Sound actions first need the write-settings permission and then storage permission,
     * each requested through its own flow before SetRingtoneService starts. Every known group is
     * consumed even when nothing could be done; unknown groups, and items with id -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(SET_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    consumed = true;
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(SET_NOTIFICATION_SOUND_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION, itemId);
                        }
                    }
                    consumed = true;
                    break;
                case SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(SET_ALARM_SOUND_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION, itemId);
                        }
                    }
                    consumed = true;
                    break;
                case SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // When the built text is empty, the share text falls back to
                                // listening_to with the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    consumed = true;
                    break;
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Set before showDialog because onPrepareDialog reads it, when the
                            // progress dialog is shown, to start the fetch.
                            gettingTrackItem = audioItem;
                            Audio291122.this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    consumed = true;
                    break;
                // The cache actions use the bound cache service when there is one, and otherwise a
                // start-service intent carrying the URI. Only cacheable items that are not live
                // streams are downloaded.
                case CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;
                case CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case CANCEL_CACHING:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                case DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case PLAY_TRACK:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case PLAY_TRACK_AND_SHOW:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                // Pause and stop act only when the row is the service's current track in this
                // playlist; for any other row the choice is consumed without effect.
                case PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    consumed = true;
                    break;
                case STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    consumed = true;
                    break;
                // For the current track, reset rewinds the service to 0 and also zeroes the
                // cache's stored progress. For other rows it only zeroes the cache's stored
                // progress, which needs the cache service. The list is redrawn when either
                // happened.
                case RESET:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now granted and a
     * request is pending, the flow continues with the storage permission for the same action and
     * track; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionFor(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291122_activity_title);
        // Inflates the music controls into the stub. With NO_ID as the inflated id, the inflated
        // view keeps the id its own layout declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button sends its clicks to onClick, which tells them apart by id.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, which saves layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ResourceHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info fields and UI flags written by onSaveInstanceState.
        // restoringTrackInfo is true if a fetch was pending or the dialog was showing.
        if (savedInstanceState != null) {
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackItem != null ? true : wasShowing;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        startupPending = false;
        // A load starts only when the PlaylistManager is not already loading. An expandable
        // playlist is read from its file, with a maximum age of 0 instead of 86400000 while track
        // info is shown or restored. Otherwise the playlist is built at once from the four
        // resource arrays and shown.
        if (!Audio291122_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291122_track_types, R.array.Audio291122_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio291122_track_files,
                        R.array.Audio291122_track_titles,
                        R.array.Audio291122_track_descriptions,
                        R.array.Audio291122_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While a load is in progress, a fresh start recomputes the expandable flags and an
            // ongoing expansion shows the spinner. The result arrives through
            // PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291122_track_types, R.array.Audio291122_track_files);
            }
            if (Audio291122_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no toolbar tint yet; onToolbarSwatchReady applies the real tint later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two track info dialogs, whose contents onPrepareDialog fills later. Leaving the
     * info dialog by OK or by cancelling clears showingTrackInfo. Cancelling the progress dialog
     * cancels a running fetch and removes the dialog; with no task running, cancelling only
     * dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels any running info fetch, drops the pending item and the service reference, and stops
     * the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        progressBlinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // The share text uses the service's now-playing text when the service is prepared,
                // adding the URI for a remote track; otherwise it uses the playlist's current
                // item. Example: text "Song" with a remote URI U gives listening_to("Song")
                // followed by a space and U. Empty text falls back to listening_to with the app
                // name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (trackTitleText != null && trackTitleText.length() > 0
                            && !trackTitleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, themeIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so they are also passed to the
                // superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    // Shows or hides a heading, its divider line and its text depending on whether the text is empty
    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // Missing views are skipped one by one, so a layout without the heading or the divider
        // line still shows the text.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(value);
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
    }

    /**
     * Fills the info dialog from the track fields when it is shown, or starts the fetch when the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is handled here rather than through showTrackInfoField because
                // it also restores the scroll position.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll happens after the view has handled the new
                            // text.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The fetch starts here, each time the progress dialog is prepared, using
            // gettingTrackItem. A null item closes the dialog and toasts. onSaveInstanceState keeps
            // gettingTrackItem so that a recreated activity can prepare the dialog again.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams get stream metadata unless their URL failed before; other items get
                // file tags, read from assets or from the URL.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        MetadataTask shoutcastTask = new MetadataTask(new MetadataResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoReadyListener(this, item);
                    // Assets are opened through AssetManager. If opening throws IOException, the
                    // dialog still appears with the item's own title and description.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" with URI "a.mp3" opens "music/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its URI by UrlInfoTask.
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage permission request. Only the first result is checked, and when it is
     * granted the sound is set for the stored track. The pending fields are cleared for every
     * request code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Refreshes an expandable playlist on return to the screen. An EXPANDED status expands again,
     * and a SAVED status reloads the file with a maximum age of 86400000; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio291122_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the info dialog state, the refresh flags and the title text for onCreate to restore;
     * the keys match those read there. The scroll offset is read from the live view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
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
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless it is already bound or a bind is pending, then registers each of
     * the three receivers once; onStop undoes both. The seek bar is updated right away, and
     * without a connected service it is only disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnedex.pbdsmguiyw.Audio291122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service and unregisters the receivers. It also clears the cached views so the
     * next start looks them up again; clearing serviceStarting after an unbind lets onStart bind
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio291122_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Applies the toolbar palette. A background other than -1 colours the music controls, and the
     * tint, or -1 for none, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
