/*
 * Shows one fixed audio playlist in a RecyclerView and drives a bound AudioService from the play,
 * pause, seek, previous, next, shuffle and repeat controls. The playlist is either built at once
 * from array resources or loaded and expanded by Audio291200_PlaylistManager through intents. The
 * manager's answers arrive as broadcasts on PlaylistManagerReceiver, which replaces the playlist
 * field and reconciles it with the service's own playlist. Service broadcasts keep the controls in
 * step, and a per-track context menu offers ringtone, notification and alarm setting (behind
 * write-settings and storage permission steps), sharing, and a track info dialog filled by
 * background tasks. The service is bound and the receivers registered in onStart, then released in
 * onStop, while shuffle and repeat modes persist in a named preferences file.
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

/**
 * Serves as the click listener for the control buttons and as both track listeners of
 * PlaylistAdapter, which is why refreshAdapter passes this activity to the adapter three times.
 */
public class Audio291200 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Used when no repeat mode has been stored yet, so the first launch starts with repeat off.
	 */
	private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
	/**
	 * Used when no shuffle mode has been stored yet, so the first launch plays tracks in order.
	 */
	private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then scrolls back to the row saved by savePlaylistState. When a list refresh is pending and
	 * both playlist and service exist, playback may restart at track 0 and the flag is cleared.
	 * Called after the playlist is built in onCreate and after each load or expansion broadcast.
	 */
	void refreshAdapter()
	{
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio291200));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own preferences file, separate from the
			// PREF_AUDIO_ACTIVITY file that holds the shuffle and repeat modes; "listIndex"
			// defaults to 0, the top row.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingListRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service, or one paused on another playlist, starts this list from
				// track 0; a service paused on this same playlist is left alone, so the user's
				// paused position survives.
				if (audioService.isStopped() || ((audioService.isPaused() && ! samePlaylist))) {
					playTrackAt(0);
				}
				// Cleared here whether or not playback was restarted, so a refresh triggers at
				// most one automatic start.
				pendingListRefresh = false;
			}
		}

	}

	// Playlist management
	private static final String PREF_AUDIO_ACTIVITY = "com.melnedex.pbdsmguiyw.AudioActivity";
	/**
	 * Key under which setPlaylistMode stores the ShuffleMode name and getShuffleMode reads it
	 * back.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Key under which setRepeatMode stores the RepeatMode name and getRepeatMode reads it back.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The stored preference wins; the playlist, then the service, then the default are consulted
	 * only when getSharedPreferences yields null. A stored name that is not a ShuffleMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY,
		Context.MODE_PRIVATE);
		if (prefs != null) {
			// When the key is absent getString returns DEFAULT_SHUFFLE_MODE's name, so a fresh
			// install resolves to SEQUENTIAL here.
			shuffleMode = Playlist.ShuffleMode.valueOf(
			prefs.getString(PLAYLIST_MODE, DEFAULT_SHUFFLE_MODE.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = DEFAULT_SHUFFLE_MODE;
			}
		}
		return(shuffleMode);
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with normalColor; SEQUENTIAL and any other mode
	 * show the shuffle icon in accentColor, so the two states differ by tint only.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(
		R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, persists the mode and shows the optional toast. Turning shuffle on reorders the
	 * activity playlist and redraws the rows, because row positions change.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
	String alertMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
				// The service list is reshuffled only when there is no activity playlist or its
				// order differs from the one just shuffled; when both fields hold the same list,
				// as after onServiceConnected adopts the service's list, this keeps it from being
				// shuffled a second time.
				if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist == null) || (! servicePlaylist.hasSameOrder(playlist)))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Persist shuffle mode to shared preferences.
		SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY,
		Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode called right after, for example
				// from onPrepareOptionsMenu, already sees the new value.
				editor.commit();
			}
		}
		// The options-menu paths pass null, so choosing a mode from the menu changes it silently
		// while the indicator button shows a toast.
		if ((alertMessage != null) && (alertMessage.length() > 0)) {
			showToast(alertMessage);
		}
	}

	/**
	 * Mirrors getShuffleMode: the stored name wins and the fallbacks apply only when
	 * getSharedPreferences yields null; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY,
		Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
			prefs.getString(REPEAT_MODE, DEFAULT_REPEAT_MODE.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = DEFAULT_REPEAT_MODE;
			}
		}
		return(repeatMode);
	}

	/**
	 * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
	 * normalColor, ALL_TRACKS the plain repeat icon in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(
		R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This SRC_IN filter replaces the one set on the previous line, so ALL_TRACKS
					// ends up tinted like ONE_TRACK and is told apart from it by the icon alone.
					repeatButton.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the playlist field directly, then
	 * redraws, persists and toasts just like setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	String alertMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Persist repeat mode to shared preferences.
		SharedPreferences prefs = getSharedPreferences(PREF_AUDIO_ACTIVITY,
		Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((alertMessage != null) && (alertMessage.length() > 0)) {
			showToast(alertMessage);
		}
	}

	/**
	 * Both modes are read back through the getters, so the indicators follow the stored
	 * preferences even before a playlist or service exists.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	// Activity requests
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Records the request code (1 ringtone, 2 notification, 3 alarm) and the track index before
	 * asking, because the answer comes back later in onActivityResult, which resumes the chain
	 * from these two fields. Declining or dismissing resets both to -1, the value meaning nothing
	 * is pending.
	 */
	private void requestWriteSettingsPermission(int requestCode,
	int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestArg = trackIndex;
           
		// Wait for the user to respond first.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override  // DialogInterface.OnClickListener
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package data URI makes the system screen open the write-settings
						// entry for this app instead of a list of apps.
						intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
						// REQUEST_WRITE_SETTINGS is the code onActivityResult checks to tell this
						// return apart from other results.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					// Any button other than positive, including a neutral one, is treated as a
					// refusal.
					default:
						Audio291200.this.pendingRequestCode = -1;
						Audio291200.this.pendingRequestArg = -1;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override  // DialogInterface.OnCancelListener
			public void onCancel(DialogInterface dialog) {
				Audio291200.this.pendingRequestCode = -1;
				Audio291200.this.pendingRequestArg = -1;
			}
		});
	}
	
	/**
	 * Codes 1, 2 and 3 select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. With
	 * WRITE_EXTERNAL_STORAGE already granted the ringtone is set at once and the pending fields
	 * cleared; otherwise either a rationale dialog or a direct system request follows, and
	 * onRequestPermissionsResult finishes the job with the same code.
	 */
	private void requestRingtonePermission(int requestCode,
	int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestArg = trackIndex;
		// Permission has already been granted?
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case (1): {
				// Do the thing that requires permission.
				setAsRingtone(trackIndex,
				RingtoneManager.TYPE_RINGTONE);
				break; }
			case (2): {
				// Do the thing that requires permission.
				setAsRingtone(trackIndex,
				RingtoneManager.TYPE_NOTIFICATION);
				break; }
			case (3): {
				// Do the thing that requires permission.
				setAsRingtone(trackIndex,
				RingtoneManager.TYPE_ALARM);
				break; }
			// Any other code only clears the pending fields below without setting anything.
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingRequestArg = -1;
		} else {
			// Explain why we need the permission?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Wait for the user to respond first.
				showConfirmDialog(getString(
				R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override  // DialogInterface.OnClickListener
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is reused as the permission request code, so
								// onRequestPermissionsResult sees the same 1, 2 or 3 chosen in the
								// context menu.
								ActivityCompat.requestPermissions(Audio291200.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio291200.this.pendingRequestCode = -1;
								Audio291200.this.pendingRequestArg = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override  // DialogInterface.OnCancelListener
					public void onCancel(DialogInterface dialog) {
						Audio291200.this.pendingRequestCode = -1;
						Audio291200.this.pendingRequestArg = -1;
					}
				});
			} else {
				// No rationale needed, so the system prompt appears directly; requestCode is again
				// 1, 2 or 3 so the result handler can pick the ringtone type.
				ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back-press and outside taps, which fire no button.
	 */
	private void showConfirmDialog(String message,
	DialogInterface.OnClickListener clickListener,
	DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sends a LOAD request carrying the playlist file name and an age limit; the manager answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver turns NOT_LOADED
	 * into an expansion. onCreate passes 0 when track info is being restored and one day
	 * otherwise.
	 */
	private void startPlaylistLoad(long maxAgeInMills) {
		Intent loadIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.LOAD",
		null, this, Audio291200_PlaylistManager.class);
		loadIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMills);
		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static setLoadedPlaylist, which must happen before startService for the manager to
	 * save the current list.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.SAVE",
		null, this, Audio291200_PlaylistManager.class);
		saveIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio291200_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Builds an empty playlist shell with the fixed id, automatic source, stored modes and this
	 * activity's class name, and parks it in the manager. The EXPAND intent then names the four
	 * track arrays by resource id and asks for a save afterwards. The refresh progress shown here
	 * is hidden again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
		"com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.EXPAND", null,
		   getApplicationContext(), Audio291200_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
		this);
		expander.id = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio291200_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio291200_track_files);
		expandIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Audio291200_track_titles);
		expandIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio291200_track_descriptions);
		expandIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Audio291200_track_types);
		expandIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra(
		"com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshIcon();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for TYPE_RINGTONE only, that isPhoneIdle holds, each failure
	 * ending in its own toast. On success SetRingtoneService gets the item, the playlist folder
	 * and the type; getRingtoneTypeName throws for any type other than the three RingtoneManager
	 * constants used here.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (! Environment.MEDIA_MOUNTED.equals(
		Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(
			R.string.unable_to_set_no_external_storage,
			getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (this.playlist != null)
		{
			AudioItem selectedAudioItem = null;
			if (this.playlist.isValidIndex(trackIndex))
			{
				selectedAudioItem = this.playlist.getItem(trackIndex);
			}
			if (selectedAudioItem != null)
			{
				if (selectedAudioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(
					R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!isPhoneIdle() && (ringtoneType ==
				RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(
					this, SetRingtoneService.class);
					serviceIntent.putExtra(
					"com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM",
					selectedAudioItem);
					serviceIntent.putExtra(
					"com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER",
					this.playlist.folder);
					serviceIntent.putExtra(
					"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);
					startService(serviceIntent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Playback
	private static final String AUDIO_CACHE_FILENAME = "Audio291200_cache.dat";
	/**
	 * Shared by load, save and expand requests, so all three work on the same JSON file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio291200_playlist.json";
	/**
	 * Set on every playlist this activity builds itself, in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio291200/playlist_773949_703316_291200";
	/**
	 * 86,400,000 ms is 24 hours, the age limit for ordinary loads; onCreate passes 0 instead when
	 * track info was being shown or fetched.
	 */
	private static final long EXPIRATION_MILLISECS = 86400000L;

	/**
	 * onCreate dereferences the view found for R.id.recycler directly, and several methods call
	 * recyclerView.getAdapter() without a null check, so the layout must contain that view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton, pauseButton;
	/**
	 * trackTitleView is set to null by playTrackAt and onStop; updateSeekBar only writes the
	 * now-playing title while it is null, so nulling it forces a title refresh on the next seek
	 * bar update.
	 */
	private TextView trackTitleView, currentTimeView, totalTimeView;
	/**
	 * Re-found by findViewById in updateSeekBar and resetSeekBar and dropped in onStop, so a stale
	 * view is never kept across a stop.
	 */
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheCleanupTask cacheCleanupTask;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy; most paths check it for null
	 * because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Replaced wholesale by the built, loaded or expanded playlist, or by the service's own
	 * instance when onServiceConnected finds the same playlist there.
	 */
	private Playlist playlist;
	int themeColor = -1;
	/**
	 * -1 means no ringtone request is pending; otherwise 1, 2 or 3 as used by
	 * requestRingtonePermission.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode, read back by onRequestPermissionsResult and
	 * onActivityResult.
	 */
	private int pendingRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyThemeColors at the end of onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item, that is when needRefreshAction
	 * is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu shows the
	 * progress once the refresh item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * True for expandable playlists, which can be refreshed; false removes the refresh item from
	 * the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next refreshAdapter or service connection starts playback at track 0 and
	 * clears the flag.
	 */
	private boolean pendingListRefresh;

	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and reset in onStop, so onStart and playTrackAt do not bind a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuItemEnabled = true;
	/**
	 * Last text passed to setTrackTitle; saved in onSaveInstanceState and compared against the "no
	 * track" string by the service receiver.
	 */
	private String statusText;

	/**
	 * Managed-dialog id for the finished track info dialog built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Managed-dialog id for the indeterminate progress shown while track info is fetched;
	 * onPrepareDialog starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Created with the activity on its thread, so runnables posted from the track info paths run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped by every blinker tick; it holds the visibility the next tick will apply.
	 */
	private boolean blinkVisible = false;
	private int toolbarColor;
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}

	// Analytics
	private static String buildEventName() {
		// Returns "audio_event", the lower-cased type name with a suffix.
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return(
		this.getString(R.string.Audio291200_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}

	// DetailActivity
	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(
		R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		// Answered by the shared static ParentChecker for the "material" theme name.
		return(themeHelper.isReachable(this, "material"));
	}

	// Instance state
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Display rotation recorded at creation, from getRotation.
	 */
	private int lastRotation = -1;
	private boolean playlistExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * On connection the cache service is taken from the binder's serviceRef and asked to play from
	 * AUDIO_CACHE_FILENAME; on disconnection the bound flag and trackInfoCallback are cleared.
	 */
	private ServiceConnection cacheServiceConnection =
	new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
		IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService =
			(AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestPlay(AUDIO_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			trackInfoCallback = null;
		}
	};


	/**
	 * On connection the service reference is stored, the seek bar updated and blinking started
	 * when the service is paused. The two playlists are then reconciled: if the service holds a
	 * non-empty list and it is this playlist, the activity adopts the service's instance with its
	 * current position and points the adapter at it; if the service holds none or an empty one, it
	 * receives this playlist. A different non-empty service playlist is left untouched.
	 */
	private ServiceConnection serviceConnection =
	new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
		IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService =
			(AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// Connect the current playlist to the audio
				// service, or vice-versa
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
				servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means later cursor moves and shuffles
						// act on the very list the service plays.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
						recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					// The same setPlaylist, startIndex 0 and setAutoPlay(false) sequence is used
					// wherever a playlist is handed to the service in this class.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Handles a refresh requested before the service was bound; refreshAdapter clears
				// the same flag when the service already exists.
				if (pendingListRefresh) {
					playTrackAt(0);
					pendingListRefresh = false;
				}
			}

			// Redrawn after the reconciliation because the adopted playlist may carry different
			// modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible, making the time flash
	 * while paused; stopBlinking stops the blinker and forces the view visible again.
	 */
	private Blinker blinker =
		new Blinker(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = ! blinkVisible;
				}
			}
		});

	/**
	 * Refreshes the seek bar and time label from the service position, and reposts itself one
	 * second later only while the service is playing, so the loop ends by itself on pause or stop.
	 * updateSeekBar restarts it when playback resumes.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position yet; the label then reads 0:00, and
					// setProgress clamps the -1 to 0.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	// Shows the current time steadily.
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then rewinds both bar and label to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always moves the playlist cursor, but only when the adapter has an item at that index and
	 * the service exists does it hand the playlist over and send a play intent carrying
	 * TRACK_INDEX. Without a service, only the cursor changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(index) : null) != null &&
		audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
			null, this, audioService.getClass());
			playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Forces updateSeekBar to write the new track's title into the view on its next run.
			trackTitleView = null;
			// When not yet bound, binding is started with the same intent and the seek bar is
			// updated later by onServiceConnected; otherwise it is updated at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Takes over the service's position in a newly loaded playlist.
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// Hands the freshly loaded playlist to the service, first moving its cursor to the
		// service's playing item. When the service already holds a list equal to this playlist the
		// search is skipped, and when it plays a different playlist the method returns without
		// handing anything over. Example: the service plays item X at index 4 but X sits at index
		// 7 in the loaded list, so indexOf finds 7 and the cursor moves there.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's own index is trusted only when it points at the item the
					// service is actually playing in the loaded playlist. Otherwise the playing
					// item is looked up in the loaded playlist, first as an item and then by URI.
					// The index stays -1 when nothing is playing or neither lookup finds it, and an
					// invalid index leaves the loaded playlist's cursor unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (!loadedPlaylist.isValidIndex(index) || !AudioItem.areSame(loadedPlaylist.getItem(index),
					audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's playback state, so rows and controls
				// show the right playing or paused state after the swap.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Menu
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case (R.id.play):
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
					playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
				(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
					"com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case (R.id.pause):
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case (R.id.stop):
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case (R.id.prev):
				// When the service plays another playlist, previous only moves this list's cursor,
				// so the selection changes without touching playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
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
				break;
			case (R.id.next):
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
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
				break;
			case (R.id.indicator_repeat):
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// toasting the new state.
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
				break;
			case (R.id.indicator_shuffle):
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// SEQUENTIAL switches to SHUFFLE; SHUFFLE or any other mode switches back to
				// SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
		}
	}

	@Override  // PlaylistAdapter.TrackClickListener
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override  // PlaylistAdapter.TrackMenuListener
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem selectedAudioItem = playlist.getItem(position);
			if (selectedAudioItem != null) {
				menu.setHeaderTitle(selectedAudioItem.title);
				menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && isPhoneIdle()) {
				menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0,
				R.string.audio_context_menu_share);
			}
		}
	}

	@Override  // Activity
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case (1):
				if (this.ringtoneMenuEnabled)
				{
					// Write-settings access comes first; with it granted,
					// requestRingtonePermission next checks storage permission and may set the
					// ringtone straight away.
					if (canWriteSettings()) {
						requestRingtonePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case (2):
				if (this.notificationMenuEnabled)
				{
					if (canWriteSettings()) {
						requestRingtonePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case (3):
				if (this.alarmMenuEnabled)
				{
					if (canWriteSettings()) {
						requestRingtonePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case (4):
				if (this.shareMenuEnabled)
				{
					String trackLabel = null;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem chosenItem = playlist.getItem(trackIndex);
						if (chosenItem != null) {
							trackLabel = buildTrackLabel(chosenItem);
							// A track with no title and no URI yields an empty label, and then the
							// share text names the app instead.
							if (trackLabel.length() == 0) {
								trackLabel = getString(
								R.string.listening_to,
								ResourceHelper.getAppName(this, themeColor));
							}
							shareIntent = new Intent(
							android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
							android.content.Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case (6):
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(trackIndex);
					if (selectedAudioItem != null) {
						selectedAudioItem.type.isLiveStream();
						// Only the item is remembered here; showDialog leads to onPrepareDialog,
						// which starts the actual lookup for pendingTrackInfoItem.
						pendingTrackInfoItem = selectedAudioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case (11):
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(trackIndex);
					if (selectedAudioItem != null &&
					selectedAudioItem.isCacheable() &&
					!selectedAudioItem.type.isLiveStream()) {
						// With a bound cache service the download is requested directly; otherwise
						// a DOWNLOAD intent carries the URI and autoplay flag, so the request
						// works without a binding.
						if (audioCacheService != null) {
							audioCacheService.download(selectedAudioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", selectedAudioItem.uri);
							downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case (12):
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(trackIndex);
					if (selectedAudioItem != null &&
					selectedAudioItem.isCacheable() &&
					!selectedAudioItem.type.isLiveStream()) {
						// Same as group 11 but with autoplay false, so the track is only
						// downloaded.
						if (audioCacheService != null) {
							audioCacheService.download(selectedAudioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", selectedAudioItem.uri);
							downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case (13):
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it the request is dropped.
					if (audioCacheService != null) {
						AudioItem selectedAudioItem = playlist.getItem(trackIndex);
						if (selectedAudioItem != null) {
							audioCacheService.cancelDownload(selectedAudioItem.uri);
						}
					}
				}
				break;
			case (14):
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case (15):
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case (16):
				if (audioService != null &&
				playlist != null) {
					// The track counts as playing only when the service holds this playlist and
					// the index is its current one; pause applies only to that track.
					boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex);
					if (playingTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case (17):
				// Stop follows the same rule as pause: nothing happens unless this index is the
				// service's current track.
				if (audioService != null && playlist != null) {
					boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex);
					if (playingTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case (18):
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex);
					// For the playing track the service seeks to 0 and the stored progress is
					// reset; for any other track only the cache service's stored progress is
					// reset, which needs the service to be bound.
					if (playingTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					// Rows are redrawn only when something was actually reset, since rows may show
					// stored progress.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} 
				break;
			case (19):
				if (playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(trackIndex);
					if (selectedAudioItem != null) {
						// Deleting goes through the bound cache service when available, otherwise
						// through a DELETE intent carrying the URI.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedAudioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", selectedAudioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return here directly, skipping processed = true below.
				return(super.onContextItemSelected(item));
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return(processed);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuItemEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// refreshMenuItem must already be assigned above, because showRefreshIcon reads it.
		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override // Activity
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
		case (R.id.goto_current_track): {
			Toast.makeText(this, R.string.no_current_track,
			Toast.LENGTH_LONG).show();
			processed = true;
			break; }
		case (R.id.refresh):
			savePlaylistState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;
		case (R.id.stop):
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
				null, this, audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
			break;
		case (R.id.share):
			String trackLabel = "";
			// The share text prefers the service's now-playing text, skipping the "no track" text,
			// followed by a space and the item's URI when it is remote. Without a prepared service
			// the current playlist item's label is used, and if all these yield nothing the text
			// names the app.
			if ((audioService != null) && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
				(! nowPlayingText.equals(getString(
				R.string.no_track)))) {
					trackLabel = getString(
					R.string.listening_to, nowPlayingText);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if ((playingItem != null) && playingItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += playingItem.uri;
				}
			} else if ((playlist != null) &&
			(playlist.getCurrentIndex() != -1)) {
				trackLabel = buildTrackLabel(
				playlist.getCurrentItem());
			}
			if (trackLabel.length() == 0) {
				trackLabel = getString(
				R.string.listening_to,
				ResourceHelper.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
			trackLabel);
			startActivity(shareIntent);
			processed = true;
			break;
		case (R.id.shuffle_mode_off):
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
		case (R.id.shuffle_mode_on):
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
		case (R.id.repeat_mode_off):
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			} else {
				processed = false;
			}
			break;
		case (R.id.repeat_mode_all):
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			} else {
				processed = false;
			}
			break;
		case (R.id.repeat_mode_single):
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			} else {
				processed = false;
			}
			break;
		default:
			processed = false;
			break;
		}
		// The superclass is consulted only when the item was not handled here.
		return(processed || super.onOptionsItemSelected(item));
	}

	@Override  // Activity
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int shuffleMenuResourceId = -1;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMenuResourceId = R.id.shuffle_mode_off;
				} else {
					shuffleMenuResourceId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleMenuItem = shuffleModeMenu.findItem(
				shuffleMenuResourceId);

				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatMenuResourceId = -1;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMenuResourceId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMenuResourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuResourceId = R.id.repeat_mode_all;
						break;
					default:
						repeatMenuResourceId = R.id.repeat_mode_off;
				}
				MenuItem repeatMenuItem = repeatModeMenu.findItem(
				repeatMenuResourceId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	// Result of the permission request made before setting a ringtone
	@Override
	public void onRequestPermissionsResult(int requestCode,
	String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Do the thing that requires permission.
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break; }
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Do the thing that requires permission
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break; }
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Do the thing that requires permission
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break; }
			default: {
				// Let standard processing do its thing.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break; }
		}
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
	}



	// Activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((this.pendingRequestCode != -1) && (this.pendingRequestArg != -1)) {
					// Retry standard processing.
					requestRingtonePermission(this.pendingRequestCode, this.pendingRequestArg);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override  // Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio291200_activity_title);

		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// a new one.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// Set up UI event handlers.
		ImageButton button;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip relayouts
		// when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			// Holds the value from ResourceHelper.getAppNameResId, which the share paths later
			// pass to ResourceHelper.getAppName.
			themeColor =
			ResourceHelper.getAppNameResId(this);
		}

		boolean download;
		// Restore instance state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
			SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(
			LAST_BAD7_HTML_KEY);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(
			GETTING_TRACK_INFO_ITEM_KEY);
			// True when a track info lookup was pending or the info dialog was open; it forces an
			// age limit of 0 for the playlist load below.
			download = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(
			TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(
			TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(
			TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(
			TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(
			TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(
			TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(
			TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(
			STATUS_TEXT_KEY);
			if (statusText != null) {
				// The restored title is shown at once, before the service reconnects and sends
				// fresh text.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(
			START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(
			NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(
			PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			download = false;
		}

		pendingListRefresh = false;

		// A load or expansion started by an earlier instance is still running, in which case the
		// else branch only waits for its broadcast.
		if (!Audio291200_PlaylistManager.isLoadingOrExpanding(this)) {
			// Create or load playlist
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio291200_track_types,
				R.array.Audio291200_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a rotation while track info was showing passes 0, otherwise
				// EXPIRATION_MILLISECS, one day.
				startPlaylistLoad(
					(showingTrackInfo || download) ? 0 : EXPIRATION_MILLISECS);
			} else {
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
					R.array.Audio291200_track_files,
					R.array.Audio291200_track_titles,
					R.array.Audio291200_track_descriptions,
					R.array.Audio291200_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				// A non-expandable playlist is complete right here, so the list is shown without
				// any manager round trip.
				playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			// After a restore the flags come from the bundle; only a cold start while the manager
			// is busy recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio291200_track_types,
					R.array.Audio291200_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio291200_PlaylistManager.isExpanding(this)) {
				// Shows progress when the running manager job is an expansion, so the icon matches
				// the job that will end with PLAYLIST_EXPANDED.
				showRefreshIcon();  // keep in sync with the action
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display an ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentAdLayout);
		Display display = ((WindowManager)getSystemService(
		Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no palette color yet, so colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override  // Activity
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case (DIALOG_TRACK_INFO):
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
						int i) {
							showingTrackInfo =
								false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo =
								false;
						}
					})
					.create();
			break;
		case (DIALOG_TRACK_INFO_PROGRESS):
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(
				R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
			new DialogInterface.OnCancelListener()
			{
				@Override  // DialogInterface.OnCancelListener
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return(dialog);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private String getRingtoneTypeName(int type) {
		// Maps the three RingtoneManager types to display names and throws
		// IllegalArgumentException for any other value.
		final String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	@Override  // Activity
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override  // Activity
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// View title and description.
				TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(
				R.id.title_text);
				if (trackInfoTitleText != null) {
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						trackInfoTitleText.setText(getString(
						R.string.track_has_no_title));
					} else {
						trackInfoTitleText.setText(trackInfoTitle);
					}
				}
				// View track information.
				View artistHeadingTextView = trackInfoView.findViewById(
				R.id.artist_heading);
				View artistLineTextView = trackInfoView.findViewById(
				R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(
				R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingTextView = trackInfoView.findViewById(
				R.id.album_heading);
				View albumLineTextView = trackInfoView.findViewById(
				R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(
				R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingTextView = trackInfoView.findViewById(
				R.id.year_heading);
				View yearLineTextView = trackInfoView.findViewById(
				R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(
				R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingTextView = trackInfoView.findViewById(
				R.id.shoutcast_heading);
				View shoutcastLineTextView = trackInfoView.findViewById(
				R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(
				R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingTextView = trackInfoView.findViewById(
				R.id.description_heading);
				View descriptionLineTextView = trackInfoView.findViewById(
				R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(
				R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
						R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the description
							// has been laid out; scrolling earlier would find no content height to
							// scroll into.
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
				} else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			AudioItem selectedAudioItem = pendingTrackInfoItem;
			if (selectedAudioItem != null) {
				if (selectedAudioItem.type.isLiveStream()) {
					// A false result means the URI equals lastBadHtml, so the network query is
					// skipped and the info dialog opens at once with empty metadata.
					if (hasNewBadHtml(selectedAudioItem.uri)) {
						pendingTrackInfoItem = selectedAudioItem;
						Audio291200StreamInfoHandler streamInfoHandler =
						new Audio291200StreamInfoHandler(this, selectedAudioItem);
						MetadataTask task = new MetadataTask(streamInfoHandler);
						trackInfoTask = task;
						task.execute(selectedAudioItem.uri);
					} else {
						showTrackInfo(selectedAudioItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = selectedAudioItem;
					Audio291200TrackInfoHandler trackInfoHandler =
					new Audio291200TrackInfoHandler(this, selectedAudioItem);
					// Assets are read through a file descriptor, other items through their URI.
					if (selectedAudioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
						trackInfoTask = task;
						try {
							String assetUri = selectedAudioItem.uri; 
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" give the asset path
							// "music/a.mp3"; a null or empty folder leaves the URI as it is.
							if ((assetFolder != null) && (! "".equals(assetFolder))) {
								assetUri = assetFolder + "/" + assetUri;
							}
							task.execute(getAssets().openFd(assetUri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								// openFd threw, so the failure runnable is posted; it runs after
								// onPrepareDialog returns, closes the progress dialog and shows
								// title and description only.
								handler.post(new Audio291200TrackInfoFailure(this, selectedAudioItem));
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(trackInfoHandler);
						trackInfoTask = task;
						task.execute(selectedAudioItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio291200TrackInfoCancel(this));
				}
			}
		}
	}
	/**
	 * True when the URI is non-null and differs from lastBadHtml, which the stream handler fills
	 * from onError for result codes -3 and -1.
	 */
	private boolean hasNewBadHtml(String htmlUri) {
		return((htmlUri != null) &&
		(! htmlUri.equals(lastBadHtml)));
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service reports for it.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return((audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
		new File(audioCacheService.getItemPath(uri)).exists());
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog work to the handler, so the dialogs
	 * are switched on the UI thread wherever the metadata callback runs.
	 */
	private void showTrackInfo(final AudioItem selectedAudioItem,
	final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setStreamTrackInfo(selectedAudioItem, metadata);
					// Resets the scroll offset so a fresh dialog opens at the top instead of at a
					// previous dialog's position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(selectedAudioItem.uri);
				}
			});
		}
	}

	/**
	 * Null metadata, or the exact instance returned by StreamMetadata.empty() (compared by
	 * reference), yields the item title and an empty stream block. Otherwise the song title is
	 * appended after a blank line, and a five-line block lists online status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are always cleared for streams.
	 */
	private void setStreamTrackInfo(AudioItem selectedAudioItem,
	StreamMetadata metadata) {
		if ((metadata == null) || (metadata == StreamMetadata.empty())) {
			trackInfoTitle = selectedAudioItem.title;
			trackInfoShoutcast = "";
		} else {
			// line.separator is "\n" on Android, so title "Station" and song "Song" give
			// "Station\n\nSong".
			String newlinePastSeparator = System.getProperty("line.separator"); 
			if (metadata.getSongTitle().length() > 0) {
			    trackInfoTitle =
				    selectedAudioItem.title + newlinePastSeparator +
				    newlinePastSeparator +
				    metadata.getSongTitle();
			} else {
			    trackInfoTitle = selectedAudioItem.title;
			}
			StringBuilder shoutcast = new StringBuilder()
				.append(
					metadata.status != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline))
				.append(newlinePastSeparator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners))
				.append(newlinePastSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners))
				.append(newlinePastSeparator)
				.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners))
				.append(newlinePastSeparator)
				.append(getString(R.string.metadata_bitrate,
					metadata.bitrate));
			trackInfoShoutcast = shoutcast.toString();

		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedAudioItem.description;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus =
			Audio291200_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(EXPIRATION_MILLISECS);
			}			
		}
	}

	@Override  // Activity
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override  // Activity
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = !false;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_ITEM_KEY,
			pendingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// Preserve scroll position before it is lost in a configuration change.
			View scrollView = trackInfoView.findViewById(
			R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read player type from preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
			"com.melnedex.pbdsmguiyw.audio.action.START", null, this,
			AudioService.class);
			serviceIntent.putExtra(
			"com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection,
			Context.BIND_AUTO_CREATE);
		}
		
		// Register for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
			"com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.broadcast.ERROR");
			// A filter category lets broadcasts that carry the default category match; broadcasts
			// without categories match anyway.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register for "ringtone set" broadcasts
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
			"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register for playlist manager broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
			"com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
			"com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	
		if (playlistExpandable &&
				! Audio291200_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// Unbind from service
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister for audio service broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for "ringtone set" broadcasts
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister for playlist manager broadcasts
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
	 * URI for remote items. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)".
	 * Without a title only the URI is used, and a null item gives an empty label, all wrapped in
	 * the listening_to string.
	 */
	private String buildTrackLabel(AudioItem selectedAudioItem) {
		String itemLabel = "";
		if (selectedAudioItem != null) {
			String titleText = selectedAudioItem.title;
			if ((titleText != null) && (titleText.length() > 0)) {
				itemLabel = titleText;
				String artistText = selectedAudioItem.artist;
				String albumText = selectedAudioItem.album;
				String yearText = selectedAudioItem.year;
				boolean haveArtistText = ((artistText != null) && (artistText.length() > 0));
				boolean haveAlbumText = ((albumText != null) && (albumText.length() > 0));
				boolean haveYearText = ((yearText != null) && (yearText.length() > 0));
				boolean haveItemPrintables = haveArtistText || haveAlbumText || haveYearText;
				if (haveItemPrintables) {
					itemLabel += " (";
					if (haveArtistText) {
						itemLabel += artistText;
						if (haveAlbumText) {
							itemLabel += ", " + albumText;
						}
						if (haveYearText) {
							itemLabel += ", " + yearText;
						}
					} else if (haveAlbumText) {
						itemLabel += albumText;
						if (haveYearText) {
							itemLabel += ", " + yearText;
						}
					} else if (haveYearText) {
						itemLabel += yearText;
					}
					itemLabel += ")";
				}
				if (selectedAudioItem.isRemote()) {
					if (itemLabel.length() > 0) {
						itemLabel += " ";
					}
					itemLabel += selectedAudioItem.uri;
				}
			} else {
				String uriText = selectedAudioItem.uri;
				if ((uriText != null) && (uriText.length() > 0)) {
					itemLabel = selectedAudioItem.uri;
				}
			}
		}
		return(getString(R.string.listening_to, itemLabel));
	}

	/**
	 * True only when both service and playlist exist and the service holds this same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean yes = (audioService != null) && (playlist != null) &&
		playlist.isSamePlaylist(audioService.getPlaylist());
		return(yes);
	}

	/**
	 * Below Android M writing system settings needs no runtime grant, so this returns true without
	 * checking.
	 */
	private boolean canWriteSettings() {
		return(((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
		Settings.System.canWrite(this)));
	}

	/**
	 * Depends only on the phone type, not the call state: true when there is no TelephonyManager
	 * or the type is anything but PHONE_TYPE_NONE. A device without a phone radio gets false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
		Context.TELEPHONY_SERVICE);
		boolean isIdle = (telephonyManager == null) ||
		(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return(isIdle);
	}

	/**
	 * With -1, normalColor comes from the toolbar theme's text color when the theme resolves and
	 * is otherwise left as is; any other value is used directly. accentColor is the theme's
	 * secondary text color, defaulting to normalColor. The indicators tinted here are retinted per
	 * mode by updateModeIndicators.
	 */
	private void applyThemeColors(int paletteColor) {
		if (paletteColor == -1) {
			int themeResourceId = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				Context themeColorResId = ThemeUtils.getThemedContext(this, themeResourceId);
				normalColor = ThemeUtils.getTextColor(themeColorResId);
			}
		} else {
			normalColor = paletteColor;
		}

		accentColor = normalColor;
		int fromThemeResourceId = ThemeUtils.resolveResourceId(
			this, R.attr.toolbar_theme);
		if (fromThemeResourceId != 0) {
			Context toThemeResourceId = ThemeUtils.getThemedContext(this, fromThemeResourceId);
			accentColor =
				ThemeUtils.getSecondaryTextColor(toThemeResourceId, normalColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * With the refresh item present its action view is expanded to show progress; before the menu
	 * exists the request is parked in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also drops a parked request, so a menu created later shows no stale progress.
	 */
	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the shown text instead of queuing several
	 * toasts.
	 */
	private void showToast(String textMessage) {
		if ((textMessage != null) && (textMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(textMessage);
				toast.show();
			}
		}
	}

	// Updates
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this playlist; exactly one of the two buttons is
		// visible at a time.
		boolean showPause = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String titleText) {
		// statusText is stored even when the view is missing, so onSaveInstanceState can still
		// save the title.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0 so
			// refreshAdapter scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
				
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}
	
	/**
	 * Re-finds the seek bar each time and enables it only while the service plays this playlist.
	 * For a prepared track it sets the maximum, position, both time labels and the title when the
	 * view was reset, and starts the one-second updater while playing. The change listener is
	 * installed on each call and seeks the service only for user drags while this playlist is
	 * still the one playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					// -1 means no position is known yet; the bar and label start at zero.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					// -1 means the duration is unknown, shown as 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// The label follows the drag even if the service has switched
							// playlists, so the thumb and text stay together.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private static boolean firstRun = true;
	private CacheSession trackInfoCallback;

	/**
	 * Background pass over the playlist that reconciles cache entries with reality: downloaded
	 * flags for missing files are reset, queued items are downloaded when auto-download is on, and
	 * stale PLAYING or STREAMING states are stopped. The current item's status is then taken from
	 * the service. The returned Boolean tells onPostExecute whether rows need redrawing; the
	 * activity field must be set before execute.
	 */
	final class CacheCleanupTask
	extends AsyncTask
	{
		Audio291200 activity;
		@Override  // AsyncTask
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) &&
			(activity.audioCacheService != null)) {
				boolean deleteEnabled =
				CachePreferences.isCacheEnabled();
				boolean queueEnabled =
				CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingPlaylist =
					activity.playlist.isSamePlaylist(
					activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingPlaylist ?
					activity.audioService.getCurrentItem() :
					AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked every iteration, so cancel(true) from onStop ends the
					// pass after the current item.
					for (int i = 0; (i < count) && (! isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItemMatch =
							item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem =
								activity.audioCacheService.getItem(uri);
								// A downloaded item whose file is not available any more is reset.
								if (cacheItem.downloaded &&
								! (deleteEnabled && activity.isCachedFileAvailable(uri))) {
									// The test is !(deleteEnabled && available), so a downloaded
									// entry is reset whenever CachePreferences reports deletion as
									// disabled, not only when its file is gone.
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Example: a QUEUED entry with auto-download on and a cacheable
								// non-live item is downloaded without autoplay.
								if (queueEnabled &&
								(status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() &&
									(! item.type.isLiveStream())) {
										activity.audioCacheService.download(
										item.uri, false, false);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) ||
								(status == CacheItem.CacheState.STREAMING)) &&
								((! playingPlaylist) || (! currentItemMatch))) {
									activity.audioCacheService.setItemStatus(
									uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item becomes STREAMING or PLAYING while the service
							// plays, and PAUSED while paused; a stopped service leaves its status
							// as it is.
							if (playingPlaylist && currentItemMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(
									uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-flag check runs.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (! isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri) &&
							activity.audioCacheService.getItem(uri).downloaded &&
							! (deleteEnabled && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			Boolean updated = new Boolean(changed);
			return(updated);
		}

		@Override  // AsyncTask
		protected final void onCancelled()
		{
		}

		@Override  // AsyncTask
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// A cancelled pass or one with no changes leaves the rows alone.
			if ((! isCancelled()) && updated &&
			(activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	// Track info
	boolean showingTrackInfo;
	/**
	 * View inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description, restored by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup is pending; saved across recreation, where a non-null value forces a
	 * fresh playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so a value stored by the stream handler's onError is seen by later UI-thread
	 * comparisons in hasNewBadHtml.
	 */
	volatile String lastBadHtml;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override  // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override  // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Acts only while the service is playing this activity's playlist. STATE_CHANGED maps each
	 * playback state to the buttons, time label, seek bar and title, then redraws the rows.
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title and ERROR shows
	 * the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override  // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingPlaylist = isPlayingThisPlaylist();
			if (playingPlaylist) {  // playing current list
				if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra(
					"com.melnedex.pbdsmguiyw.extra.STATE");
					intent.getIntExtra(
					"com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					// A missing or unknown STATE extra is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateString);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
					// Preparing shows the new title and the pause button and zeroes the bar before
					// the track starts.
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
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service blanks the title unless it already shows the "no
						// track" text.
						if ((statusText != null) && ! statusText.equals(
						getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar also restarts the one-second updater, which ends itself on
						// pause or stop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused keeps the position shown but flashes the time label.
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
						final int position = intent.getIntExtra(
						"com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
					"com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" string. Non-empty text is blanked while
					// the service is stopped and the title shows something else: for a title "Song
					// A" and a stopped service, the title becomes "".
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if ((audioService != null) &&
						(audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped)
						&& (statusText != null) &&
						(! statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra(
					"com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, align it with
	 * the service position, redraw the list and indicators and hand it to the service when
	 * suitable. LOADED also writes the list back and refreshes the seek bar. NOT_LOADED starts an
	 * expansion, and ERROR hides progress only for an ERROR_EXPANDING status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override  // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous playlist: a service holding no playlist, or this one,
				// gets the new list.
				boolean updateService = ((audioService != null) &&
				((audioService.getPlaylist() == null) ||
				audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode playbackRepeatMode =
				getRepeatMode();
				Playlist.ShuffleMode playbackShuffleMode =
				getShuffleMode();
				Playlist loadedPlaylist =
				Audio291200_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = playbackRepeatMode;
					playlist.shuffleMode = playbackShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Writes the loaded list back through the manager, right after the modes
					// applied above.
					savePlaylistToFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingThisPlaylist() &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						// Flashes the time again for a paused service, since the seek bar update
						// does not start blinking.
						startBlinking();
					}
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the track arrays.
				expandPlaylist();
			} else if ("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = ((audioService != null) &&
				((audioService.getPlaylist() == null) ||
				audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode playbackRepeatMode =
				getRepeatMode();
				Playlist.ShuffleMode playbackShuffleMode =
				getShuffleMode();
				Playlist loadedPlaylist =
				Audio291200_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = playbackRepeatMode;
					playlist.shuffleMode = playbackShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hidden whether or not a playlist came back, ending the progress started by
				// expandPlaylist.
				hideRefreshIcon();
			} else if ("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringValue = intent.getStringExtra(
				"com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
				if (stringValue != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status =
					PlaylistStatus.valueOf(stringValue);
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


	/**
	 * Static nested class with explicit activity and item references; onMetadata routes into
	 * showTrackInfo, which posts the dialog work.
	 */
	static final class Audio291200StreamInfoHandler 
	implements MetadataTask.ResultListener 
	{
		final Audio291200 audio;
		final AudioItem item;
	
		Audio291200StreamInfoHandler(Audio291200 pAudio, AudioItem pItem)
		{
			this.audio = pAudio;
			this.item = pItem;
		}
	
		@Override 
		public final void onMetadata(StreamMetadata metadata)
		{	
			audio.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String html, int httpResultCode)
		{
			// Keep the returned page only for these result codes
			switch (httpResultCode)
			{
			// Only these two result codes record the returned page in lastBadHtml; any other code
			// does nothing here.
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			}
		}
	}

	/**
	 * Fills the dialog fields directly and calls removeDialog and showDialog without posting, so
	 * it relies on its callback arriving on the main thread.
	 */
	static final class Audio291200TrackInfoHandler 
	implements TrackInfoListener 
	{
		final Audio291200 audio;
		final AudioItem item;
	
		Audio291200TrackInfoHandler(Audio291200 pAudio, AudioItem pItem)
		{
			this.audio = pAudio;
			this.item = pItem;
		}
	
		@Override 
		public final void onTrackInfo(TrackInfo info)
		{
			// Close the progress dialog, then show the track info dialog
			audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		
			// The pending lookup is cleared first, as showTrackInfo does.
			audio.trackInfoTask = null;
			audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
			// A null result keeps the title and description and blanks artist, album and year.
			if (info != null)
			{
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			}
			else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}	
	}

	/**
	 * Posted to the handler when an asset cannot be opened; fills the same fields as the track
	 * info handler with a null result and opens the dialog.
	 */
	static final class Audio291200TrackInfoFailure 
	implements Runnable 
	{
		final Audio291200 audio;
		final AudioItem item;
	
		Audio291200TrackInfoFailure(Audio291200 pAudio, AudioItem pItem)
		{
			this.audio = pAudio;
			this.item = pItem;
		}
	
		@Override
		public final void run()
		{
			// Close the progress dialog, then show the track info dialog
			audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		
			audio.trackInfoTask = null;
			audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = ""; 
			audio.trackInfoAlbum = ""; 
			audio.trackInfoYear = ""; 
			audio.trackInfoShoutcast = ""; 
			audio.trackInfoDescription = item.description; 
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item; closes the progress dialog
	 * and toasts that no track info could be obtained.
	 */
	static final class Audio291200TrackInfoCancel 
	implements Runnable 
	{
		final Audio291200 audio;
	
		Audio291200TrackInfoCancel(Audio291200 pAudio)
		{
			this.audio = pAudio;
		}
	
		@Override
		public final void run()
		{
			// Close the progress dialog before reporting the failure
			audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		
			Toast 
				.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
		}
	}
}
