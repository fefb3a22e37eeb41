/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback by sending intents to a bound AudioService. The playlist is either built at
 * once from resource arrays or requested from Audio291195_PlaylistManager, whose broadcasts hand
 * the finished list to the adapter and to the service. onStart binds the service and registers the
 * broadcast receivers, and onStop unbinds and unregisters them. Service broadcasts update the seek
 * bar, the time labels and the title, but only while the service is playing this activity's
 * playlist. Shuffle and repeat modes persist in shared preferences, and the scroll row and
 * playback state persist in activity preferences. Context menu choices pass through write-settings
 * and storage permission steps before SetRingtoneService is started.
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
 * Serves as its own click listener and as both PlaylistAdapter listeners, so row taps arrive in
 * onTrackClick and row long-presses arrive in onCreateTrackContextMenu.
 */
public class Audio291195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	// saved in onPause
	private final static String LISTINDEX_PARAM = "listIndex";
	private final static String PLAYER_STATE_PARAM = "playerState";
	private final static String CURRENT_TRACK_PARAM = "currentTrack";

	// saved in onSaveInstanceState, restored in onCreate
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo",
			// the last URI whose track info failed, so it isn't fetched again
			LAST_BAD7_HTML = "LastBad7Html",
			TRACK_INFO_ITEM = "GettingTrackInfo",

			TRACK_INFO_TITLE = "TrackInfoTitle",
			TRACK_INFO_ALBUM = "TrackInfoAlbum",
			TRACK_INFO_ARTIST = "TrackInfoArtist",
			TRACK_INFO_YEAR = "TrackInfoYear",
			TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
			TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
			STATUS_TEXT = "StatusText",
			TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
			START_PROGRESS_PARAM = "StartProgressWhenActionReady",
			NEED_REFRESH_PARAM = "NeedRefreshAction",
			PLAYLIST_IS_EXPANDABLE_PARAM = "PlaylistIsExpandable";

	// ID for ContextMenu groups
	final static int REFRESH_CONTEXT_MENU_GROUP = 11,
			ARCHIVE_CONTEXT_MENU_GROUP = 12,
			CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13,
			PLAY_CONTEXT_MENU_GROUP = 14,
			QUEUE_CONTEXT_MENU_GROUP = 15,
			ENABLE_AUTO_PLAY_CONTEXT_MENU_GROUP = 16,
			DISABLE_AUTO_PLAY_CONTEXT_MENU_GROUP = 17,
			RESET_PLAYBACK_SETTINGS_CONTEXT_MENU_GROUP = 18,
			DELETE_FILE_CONTEXT_MENU_GROUP = 19,
			TRACK_INFO_MENU_GROUP = 6;

	/**
	 * Maximum age passed with a load request: 86,400,000 ms is 24 hours. onCreate passes 0 instead
	 * while a track-info dialog is showing or pending, and onRestart passes this value when the
	 * manager reports SAVED.
	 */
	final static long PLAYLIST_MIN_REFRESH_MILLIS = 86400000L;

	/**
	 * Actions sent to the playlist manager service by expandPlaylist, loadPlaylistWithMaxAge and
	 * savePlaylist respectively.
	 */
	final static String ACTION_EXPAND_PLAYLIST = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.action.EXPAND",
			ACTION_LOAD_PLAYLIST = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.action.LOAD",
			ACTION_SAVE_PLAYLIST = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.action.SAVE";

	/**
	 * Actions that PlaylistManagerReceiver listens for, registered in onStart; LOADED and EXPANDED
	 * install the manager's current playlist, NOT_LOADED starts an expansion, and ERROR can stop
	 * the refresh spinner.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.ERROR";

	/**
	 * The same file name travels with load, expand (with save-after-expanding set) and save
	 * requests, so all three refer to one stored playlist.
	 */
	final static String PLAYLIST_FILENAME = "Audio291195_playlist.json";

	private static boolean autoStartEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable passes it this activity and the
	 * literal "material".
	 */
	private static ParentChecker parentHelper = new ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from ResourceHelper.getAppNameResId; the share paths later
	 * pass it to ResourceHelper.getAppName for the fallback text.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
	 * permission answer; -1 in both means nothing is pending, and each path that finishes or
	 * abandons the request resets both.
	 */
	private int pendingPermissionCode = -1, pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; binding is asynchronous, so nearly every
	 * use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * The list shown in the recycler view. It can be replaced by the service's instance when both
	 * are the same playlist, or by the manager's current playlist after a load or an expansion.
	 */
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle; kept in the saved state so onCreate can put the title
	 * back before the service reconnects.
	 */
	private String statusText;
	/**
	 * Content of the track-info dialog: written by applyTrackInfo, read by onPrepareDialog, and
	 * saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Icon tints recomputed by applyToolbarColors: the accent color is used for the transport
	 * buttons, the labels and active modes, and the default color for inactive shuffle and repeat
	 * indicators.
	 */
	private int accentIconColor = 0xDFFFFFFF, defaultIconColor = 0xDFFFFFFF;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBinding blocks a second bindService call while one is in flight; startProgressPending
	 * remembers a spinner request made before the refresh menu item existed; refreshPending asks
	 * that track 0 play once the service connects or the adapter is set up.
	 */
	private boolean serviceBound = false, serviceBinding = false,
			showRingtoneMenu = true,
			showNotificationMenu = true,
			showAlarmMenu = true,
			showShareMenu = true,
			blinkVisible = false,
			retainingInstance, playlistExpandable, startProgressPending, refreshPending,
			showShareAction = true, needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it, and it
	 * is saved so onCreate can choose the load age.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Variables for the cache
	private AudioCacheService audioCacheService;
	// Cancellable AsyncTask for cache sync
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view inflated for dialog 2; kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info description; saved with the instance state, applied
	 * after the dialog lays out, and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3); it is set before
	 * showDialog(3) and cleared when the result is shown, when the dialog is cancelled or when the
	 * asset can't be opened.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch, which is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Read by isNewHtml to decide whether a live stream's metadata is requested; being volatile, a
	 * write on any thread is visible to the reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction holds; while it is null,
	 * startRefreshAnimation records the request in startProgressPending instead of expanding it.
	 */
	private MenuItem refreshMenuItem;

	private CacheSession cacheListener;

	/**
	 * These views are looked up lazily by their setters; onStop drops seekBar and trackTitleView
	 * so that the next start finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	final Handler handler = new Handler();

	/**
	 * Rotation of the default display when onCreate ran; it stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef resolves to the AudioService; any
			// other binder fails the cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Must be set before updateSeekBar, which checks the service through
			// isPlayingCurrentPlaylist.
			serviceBound = true;

			// Brings the seek bar, the time labels and the title up to date now that the service
			// exists; a paused service also starts the time label blinking.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: if the service is empty it takes this playlist; if it holds the same
			// playlist the activity adopts the service's instance so that both share one index and
			// state; if it holds a different playlist it keeps playing that one and the activity
			// keeps its own.
			if (playlist != null && audioService != null) {
				Playlist servicePL = audioService.getPlaylist();
				if (servicePL == null || servicePL.size() == 0) {
					// The service has no tracks: hand it this playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePL)) {
					// The service already holds this playlist: adopt its instance.
					playlist = servicePL;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// The adapter must be pointed at the adopted instance, or its rows would keep
					// showing the activity's old index.
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePL);
					}
				}
				// A pending start-from-the-top request is carried out once, now that there is a
				// service to play it, and is then cleared.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Shuffle and repeat icons are redrawn from the stored preferences.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestPlay("Audio291195_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. The blinker is started
	 * while playback is paused, and stopBlinking makes the label visible again.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {

		@Override
		public final void run() {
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

	/**
	 * Copies the service position into the seek bar and the current-time label, then re-posts
	 * itself on the seek bar after 1000 ms only while the service is playing, so the loop stops on
	 * its own once playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio291195.this.audioService != null) {
				if (Audio291195.this.seekBar != null) {
					int currentPosition =
							Audio291195.this.audioService.getPosition();
					if (currentPosition != -1) {
						Audio291195.this.seekBar.setProgress(
								currentPosition);
						Audio291195.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						Audio291195.this.seekBar.setProgress(
								currentPosition);
						Audio291195.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						Audio291195.this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored; any other position starts that row at once.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);

			if ((track != null)) {
				menu.setHeaderTitle(track.title);
				menu.add(TRACK_INFO_MENU_GROUP, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291195_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingItemId != -1) {
						requestStoragePermissionForSet(pendingPermissionCode, pendingItemId);
					}
				} else {
					pendingPermissionCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play first hands the activity's playlist to the service, so the service plays this
			// list even if it held another. TRACK_INDEX is the list's current index, or 0 when
			// there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a stored
				// ONE_TRACK becomes ALL_TRACKS, shows the all-songs toast and is saved.
				Playlist.RepeatMode mode = loadRepeatMode();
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
			}
		}
	}

	/**
	 * Second step of setting a sound. It records the request, then asks for
	 * WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the system says one is due, or
	 * sets the sound at once if access is already granted. The request type doubles as the
	 * permission request code, so onRequestPermissionsResult maps codes 1, 2 and 3 back to the
	 * sound types.
	 */
	private void requestStoragePermissionForSet(final int requestType, final int itemId) {
		pendingPermissionCode = requestType;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(Audio291195.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio291195.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Only the positive button goes on to the system prompt; the negative button, a
				// cancel or any other button clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionCode = -1;
										pendingItemId = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio291195.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE,},
												pendingPermissionCode);
										break;
									default:
										pendingPermissionCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio291195.this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,}, requestType);
			}
		} else {
			// Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
			// type does nothing, but the pending state is still cleared.
			switch (requestType) {
				case 1:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * The item id holds the row position set in onCreateTrackContextMenu; -1 goes to the superclass.
	 * Unknown groups return the superclass result directly instead of reporting handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 need write-settings access first (treated as granted below API 23,
				// see canWriteSettings) and storage access second; the type and position stay
				// pending across both system screens.
				case 1:
					if (showRingtoneMenu) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, position);
						} else {
							requestStoragePermissionForSet(1, position);
						}
					}
					break;
				case 2:
					if (showNotificationMenu) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, position);
						} else {
							requestStoragePermissionForSet(2, position);
						}
					}
					break;
				case 3:
					if (showAlarmMenu) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, position);
						} else {
							requestStoragePermissionForSet(3, position);
						}
					}
					break;
				case 4:
					// Share sends plain text with ACTION_SEND, built by buildTrackLabel; if the
					// track or the playlist is missing, a toast is shown and no activity starts.
					if (showShareMenu) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String nowListeningTo = buildTrackLabel(track);
								if (nowListeningTo.length() == 0) {
									nowListeningTo =
											getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Refresh re-downloads a cacheable track that isn't a live stream. It calls the
				// bound cache service directly, or, when none is bound, starts AudioCacheService
				// with a DOWNLOAD intent carrying the URI and AUTOPLAY true.
				case REFRESH_CONTEXT_MENU_GROUP:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case TRACK_INFO_MENU_GROUP:
					// Stores the chosen track and shows the progress dialog; onPrepareDialog then
					// starts the fetch for pendingTrackItem.
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							track.type.isLiveStream();
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;
				// Same download path as refresh, except that autoplay is false in both the direct
				// call and the intent.
				case ARCHIVE_CONTEXT_MENU_GROUP:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, false);
							} else {
								Intent archiveIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								archiveIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
								archiveIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
								startService(archiveIntent);
							}
						}
					}
					break;
				case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
					// Cancelling needs a bound cache service; without one, this choice does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				// Both play and queue start the chosen row immediately through playTrack.
				case PLAY_CONTEXT_MENU_GROUP:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case QUEUE_CONTEXT_MENU_GROUP:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case ENABLE_AUTO_PLAY_CONTEXT_MENU_GROUP:
					// Acts only when the service holds this playlist and the row is its current
					// track; it then turns auto-play off and sends pause.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case DISABLE_AUTO_PLAY_CONTEXT_MENU_GROUP:
					// Same guard as the case above; it turns auto-play off and sends stop.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case RESET_PLAYBACK_SETTINGS_CONTEXT_MENU_GROUP:
					// For the current track of the playlist the service is playing, the service
					// rewinds to 0 and the stored progress is zeroed; for any other row only the
					// stored progress is zeroed, and that needs a bound cache service. Rows are
					// redrawn only when something changed.
					if (audioService != null && playlist != null) {
						boolean change = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							change = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							change = true;
						}
						if (change) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case DELETE_FILE_CONTEXT_MENU_GROUP:
					// Deletes the cached file through the bound cache service, or otherwise by
					// starting AudioCacheService with a DELETE intent for the URI.
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								Intent deleteIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio291195_activity_title);
		// With the inflated id set to NO_ID, the inflated root keeps the id its own layout gives
		// it; a null inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after inflation, because their ids live in the inflated
		// controls layout.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the recycler skip measuring itself again when only the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ResourceHelper.getAppNameResId(this);
		}
		// true when restored state still shows or fetches track info
		boolean trackInfoPending;
		// Restores the track-info and refresh flags; trackInfoPending is true when a fetch was in
		// progress or the info dialog was open at save time.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The title is put back at once, before the service reconnects and sends new text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_PARAM);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_PARAM);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_PARAM);
		} else {
			trackInfoPending = false;
		}
		refreshPending = false;

		// Check if the playlist is expandable.
		if (!Audio291195_PlaylistManager.isLoading(this)) {
			// With no load running, the resource arrays decide. An expandable playlist is
			// requested from the manager, and its LOADED or NOT_LOADED broadcast finishes the
			// setup; otherwise the list is built here from the resource arrays with the stored
			// modes and shown straight away.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio291195_track_types,
					R.array.Audio291195_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track-info dialog showing or pending, a stored playlist up to 24 hours
				// old is accepted; otherwise the maximum age is 0.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MIN_REFRESH_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.id = "Audio291195/playlist_773949_703316_291195";
				expander = expander.withResources(this,
						R.array.Audio291195_track_files,
						R.array.Audio291195_track_titles,
						R.array.Audio291195_track_descriptions,
						R.array.Audio291195_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				setupRecyclerAdapter();
			}
		} else {
			// A load is already running, so the activity waits for its broadcast. After a
			// recreation the saved flags stand, while a fresh start recomputes them, and an
			// expansion in progress restarts the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio291195_track_types,
								R.array.Audio291195_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio291195_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 makes applyToolbarColors take the icon colors from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch, clears the pending state and removes dialog 3 so
				// that it is rebuilt next time; with no task pending it does nothing.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shown, the share item is pinned to the toolbar with the share icon; otherwise it is
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareOption != null) {
					shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running fetch and the blinker are stopped, and the service reference is dropped.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll row and playback state, then asks the manager to rebuild the
			// playlist; the spinner runs until EXPANDED or ERROR_EXPANDING arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Default to the title
				String nowListeningTo = "";
				if (audioService != null && audioService.isPrepared()) {
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0
							&& !status.equals(getString(R.string.no_track))) {
						nowListeningTo = getString(R.string.listening_to, status);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (nowListeningTo.length() > 0) {
							nowListeningTo += " ";
						}
						nowListeningTo += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					nowListeningTo = buildTrackLabel(track);
				}
				if (nowListeningTo.length() == 0) {
					nowListeningTo =
							getString(R.string.listening_to,
									ResourceHelper.getAppName(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// handled stays false for the shuffle items, so the superclass also receives them; the
			// repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the scroll row and playback state on each pause so that setupRecyclerAdapter
		// can scroll back later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each field's heading, separator line and text are shown together when the field is
			// non-empty and set to GONE otherwise, so the layout closes up around them; the title
			// always shows, falling back to the no-title string.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeading != null) {
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.VISIBLE);
						}
						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog lays out the
								// new text; the saved offset applies only when there is a
								// description.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) {
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.GONE);
						}
						if (descTextView != null) {
							descTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Stream URIs are queried with MetadataTask, unless the URI is the one that last
			// failed; then empty metadata is shown without a request. Assets are read through a
			// file descriptor and other URIs with UrlInfoTask.
			if (pendingTrackItem != null) {
				final AudioItem track = pendingTrackItem;
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingTrackItem = track;
						MetadataTask.ResultListener metadataHandler = new Audio291195MetadataListener(this, track);
						pendingInfoTask = new MetadataTask(metadataHandler);
						pendingInfoTask.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = track;
					TrackInfoListener metadataHandler = new Audio291195TrackInfoListener(this, track);
					// Asset paths are relative to the playlist folder: folder "music" and uri
					// "a.mp3" open "music/a.mp3", while a null or empty folder uses the uri alone.
					if (track.isAsset()) {
						pendingInfoTask = new AssetInfoTask(metadataHandler);
						try {
							String relativePath = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								relativePath = folder + "/" + relativePath;
							}
							pendingInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
						} catch (IOException e) {
							// If the asset can't be opened, the fetch state is cleared and a
							// runnable built for this track is posted instead of running a task.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio291195ShowInfoRunnable(this, track));
							}
						}
					} else {
						pendingInfoTask = new UrlInfoTask(metadataHandler);
						pendingInfoTask.execute(new String[]{track.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Audio291195ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem modeMenuItem = shuffleSubMenu.findItem((mode ==
						Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int menuID = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						menuID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuID = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeMenuItem = repeatSubMenu.findItem(menuID);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, a manager that has finished expanding triggers a new
		// expansion, and a SAVED status triggers a load that accepts a file up to 24 hours old;
		// other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio291195_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(PLAYLIST_MIN_REFRESH_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, so onCreate reads null otherwise.
		if (pendingTrackItem != null) {
			outState.putParcelable(TRACK_INFO_ITEM, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// preserve scroll position
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_PARAM, startProgressPending);
		outState.putBoolean(NEED_REFRESH_PARAM, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_PARAM, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds to AudioService once; serviceBinding blocks another bind until onStop resets it.
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so the registrations stay paired.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent =
					new Intent("com.melnedex.pbdsmguiyw.audio.action.START",
							null,
							this,
							AudioService.class);
			startIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
			bindService(startIntent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Service broadcasts for state, now-playing text, position, track changes and errors
			// all go to AudioServiceReceiver.
			IntentFilter intentFilter =
					new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(Audio291195.BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(Audio291195.BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(Audio291195.BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(Audio291195.BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(Audio291195.BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Run before the connection exists, this leaves the seek bar disabled until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on each stop unless the manager is already saving.
		// Unbinding, unregistering and dropping the cached views undo what onStart set up.
		if (playlistExpandable && !Audio291195_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int tBarColor, int color) {
		// A toolbar color of -1 leaves the controls' background alone; the icon color is applied
		// either way, with -1 meaning colors derived from the theme.
		if (tBarColor != -1) {
			toolbarColor = tBarColor;
			LinearLayout playerControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Drops every broadcast while the service plays some other playlist, so the controls reflect
	 * only this list's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
				// STATE must be the name of an AudioService.PlaybackState constant; a null or an
				// unknown name is ignored.
				String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
				intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
				if (playbackState == null) {
					return;
				}
				switch (playbackState) {
					// Preparing shows the pause button, takes the title from the service and
					// resets the progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio291195.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						// Clear the track title unless it already shows "no track"
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					// Paused shows the play button and makes the time label blink; the rows are
					// redrawn after any recognised state.
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition =
							intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. When the text is non-empty but the
				// service is stopped, the title is cleared instead, unless it already reads
				// no-track or is null.
				String nowPlayingText =
						intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText =
							getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
				// An error message from the service replaces the title; a null message leaves the
				// title unchanged.
				String message =
						intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio291195 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean change = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Update cache with streaming or playing service status
				boolean checkFiles = CachePreferences.isCacheEnabled();
				boolean download = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean synced =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowCached = synced ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							// The now-playing item is compared only when the service holds the
							// same playlist; otherwise the empty item stands in, so that no row
							// matches.
							boolean isNowCached = track.isSameAs(nowCached);
							if (activity.audioCacheService.hasItem(uri)) {
								// Make sure it's still there.
								CacheItem item = activity.audioCacheService.getItem(uri);
								if (item.downloaded && !(checkFiles && Audio291195.isCachedFileAvailable(activity, uri))) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									change = true;
								}
								// Check if we need to download
								CacheItem.CacheState state = item.state;
								// QUEUED entries restart their download when auto-download is on;
								// PLAYING or STREAMING entries that are not the service's current
								// track are reset to STOPPED.
								if (download && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										// Start the download up again.
										activity.audioCacheService.download(track.uri,
												false,
												false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!synced || !isNowCached)) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									change = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match what the service reports.
							if (synced && isNowCached) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
										change = true;
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
										change = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									change = true;
								}
							}
						}
					}
				} else {
					// With no playback service, only downloaded flags are checked against the
					// files on disk.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(checkFiles && Audio291195.isCachedFileAvailable(activity, uri))) {
								activity.audioCacheService.setItemDownloaded(uri, false);
								change = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return new Boolean(change);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only when the task completed uncancelled and changed at least one
			// entry.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Hand the new playlist to the service only if it holds none or the same one.
				boolean sync = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist serviceList = Audio291195_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's index and state over to the new list; the
					// list is then shown, and saved back at once.
					syncPlaylist(playlist);
					setupRecyclerAdapter();
					updateModeIcons();
					savePlaylist();
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Blinking resumes if the service is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No stored playlist could be used, so one is built from the resource arrays.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same install as LOADED, but without saving here, since the expansion request
				// already asked the manager to save; the spinner stops whether or not a playlist
				// arrived.
				boolean sync = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist serviceList = Audio291195_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					setupRecyclerAdapter();
					updateModeIcons();
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				// The status must be the name of a PlaylistStatus constant; an unknown name makes
				// valueOf throw IllegalArgumentException, and a null status is ignored.
				String statusName =
						intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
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

	private void applyToolbarColors(int libraryColor) {
		// -1 takes the accent from the toolbar theme's text color, and the accent is left
		// unchanged if the theme attribute doesn't resolve; any other value is used as is. The
		// default color is then the theme's secondary text color, given the accent as a fallback
		// argument, or equals the accent when there is no theme.
		if (libraryColor == -1) {
			int actionbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (actionbarThemeRes != 0) {
				accentIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, actionbarThemeRes));
			}
		} else {
			accentIconColor = libraryColor;
		}
		defaultIconColor = accentIconColor;
		int actionbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (actionbarThemeRes != 0) {
			defaultIconColor =
					ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, actionbarThemeRes), accentIconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentIconColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentIconColor);
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below API 23 there is no runtime grant for writing system settings, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void loadPlaylistWithMaxAge(long maxMillisecondAge) {
		// Asks the manager to load the stored playlist file if it is no older than the given age;
		// the result arrives as the LOADED or NOT_LOADED broadcast.
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST,
				null,
				this,
				Audio291195_PlaylistManager.class);
		loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxMillisecondAge);
		startService(loadIntent);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means
		// there is none.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = false;
		if (manager != null) {
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	/**
	 * First step of setting a sound. It records the request, explains why access is needed, and on
	 * the positive button opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult picks up; any other answer drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int itemId) {
		pendingPermissionCode = requestType;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingItemId = -1;
					}
				});
	}

	private void setRingtoneFromItem(int itemId, int ringtoneType) {
		// Needs mounted external storage, a playlist, a valid position and a track that isn't a
		// live stream, and the ringtone type also needs telephony. Success passes the track, the
		// playlist folder and the type to SetRingtoneService, and each failure shows a toast.
		boolean mounted = "mounted".equals(Environment.getExternalStorageState());
		if (mounted) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(itemId)) {
					track = playlist.getItem(itemId);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", track);
						ringtoneIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String buildTrackLabel(AudioItem track) {
		// Title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)"; a remote
		// track then gets a space and its URI appended. Without a title the label is just the URI,
		// or empty, and the result is always wrapped in the listening-to string.
		String status = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				status = title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useYear = year != null && year.length() > 0;
				if (useArtist || useAlbum || useYear) {
					String comma = "";
					status += " (";
					if (useArtist) {
						status += artist;
						comma = ", ";
					}
					if (useAlbum) {
						status += comma + album;
						comma = ", ";
					}
					if (useYear) {
						status += comma + year;
					}
					status += ")";
				}
				if (track.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += track.uri;
				}
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					status = track.uri;
				}
			}
		}
		String nowListeningTo = getString(R.string.listening_to, status);
		return nowListeningTo;
	}

	private void expandPlaylist() {
		// Seeds the manager's current playlist with an expander result built without the resource
		// arrays but carrying the id, source, modes and class name. It then sends the four
		// resource array ids and the file name with save-after-expanding set, and shows the
		// spinner until EXPANDED or ERROR_EXPANDING arrives.
		Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST,
				null,
				this.getApplicationContext(),
				Audio291195_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.id = "Audio291195/playlist_773949_703316_291195";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio291195_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio291195_track_files);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio291195_track_titles);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio291195_track_descriptions);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio291195_track_types);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	static boolean isCachedFileAvailable(Audio291195 activity,
										 String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getItemPath(uri)).exists();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Anything other than the three RingtoneManager types throws IllegalArgumentException, so
	 * callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Applies the mode to both the local playlist and the service's. Switching to SHUFFLE
		// reshuffles the local list and redraws it, and reshuffles the service list only when
		// there is no local list or their orders differ. The mode is then stored under
		// PLAYLIST_MODE with a synchronous commit, and the toast shows only for non-empty text.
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
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences appPrefs =
				getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Icons follow the stored preferences, not the playlist fields.
	 */
	private void updateModeIcons() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		updateShuffleIcon(mode);
		Playlist.RepeatMode rmode = loadRepeatMode();
		updateRepeatIcon(rmode);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffle != null) {
			// SHUFFLE keeps the current drawable and tints it with the accent, while SEQUENTIAL
			// and unknown modes restore the plain shuffle icon in the default color.
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// ONE_TRACK swaps in the repeat-one drawable with the accent color; OFF and unknown
			// modes use the plain repeat icon in the default color.
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is, as with an empty list. With a
		// playlist it also stores the playback state name and the current index, all in this
		// activity's private preferences; setupRecyclerAdapter scrolls back to the stored row.
		if (layoutManager != null) {
			int firstVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
			if (activityPrefs != null) {
				SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
				if (activityPrefsEditor != null) {
					activityPrefsEditor.putInt(LISTINDEX_PARAM,
							firstVisibleItemPosition);
					if (playlist != null) {
						activityPrefsEditor.putString(PLAYER_STATE_PARAM,
								playlist.playbackState.name());
						activityPrefsEditor.putInt(CURRENT_TRACK_PARAM,
								playlist.getCurrentIndex());
					}
					activityPrefsEditor.commit();
				}
			}
		}
	}

	void showTrackInfo(final AudioItem track, final StreamMetadata info) {
		// Clears the fetch state at once and posts the dialog switch to the UI thread: the
		// progress dialog is removed, the fields are filled, the scroll is reset and dialog 2 is
		// shown.
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	private static void applyTrackInfo(Audio291195 activity, AudioItem track,
									   StreamMetadata info) {
		activity.applyTrackInfo(track, info);
	}

	private void applyTrackInfo(AudioItem track,
								StreamMetadata info) {
		// Metadata other than the shared empty instance appends the song title after two line
		// breaks, so "Radio" with song "Tune" reads "Radio", a blank line, then "Tune". It also
		// builds a block with online status, listeners, peak, max and bitrate, one per line.
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections.
		if (info != null && info != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = track.title +
						separator + separator +
						info.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(info.status != 0 ? getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private boolean isNewHtml(String uri) {
		// False for a null URI or for the URI that last failed; onPrepareDialog then shows empty
		// metadata instead of querying again.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until the time label has been found, then stops the blinker and leaves the
		// label visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The shared gate for the controls: true only when the service is bound and holds the same
		// playlist as this activity.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setupRecyclerAdapter() {
		// Creates the adapter once, with this activity as context and as both listeners; later
		// calls only swap the playlist in. It then scrolls to the row saved by savePlaybackState
		// and, if a refresh is pending, starts track 0 when the service is stopped or is paused on
		// another list.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio291195));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
			if (activityPrefs != null) {
				int listIndex = activityPrefs.getInt(LISTINDEX_PARAM, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is kept in startProgressPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	private void updateSeekBar() {
		// Looks the seek bar up again on each call and enables it only while the service plays
		// this playlist. The maximum is the duration and the progress is the position, with -1
		// showing 0:00 on either label; while playing, the one-second progressUpdater loop starts.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						Audio291195.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						Audio291195.this.setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each call; only user drags seek, and only while
				// this playlist is the service's.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar thisSeekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }

				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseVisibility(boolean show) {
		// Exactly one of play and pause is visible; pause shows only when asked for and the
		// service is playing this playlist.
		boolean showPause = show && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int index) {
		// Selects the row and reads the track from the adapter, so nothing plays without an
		// adapter, a track at that index or a service. It hands the service this playlist with
		// auto-play off and sends a play intent for the index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clear the cached title view so the title is set again from the service.
			trackTitleView = null;
			// When not bound, it binds with the same intent; otherwise the seek bar is refreshed
			// at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent,
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener handler,
								   DialogInterface.OnCancelListener cancelHandler) {
		// One listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void resetSeekBar() {
		// Resets the progress to 0 and the current-time label to 0:00, looking the views up if
		// they haven't been cached yet.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view can't be found, so the saved state still
		// carries the text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Reads the name stored under REPEAT_MODE, defaulting to OFF; a stored name that isn't a
		// constant makes valueOf throw. The playlist, service and OFF fallbacks apply only when
		// mode is still null.
		Playlist.RepeatMode mode = null;
		SharedPreferences appPrefs =
				getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			mode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE",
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

	private Playlist.ShuffleMode loadShuffleMode() {
		// Same scheme as loadRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		SharedPreferences appPrefs =
				getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			mode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE",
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

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Updates the service and the local list, redraws the icon and stores the name under
		// REPEAT_MODE with a synchronous commit.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences appPrefs =
				getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Syncs a newly loaded playlist with the one held by the service.
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service's list already equals the activity's current list, no index is
				// moved; a different list that isn't the same playlist as the new one leaves the
				// service untouched and returns early.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it points at the item being played in
					// the new list. Otherwise the now-playing item is looked up in the new list,
					// first as an item and then by its URI. -1 leaves the new list's index unchanged.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(selectedIndex) || !AudioItem.areSame(newPlaylist.getItem(selectedIndex),
							audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							selectedIndex = newPlaylist.indexOf(nowPlaying);
							if (selectedIndex == -1) {
								// fall back to matching the URI
								selectedIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes the service's playback state, and the service then takes the
				// new list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		// Empty or null text shows nothing; a single Toast instance is reused, with its text
		// replaced each time.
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

	private void savePlaylist() {
		// Publishes the activity's playlist as the manager's current one, then sends SAVE with the
		// shared file name.
		Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST,
				null,
				this,
				Audio291195_PlaylistManager.class);
		saveIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio291195_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

}
