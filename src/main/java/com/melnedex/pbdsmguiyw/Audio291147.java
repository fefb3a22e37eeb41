/*
 * Runs an audio player screen that lists playlist tracks in a RecyclerView and drives playback by
 * sending intents to a bound AudioService. onCreate either builds the playlist at once from array
 * resources or, when it is expandable, asks Audio291147_PlaylistManager to load or expand it. The
 * result comes back as a broadcast and is read from the manager's shared current playlist. onStart
 * binds the service and registers three receivers that onStop unregisters, so service updates
 * reach the UI only between those calls. Shuffle and repeat modes persist in shared preferences.
 * Context menu actions cover sharing, a track info dialog, cache downloads and setting a ringtone
 * after permission checks.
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

/*
 * Audio player screen: lists the tracks of the playlist and controls playback through AudioService.
 */
public class Audio291147 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Ids passed to showDialog and switched on by onCreateDialog and onPrepareDialog.
     * TRACK_INFO_DIALOG_LOAD_ID shows an indeterminate progress dialog whose preparation starts
     * the lookup task. TRACK_INFO_DIALOG_ID shows the fields that the finished lookup wrote into
     * the trackInfo fields below.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_DIALOG_LOAD_ID = 3;
    /**
     * Preferences file for the shuffle and repeat modes, shared by every instance of this screen.
     * The two keys below hold enum names such as "SHUFFLE" or "ALL_TRACKS", read back with
     * valueOf, so renaming a constant makes valueOf throw IllegalArgumentException on a value
     * saved under the old name.
     */
    private static final String PLAYLIST_PREF_NAME = "com.melnedex.pbdsmguiyw.AudioActivity";
    private static final String PLAYLIST_PREF_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_PREF_MODE = "REPEAT_MODE";

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. It stays null until the
     * bind completes, so each use below checks it first.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and nulled in onStop; its doInBackground reads the playlist and both services
     * through its activity field.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Holds the running lookup so the progress dialog's cancel listener and onDestroy can stop it
     * with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. onSaveInstanceState stores it under "GettingTrackInfo", so
     * after recreation onCreate knows a lookup was cut short and requests the playlist with a max
     * age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Stream uri compared by isNewHtml; a live stream whose uri equals it gets empty metadata
     * without a network lookup. Being volatile, a write from any thread is seen by the next read
     * on another thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible. The dialog's buttons and cancel clear it,
     * and onSaveInstanceState reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog. showTrackInfo fills these fields, onSaveInstanceState stores
     * them and onCreate restores them, so the dialog can be refilled after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the track resources describe a playlist that must be expanded. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it. onCreate
     * resets it to false on every creation.
     */
    private boolean needsListRefresh;
    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 is the not-yet-set marker. onCreate replaces it with the value of
     * ResourceHelper.getAppNameResId, and the share fallback passes it on to
     * ResourceHelper.getAppName.
     */
    int accentColor = -1; // set by onCreate()

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; null otherwise, in which
     * case the spinner helpers fall back to the deferred flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu honours
     * it, and it is saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it survives recreation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Group id (ringtone, notification or 3) and track index of a ringtone request waiting on a
     * permission step; -1 in both means nothing is pending. They must outlive the trip to the
     * system settings screen so that onActivityResult can resume the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * serviceBinding marks a bind in progress, so onStart does not issue a second bindService
     * while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the matching context menu entry and its handler. All start true here.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int activeIconColor = -536870913;  // Color for toolbar icons when button is active.
    private int inactiveIconColor = -536870913;  // Color for toolbar icons when the button is inactive.
    private boolean blinkVisible = false;  // toggled by the blinker of the current time text

    private Toast toast = null;  // reused for the mode change messages
    private final Handler handler = new Handler();  // create a handler on the UI thread.
    private int displayRotation = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When textColor is -1, the active color comes from the toolbar theme; otherwise the given
     * color is used. The inactive color is the theme's secondary text color (or the active one),
     * used for the shuffle and repeat indicators when they are off.
     */
    private void applyThemeColors(int textColor) {
        // Calculate some button color parameters based on the current theme.
        if (textColor == -1) {
            // The attribute resolves to 0 when the theme lacks a toolbar theme. activeIconColor
            // then keeps its current value, which on the first call is the field initializer.
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            activeIconColor = textColor;
        }
        // The inactive color starts equal to the active one so it stays valid when the theme
        // lookup below finds nothing; the secondary text color call also receives the active color
        // as its second argument.
        inactiveIconColor = activeIconColor;
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resourceId), activeIconColor);
        }

        TextView textView;
        // Every view is looked up and tinted only if it is present, so a layout without some of
        // these controls still works. Play, pause, previous, next and the title and time texts get
        // the active color. The two indicators start inactive, and updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when their mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Gives "audio_event": the literal is lower-cased and "_event" is appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the path that the
     * service maps the uri to exists on disk. A null service or a blank uri returns false before
     * the file system is touched, because && stops at the first false operand.
     */
    private boolean cachedFileExists(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getItemPath(fromUri)).exists();
    }

    /**
     * Before Android M there is no runtime gate on system settings, so writing counts as allowed.
     * From M on, Settings.System.canWrite reports whether the user has granted this app access on
     * the system settings page.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return (true);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only. For example, title
     * "Song" with an empty artist, album "LP" and year "1999" gives "Song (LP, 1999)". With no
     * title, the uri alone is used. Whatever results, including an empty string for a null item,
     * is passed into the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty, so a track with a title alone stays bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items also carry their uri after a space. The text is never empty at this
                // point because the title was non-empty, so the space always separates title and
                // uri.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the uri stands in; a null or empty uri leaves the text empty.
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The expander here gets no track resources; the four array ids travel to the manager as
     * extras instead. The playlist is published through the manager's static holder before the
     * EXPAND action starts. The manager answers with PLAYLIST_EXPANDED or ERROR, and
     * PlaylistManagerReceiver handles both and hides the spinner shown at the end of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio291147_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio291147/playlist_773949_703316_291147";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio291147_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291147_track_files);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291147_track_titles);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291147_track_descriptions);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291147_track_types);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291147_playlist.json");
        // Asks the manager to write the expanded list to the same JSON filename that
        // loadPlaylistIfStale sends with LOAD.
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu has not been built yet, this only sets startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        showRefreshSpinner();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291147_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The stored name wins, with OFF as the default when no key has been saved. The playlist, then
     * the service and then OFF are tried only when that lookup leaves the mode null.
     * getShuffleMode below follows the same order with SEQUENTIAL as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_PREF_MODE, Playlist.RepeatMode.OFF.name()));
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

        return (repeatMode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_PREF_MODE,
                                                                             Playlist.ShuffleMode.SEQUENTIAL.name()));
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

        return (shuffleMode);
    }

    /**
     * Writes to this activity's own preferences (getPreferences, not PLAYLIST_PREF_NAME). It
     * stores the first fully visible row, which refreshList scrolls back to, and also the playback
     * state name and current index when a playlist exists. commit writes synchronously, so the
     * values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example during a layout pass; 0 is
            // stored instead, so refreshList never scrolls to -1.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants the write settings permission.
        if (requestCode == 50) {
            // 50 is the request code used when the write settings page is opened. If access was
            // granted, the request saved by requestSettingsWritePermission resumes and moves on to
            // the storage permission step. If not, the pending pair is dropped so a later result
            // cannot reuse it. The super call runs for every request code.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestWritePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service is read as phone hardware being present; otherwise any phone
     * type other than NONE counts. The answer decides whether the ringtone menu entry appears and
     * whether startSetRingtone refuses a ringtone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return (true);
        } else {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with this screen's
     * playlist. Many controls branch on it, and AudioServiceReceiver ignores every broadcast while
     * it is false, so updates about another playlist leave this screen alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Collapses the refresh item's action view and clears the deferred flag, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. onCreate
     * passes 0 while track info is showing or pending and a day otherwise, and onRestart passes a
     * day. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.LOAD", null, this,
                Audio291147_PlaylistManager.class);
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291147_playlist.json");
        intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or at 0 without a playlist. Nothing happens before the
                    // service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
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
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn to show the new
                // current row, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, so the toggle follows what was saved
                // rather than the service's list.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode
                // saves each step and shows its toast.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id carries the track's playlist index, as set
        // by onCreateTrackContextMenu. An item id of -1 or an unknown group goes to the base
        // class. Every known group reports handled even when its own guard skips the action.
        int itemId = item.getItemId();
        boolean handled = false;
        if (itemId != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // The ringtone, notification and alarm groups share one path. With settings write
                // access they go straight to the storage permission step; without it they first
                // explain the need and open the system settings page. Group 3 is later mapped to
                // RingtoneManager.TYPE_ALARM.
                case RingtoneManager.TYPE_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestWritePermission(RingtoneManager.TYPE_RINGTONE, itemId);
                        } else {
                            requestSettingsWritePermission(RingtoneManager.TYPE_RINGTONE, itemId);
                        }
                    }
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestWritePermission(RingtoneManager.TYPE_NOTIFICATION, itemId);
                        } else {
                            requestSettingsWritePermission(RingtoneManager.TYPE_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, itemId);
                        } else {
                            requestSettingsWritePermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    // Sends a plain text ACTION_SEND built by describeTrack. A missing playlist or
                    // item shows a toast, and no activity is started because intent stays null.
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                // Falls back to the listening_to text with the app name when the
                                // description came out empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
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

                case 6:
                    // Only records the item and opens the progress dialog; onPrepareDialog starts
                    // the lookup when the dialog is shown.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG_LOAD_ID);
                        }
                    }
                    break;

                case 11:
                    // Groups 11 and 12 both download a cacheable item that is not a live stream.
                    // 11 asks for autoplay and 12 does not, matching the AUTOPLAY extra used when
                    // the cache service is not bound and the DOWNLOAD intent goes through
                    // startService instead.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen row through playTrackAt.
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current index. Autoplay is turned off and the start index reset
                    // before the intent is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    // Rewinding the current track of this playlist seeks the service to 0 and
                    // resets the cached progress. For any other row, only the cached progress is
                    // reset, and that needs the cache service. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean updateCacheView = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            updateCacheView = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                updateCacheView = true;
                            }
                        }
                        if (updateCacheView) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes directly through the bound cache service, or sends the DELETE action
                    // with the uri when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return (handled);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemId) {
        // Adds entries whose group ids onContextItemSelected switches on, with the row index as
        // item id. An invalid index adds nothing. A null item still gets the sound and share
        // entries under a generic header but no track info entry. The ringtone entry also needs
        // phone hardware.
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone) {
                    if (hasPhoneHardware()) {
                        contextMenu.add(RingtoneManager.TYPE_RINGTONE, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (allowNotificationSound) {
                    contextMenu.add(RingtoneManager.TYPE_NOTIFICATION, itemId, Menu.NONE,
                                 R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    contextMenu.add(3, itemId, Menu.NONE,
                                 R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    contextMenu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291147_activity_title);
        // The control bar is inflated from a stub. setInflatedId(NO_ID) lets the inflated root
        // keep the id given in its own layout, and its buttons are then found by the findViewById
        // calls below.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is optional; a missing one gets no listener, and updatePlayPauseButtons
        // looks play and pause up again later.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so audio_main
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceHelper.getAppNameResId(this);
        }

        boolean needsMetadataInfo = false;
        // Restoring after recreation. A saved pendingTrackItem means a lookup was cut short;
        // needsMetadataInfo then makes the load below use a max age of 0 rather than a day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsMetadataInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the control bar is not blank until the
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsListRefresh = false;
        // Three cases. If a load or expand is already running (for example across a rotation), the
        // flags are recomputed only on a fresh start and the spinner shows while expanding. If the
        // playlist is expandable and nothing is running, a load is requested. Otherwise the
        // playlist is built at once from the array resources and shown.
        if (Audio291147_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio291147_track_types, R.array.Audio291147_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio291147_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291147_track_types, R.array.Audio291147_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                // A max age of 0 while track info is on screen or pending; otherwise a day, 1000 ×
                // 60 × 60 × 24 = 86,400,000 ms.
                if (showingTrackInfo == false && needsMetadataInfo == false) {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A static playlist: the expander reads files, titles, descriptions and types from
                // the four arrays, so it is ready at once and refreshList can show it without
                // waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio291147/playlist_773949_703316_291147";
                expander = expander.withResources(this, R.array.Audio291147_track_files, R.array.Audio291147_track_titles,
                        R.array.Audio291147_track_descriptions, R.array.Audio291147_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume controls default to music volume, which is what we have here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created here once per id and kept until removeDialog;
        // onPrepareDialog fills it on every showDialog. The inflated trackInfoView is kept so
        // onPrepareDialog and onSaveInstanceState can reach its views.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                             .setTitle(R.string.track_info_dialog_title)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // OK and cancel both clear showingTrackInfo, so a closed
                                    // dialog is not treated as open when state is saved.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                             .create();
                break;

            case TRACK_INFO_DIALOG_LOAD_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling stops the running lookup, drops the pending item and removes
                        // the dialog, so the next showDialog creates a fresh one and
                        // onPrepareDialog starts a new lookup. With no task running, cancel only
                        // dismisses.
                        public void onCancel(DialogInterface d) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(TRACK_INFO_DIALOG_LOAD_ID);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its icon, or removed when showShareAction is
        // off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. Keeping refreshMenuItem lets
        // a spinner requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the task's worker thread; the blinker is stopped so it no
        // longer toggles the time label. The service reference is dropped here, while unbinding is
        // done in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkController.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding because refreshList scrolls back to the
                // stored row once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them. The
            // repeat items report handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.share:
                {
                    String shareText = "";
                    // With a prepared service, the now playing text is shared unless it is empty
                    // or the no_track placeholder, plus the uri for a remote current item.
                    // Otherwise the local current item is described. If both give nothing, the app
                    // name fills the text.
                    if (audioService != null && audioService.isPrepared()) {
                        String songName = audioService.getNowPlayingText();
                        if (songName != null && songName.length() > 0 &&
                                !songName.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, songName);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Create a useful default string.
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeTrack(audioItem);
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Reported as handled even without a bound service, in which case nothing is sent.
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row and playback state are stored whenever the screen
        // leaves the foreground.
        savePlaybackState();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Every optional section (artist, album, year, stream status, description) follows one
            // rule: with non-empty text, its heading, divider and text are shown; otherwise all
            // three are hidden. The title always shows, using track_has_no_title when it is empty.
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status section holds the listener and bitrate lines that
                // showTrackInfo builds from stream metadata; it is empty for non-stream items.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset restored from onSaveInstanceState is applied in a
                        // posted runnable, so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG_LOAD_ID) {
            // The lookup starts each time the loading dialog is prepared. A live stream gets a
            // MetadataTask unless its uri matches lastBadHtml, in which case empty metadata is
            // shown at once. Asset items are opened from the app assets and read by AssetInfoTask,
            // and any other item goes to UrlInfoTask. Each task is kept in trackInfoTask so it can
            // be cancelled.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataTask.ResultListener listener = new Audio291147MetadataListener(this, audioItem);
                        MetadataTask streamInfoTask = new MetadataTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener downloadListener = new Audio291147TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(downloadListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the item uri; for
                            // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null
                            // or empty folder, or no playlist yet, leaves the uri as it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException exception) {
                            // If the asset cannot be opened, no task runs. The task state is
                            // cleared and a runnable holding the item is posted to the UI handler.
                            exception.printStackTrace();
                            // Clean up the now unnecessary task object.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Run this handler on the UI thread.
                                handler.post(new Audio291147ShowInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(downloadListener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // Run this handler on the UI thread.
                // This runs when the load dialog is prepared with no pending item, for
                // example after the lookup was cancelled. The dialog is removed from a
                // posted runnable rather than in the middle of onPrepareDialog.
                // A toast then says that the track info could not be had.
                handler.post(new Audio291147ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes. An unlisted shuffle mode falls into
        // the SHUFFLE branch and an unlisted repeat mode into the OFF branch.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeResourceId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        modeResourceId = R.id.shuffle_mode_off;
                        break;
                    default:
                    case SHUFFLE:
                        modeResourceId = R.id.shuffle_mode_on;
                        break;
                }
                menuItem = subMenu.findItem(modeResourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeResourceId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        modeResourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResourceId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(modeResourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onTrackClick(int itemDatabaseId) {
        // Negative ids are ignored; other ids are treated as playlist indexes.
        if (itemDatabaseId >= 0) {
            playTrackAt(itemDatabaseId);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri counts as not new, so a
     * live item with no uri shows empty metadata without a lookup.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group that started the flow (ringtone, notification, or 3
        // for alarm) and pendingRequestType holds the track index. The pending pair is cleared
        // afterwards in every case, including codes passed to super.
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are touched. The manager's saved status decides the action:
        // EXPANDED re-runs the expansion, SAVED reloads with a one day max age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus fileStatus = Audio291147_PlaylistManager.readStatus(this);
            if (fileStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (fileStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the reads in onCreate, including "LastBad7Html". The scroll offset is
        // read from the live dialog only while it shows; otherwise no offset is written and
        // onCreate restores 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that state is retained across a configuration change; the framework asks for
        // this after onPause, which resets the flag on the next pause.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts only when neither bound nor pending, so a repeated onStart before the
        // connection arrives does not bind twice. The START action and PLAYER_TYPE 0 travel with
        // the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts that AudioServiceReceiver handles; each filter adds the DEFAULT
            // category.
            IntentFilter receiverFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager broadcasts for this playlist; PlaylistManagerReceiver handles all five
            // actions.
            IntentFilter receiverFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Enables the seek bar only once the service is connected; before that the bar stays
        // disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio291147_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens only after a completed connection; both flags are then cleared so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again. A null trackTitleView also makes
        // the next updateSeekBar fetch the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch gave no toolbar color, and the bar keeps its background; the text
        // color is applied either way, and -1 there means theme color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and menu listener;
            // later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                                   R.layout.audio_list_row_audio291147);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the row stored by savePlaybackState, or 0 if none was stored.
                int restoredIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(restoredIndex);
                }
            }

            // With a pending refresh and a bound service, track 0 starts when the service is
            // stopped, or paused on another playlist; the flag is then cleared.
            if (needsListRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                needsListRefresh = false;
            }
        }
    }

    private void requestSettingsWritePermission(final int requestCode, final int itemId) {
        // First step for a device without settings write access. The group and track index are
        // saved, the need is explained, and OK opens this package's write settings page with
        // request code 50, which onActivityResult matches. The negative button and a back press
        // clear the pending pair.
        pendingRequestCode = requestCode;
        pendingRequestType = itemId;

        String permissionDetail = getString(R.string.write_settings_permission_request);

        // Display a dialog explaining the request before opening the system settings.
        showConfirmDialog(permissionDetail,
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      default:
                                          pendingRequestCode = -1;
                                          pendingRequestType = -1;
                                          break;
                                  }
                              }
                          },
                          // Complete action if the alert is cancelled with the back button.
                          new DialogInterface.OnCancelListener() {
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRequestType = -1;
                              }
                          });
    }

    private void requestWritePermission(final int requestCode, final int itemId) {
        // Second step: checks WRITE_EXTERNAL_STORAGE. If it is granted, the ringtone job starts at
        // once and the pending pair is cleared. Otherwise the system prompt is shown, preceded by
        // a rationale dialog when the platform says one is due, and onRequestPermissionsResult
        // continues with the group as request code.
        pendingRequestCode = requestCode;
        pendingRequestType = itemId;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionDetail = getString(R.string.file_save_permission_request);
                // Display a dialog explaining the request; the permission is requested once it is confirmed.
                showConfirmDialog(permissionDetail,
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch(which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingRequestCode is read when OK is pressed, so
                                                  // it must not be cleared while the rationale dialog
                                                  // is open.
                                                  ActivityCompat.requestPermissions(Audio291147.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode);
                                                  break;

                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingRequestType = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  // Complete action if the alert is cancelled with the back button.
                                  new DialogInterface.OnCancelListener() {
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRequestType = -1;
                                      }
                                  });

            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingRequestCode);
            }
        } else {
            // Permission already exists. Launch whatever action we need to take.
            switch (requestCode) {
                case RingtoneManager.TYPE_RINGTONE:
                    startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void savePlaylist() {
        // Publishes the current playlist through the manager's static holder, then starts SAVE
        // with the same JSON filename used by load and expand.
        Intent serviceIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.SAVE", null, this,
                Audio291147_PlaylistManager.class);
        serviceIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291147_playlist.json");
        Audio291147_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; a missing view makes the update a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * enum name. A toast shows only for a non-empty message, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREF_MODE, value.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the active color. Any other
            // mode renders as OFF.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so onSaveInstanceState keeps the title even
        // when the view is absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode value, String toast) {
        // Turning shuffle on reshuffles the local list and redraws it; turning it off only changes
        // the mode and keeps the current order. The service's list gets the same mode and is
        // shuffled only when there is no local list or its order differs from the local one.
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    serviceList.shuffle();
                } else if (!serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(value);

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREF_MODE, value.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL sets the shuffle icon and the inactive color; SHUFFLE changes only the
            // color and keeps the current drawable.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; the separate cancel
     * listener covers a back press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRefreshSpinner() {
        // Without the menu item, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void showTrackInfo(AudioItem audioItem, final StreamMetadata metadata) {
        // Clears the lookup state, then posts the dialog work to the UI handler, so callers on any
        // thread can use it. It removes the progress dialog, fills the trackInfo fields, resets
        // the scroll to 0 and shows the info dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem currentItem = audioItem;
            // Run this handler on the UI thread.
            handler.post(new Runnable() {
                    public void run() {
                        removeDialog(TRACK_INFO_DIALOG_LOAD_ID);
                        String lineSeparator = System.getProperty("line.separator");
                        // Only null or the very object returned by StreamMetadata.empty() counts
                        // as no metadata, since the comparison uses ==. In that case the stream
                        // section is emptied.
                        if (metadata == null || metadata == StreamMetadata.empty()) {
                            trackInfoTitle = currentItem.title;
                            trackInfoShoutcast = "";
                        }
                        else {
                            // A non-empty song title is put under the item title after a blank
                            // line, for example "Radio" then "Song" with two separators between
                            // them.
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = currentItem.title + lineSeparator + lineSeparator +
                                                 metadata.getSongTitle();
                            }
                            else {
                                trackInfoTitle = currentItem.title;
                            }
                            StringBuilder messageBuilder = new StringBuilder();
                            // The stream section lists status, listeners, peak, maximum and
                            // bitrate on separate lines; a status of 0 reads as offline and any
                            // other value as online.
                            messageBuilder.append(metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                                                   getString(R.string.metadata_status_offline));
                            messageBuilder.append(lineSeparator);
                            messageBuilder.append(getString(R.string.metadata_current_listeners,
                                                            metadata.currentListeners, metadata.uniqueListeners));
                            messageBuilder.append(lineSeparator);
                            messageBuilder.append(getString(R.string.metadata_peak_listeners,
                                                            metadata.peakListeners));
                            messageBuilder.append(lineSeparator);
                            messageBuilder.append(getString(R.string.metadata_max_listeners,
                                                            metadata.maxListeners));
                            messageBuilder.append(lineSeparator);
                            messageBuilder.append(getString(R.string.metadata_bitrate,
                                                            metadata.bitrate));
                            trackInfoShoutcast = messageBuilder.toString();
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = currentItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                        isNewHtml(currentItem.uri);
                    }
                });
        }
    }

    private void playTrackAt(int position) {
        // Moves the local cursor, then gets the row's item from the adapter. Only with an item and
        // a bound service is the playlist handed over and PLAY sent with the index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;

        // Launch the service to advance to the selected item
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;
            // If not yet bound, the same intent binds, and onServiceConnected refreshes the seek
            // bar; otherwise the bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void startSetRingtone(int itemPosition, int ringtoneType) {
        // Requires mounted external storage, a playlist and a valid index. Live streams are
        // refused with a toast naming the sound type, and so is a phone ringtone on a device
        // without phone hardware. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneHardware() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
                                           getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A single Toast is reused, so rapid mode changes replace its text rather than stacking
     * several toasts.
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing with this playlist in the service; otherwise play shows,
        // so a service playing another list still offers play here.
        boolean playlistIsCurrent = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistIsCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistIsCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Throws for any other type. Every call passes the ringtone, notification or alarm type,
     * through startSetRingtone.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (label);
    }

    private void updateSeekBar() {
        // The bar is found again on each call because onStop nulls it. With this playlist in the
        // service the bar is enabled; otherwise it stays disabled until the service plays this
        // list.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playlistIsCurrent = (audioService != null) && isPlayingCurrentPlaylist();
            if (playlistIsCurrent) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the service duration, and its progress and both time
                    // labels follow the service; -1 from either getter shows "0:00".
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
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

                    if (audioService.isPlaying()) {
                        // While playing, this starts the once-a-second updates that
                        // progressRunnable continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // We are still preparing and not ready, so there is no progress yet.
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only drags by the user act: the service
                // seeks only if it still plays this playlist, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Initial state until audioService starts.
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service's list differs but
        // isSamePlaylist still matches, the new list's cursor moves to the service's current
        // track; if it is not the same playlist, the method returns early and the service keeps
        // its own list. The playback state is copied and the new list installed.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, with the service at index 3 but the new list holding that track
                    // at 5, areSame fails at 3, indexOf finds 5 and the cursor moves there.
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if the new list holds the service's
                    // current item at that index. Otherwise the item is looked up in the new list,
                    // first as an item and then by its uri. If neither lookup finds it, or there
                    // is no current item, the index stays -1 and newPlaylist keeps its own cursor.
                    if (!newPlaylist.isValidIndex(serviceIndex) || !AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentServiceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio291147 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Walks the playlist in the background, stopping early when cancelled. The result
            // tells onPostExecute whether any cache record changed, and the list is redrawn only
            // then.
            boolean cleared;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean cacheAllEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    cleared = false;
                    for (int index = 0; index < itemCount && isCancelled() == false; ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean currentItem = audioItem.isSameAs(currentServiceItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // With caching disabled, every downloaded flag is cleared, because
                                // the negated test is then true whatever the file state; for
                                // example cacheEnabled false gives !(false && ...) = true.
                                if (item.downloaded && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                                    // Mark cache item as not downloaded.
                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                    cleared = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // With auto download on, queued cacheable items that are not live
                                // streams are downloaded without autoplay.
                                if (cacheAllEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the current item of this playlist in the
                                    // service.
                                    if (!playlistIsCurrent || !currentItem) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        cleared = true;
                                    }
                                }
                            }
                            // The service's current item is marked from the live state, STREAMING
                            // or PLAYING while playing and PAUSED when paused, even if it had no
                            // cache record yet.
                            if (playlistIsCurrent && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        cleared = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        cleared = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cleared = true;
                                }
                            }
                        }
                    }
                } else {
                    // Look for cached files that are no longer present.
                    int itemCount = activity.playlist.size();
                    cleared = false;
                    for (int index = 0; index < itemCount && isCancelled() == false; ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                                // Mark cache item as not downloaded.
                                activity.audioCacheService.setItemDownloaded(fromUri, false);
                                cleared = true;
                            }
                        }
                    }
                }
            } else {
                cleared = false;
            }

            Boolean clearedObject = new Boolean(cleared);

            return (clearedObject);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cleared = (Boolean)result;
            // Skipped when the task was cancelled; otherwise a true result redraws the list.
            if (!isCancelled() && cleared == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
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

            // LOADED and EXPANDED both replace the screen's playlist with the manager's current
            // one, reapply the stored modes, sync the service, redraw and update the indicators.
            // LOADED also saves the list and restarts the blinker when playback is paused.
            if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the swap, so it describes the list shown until now. It is true when
                // the service has no playlist or holds this one, and false without a service.
                boolean listIsCurrent = (audioService != null) ?
                    ((audioService.getPlaylist() != null) ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio291147_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that was on the old list, or on none, is given the new one.
                    if (listIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resources.
                expandPlaylist();
            } else if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean listIsCurrent = (audioService != null) ?
                    ((audioService.getPlaylist() != null) ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio291147_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (listIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden whether or not a list arrived.
                hideRefreshSpinner();
            } else if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws
                    // otherwise; only ERROR_EXPANDING changes the screen, by hiding the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is ignored unless the service plays this playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
                    intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    // An unknown state name yields null and returns before the list redraw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        case Preparing:
                            // Only the title update needs the service; the rest of the branch runs
                            // regardless.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // The blinker may have left the time label invisible in mid-blink, so
                            // it is stopped and the label shown again.
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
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
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it shows a real track; the no_track
                            // placeholder stays.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // A pause starts the blinker so the current time flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every recognised state change redraws the rows so the current row's look
                    // follows playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A stopped service with a real title showing
                    // blanks the title, matching the Stopped branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's serviceRef, marks it bound and refreshes the
            // seek bar. A paused service starts the blinker.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. A matching one replaces ours with the list
                // the service returns, and the adapter is pointed at it. A different playlist in
                // the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's version of the same playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts track 0 now that the service is bound.
                if (needsListRefresh) {
                    playTrackAt(0);
                    needsListRefresh = false;
                }
            }
            // Indicators are refreshed last, from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service, marks it bound and calls requestPlay with this screen's
            // cache file name.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio291147_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private Blinker blinkController = new Blinker(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the current time label between visible and invisible, so a
                // paused position blinks. Ticks do nothing until setCurrentTimeText has looked the
                // view up.
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops rescheduling once the service is not playing, or once onStop has dropped
                // the bar. A -1 position goes to the bar unchanged while the label shows "0:00".
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // repost the delayed event to update the seek bar again in one second
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };
}
