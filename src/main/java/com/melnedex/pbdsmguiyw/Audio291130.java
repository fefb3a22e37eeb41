/*
 * Presents a playlist of tracks in a RecyclerView, with transport buttons, a seek bar and a track
 * title, and drives playback through an AudioService that it binds to, using both direct calls and
 * start intents. The playlist is either built straight from resource arrays or loaded and expanded
 * by the Audio291130_PlaylistManager service. That service reports back through
 * PlaylistManagerReceiver, which adopts the new list and hands it to the audio service through
 * syncServicePlaylist. Playback broadcasts reach AudioServiceReceiver, which updates the seek bar,
 * the title and the play/pause buttons. Shuffle and repeat modes are stored in shared preferences
 * and read back on every use. Binding and receiver registration happen in onStart and are undone
 * in onStop, and the track context menu leads to ringtone setting behind permission steps,
 * sharing, a track-info dialog filled by background tasks, and cache actions.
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
 * The activity is its own click listener for the transport buttons and its own track-click and
 * track-menu listener for PlaylistAdapter, which is why the adapter is built with `this` passed
 * three times.
 */
public class Audio291130
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean featureEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * under the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference so a
	 * finished task is not reused.
	 */
	private Audio291130.CacheUpdateTask cacheTask;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset, so both do nothing until the dialog has been
	 * created.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info description, saved across recreation and reapplied
	 * by a posted scrollTo in onPrepareDialog; every new info display resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text of dialog 2. fillTrackInfo, ShowTrackInfoRunnable and the
	 * file-tag listener write them, onPrepareDialog shows each section only when its string is
	 * non-empty, and all six are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", and it is cleared when the info is shown, when the fetch is cancelled or
	 * when opening an asset fails; if dialog 3 is prepared with it null, an error toast is shown
	 * instead.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch feeding dialog 3; the progress dialog's cancel listener and onDestroy
	 * cancel it with interruption allowed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last stream whose status page failed. isNewHtml compares against it so a second
	 * info request for that stream skips the fetch; volatile so a write from the metadata listener
	 * is seen by the main thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next moment a playlist and a bound service are both present, track 0 starts
	 * and the flag is cleared; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can expand it once the item is there; also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded.
	 */
	private boolean refreshAvailable;
	/**
	 * True while the track-info dialog is meant to be visible; onPrepareDialog only fills the
	 * dialog when it is set, and the dialog's OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession pendingCacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate replaces it with the value from ResourceHelper.getAppNameResId; the share
	 * fallbacks pass it to ResourceHelper.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Despite the names, pendingRequestCode holds the context-menu type (1 ringtone, 2
	 * notification, 3 alarm) and pendingRequestType holds the playlist position. They survive the
	 * permission dialogs and the system settings round trip, and -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a quick run of messages replaces the text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control icons and texts; applyToolbarColor recomputes both from the toolbar
	 * theme or the swatch text colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Guards against binding twice while a bind is in flight: playTrackAt and onStart set it
	 * before bindService, and onStop clears it after unbinding.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the elapsed-time blink; the blink runnable applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the activity's
	 * thread; the info callbacks post their dialog work here.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Once bound, the service reference is stored, the seek bar is refreshed, and the service's
	 * playlist and the activity's playlist are reconciled before the shuffle and repeat indicators
	 * are redrawn.
	 */
	private ServiceConnection serviceConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				Audio291130.this.updateSeekBar();
				// In the paused state the elapsed time stops blinking, matching what
				// AudioServiceReceiver does on a Paused broadcast.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.stop();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist newList = audioService.getPlaylist();
					// If the service already holds a non-empty list that is the same playlist, the
					// activity adopts the service's instance so its current index and state are
					// kept. If the service holds nothing, it is given the activity's list without
					// autoplay. A different non-empty list in the service is left playing
					// untouched.
					if (newList != null && newList.size() != 0) {
						if (playlist.isSamePlaylist(newList)) {
							playlist = newList;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A play request recorded while the service was unbound is carried out now,
					// from the first track.
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
				updateShuffleIndicator(Audio291130.this.getShuffleMode());
				updateRepeatIndicator(Audio291130.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};
	/**
	 * Stores the cache service on connect and asks it for the activity's cache file; on disconnect
	 * any pending cache request is dropped along with the bound flag.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheServiceBound = true;
				cacheService.requestPlay("Audio291130_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheServiceBound = false;
				pendingCacheRequest = null;
			}
		};
	/**
	 * Each run flips currentTimeView between visible and invisible; Blinker decides when
	 * runs happen.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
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
	 * Polls the service once a second. It reposts itself only while the service reports playing,
	 * so the loop ends on its own after a pause or stop; a position of -1 means none is known and
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Audio291130.this.progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. A titled item gives the title followed by whichever of
	 * artist, album and year are non-empty, in parentheses and comma separated; for example title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item then has a
	 * space and its uri appended. An untitled item uses its uri alone, without the parentheses.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackText;
		trackText = "";
		if (audioItem != null) {
			if ((audioItem.title == null || audioItem.title.length() <= 0)) {
				if (audioItem.uri != null &&
					audioItem.uri.length() > 0) {
					trackText = audioItem.uri;
				}
			} else {
				trackText = audioItem.title;
				String name = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.year;
				boolean hasName = (name != null &&
								   audioItem.artist.length() > 0);
				boolean hasAlbum =  (album != null &&
									 audioItem.album.length() > 0);
				boolean hasDate =   (date != null &&
									 audioItem.year.length() > 0);
				if (hasName || hasAlbum || hasDate) {
					trackText = trackText.concat(" (");
					if (hasName) {
						trackText = trackText.concat(name);
						if (hasAlbum) {
							trackText = trackText.concat(", " + album);
						}
						if (hasDate) {
							trackText = trackText.concat(", " + date);
						}
					} else if (hasAlbum) {
						trackText = trackText.concat(album);
						if (hasDate) {
							trackText = trackText.concat(", " + date);
						}
					} else if (hasDate) {
						trackText = trackText.concat(date);
					}
					trackText = trackText.concat(")");
				}
				if (audioItem.isRemote()) {
					if (trackText.length() > 0) {
						trackText = trackText.concat(" ");
					}
					trackText = trackText.concat(audioItem.uri);
				}
			}
		}
		// The text is wrapped in the listening_to format string in every case, including when it
		// is empty.
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Runs the storage-permission step of setting a ringtone. Without the permission it either
	 * explains and asks or asks directly, using the menu type as request code so
	 * onRequestPermissionsResult can finish the job with the stored position. With the permission
	 * it maps type 1, 2 or 3 to the RingtoneManager type and sets it at once, then clears the
	 * pending pair.
	 */
	private void requestRingtonePermission(int type, int position) {
		pendingRequestCode = type;
		pendingRequestType = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The menu type is reused as the request code so onRequestPermissionsResult
						// can map it back to a ringtone type.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio291130.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge milliseconds; its answer comes back as a broadcast to PlaylistManagerReceiver, where
	 * PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.LOAD", null, this, Audio291130_PlaylistManager.class);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291130_playlist.json");
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	// Fills the track info fields from the stream metadata, if there is any
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Only metadata that is non-null and not the very instance returned by
		// StreamMetadata.empty() takes the detailed branch; anything else gets the bare title and
		// no stream section.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// A known song title goes two line breaks under the stream title, for example
				// "Radio X", a blank line, then "Some Song".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline (any non-zero status counts as online), current and
			// unique listeners, peak listeners, the listener limit and the bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked for streams; only the file-tag listener,
		// TrackInfoResultListener, fills them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears infoTask and pendingItem before anything else so the progress dialog's cancel
	 * listener finds nothing to cancel and a saved state will not restart the fetch. The dialog
	 * swap itself is posted to the handler, which removes progress dialog 3, fills the fields,
	 * resets the scroll and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Passes one stream's metadata on to showTrackInfo, and keeps the URL of a stream whose
	 * status page failed (codes -3 and -1) in lastBadHtml.
	 */
	static final class StreamMetadataListener implements MetadataTask.ResultListener {
		/**
		 * Both fields are fixed at construction, so a late result still goes to the activity and
		 * item that asked for it.
		 */
		final Audio291130 owner;
		final AudioItem item;
		StreamMetadataListener(Audio291130 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void onMetadata(StreamMetadata metadata) {
			owner.showTrackInfo(item, metadata);
		}
		@Override
		public final void onError(String html, int metadataError) {
			switch (metadataError) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			}
		}
	}

	/**
	 * Shows the info dialog with the item's title and description alone, when its asset could
	 * not be opened.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audio291130 owner;
		final AudioItem item;
		ShowTrackInfoRunnable(Audio291130 context, AudioItem item) {
			owner = context;
			this.item = item;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.infoTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Removes the progress dialog and says in a long toast that no track info could be had,
	 * when no item is pending.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio291130 owner;
		TrackInfoErrorRunnable(Audio291130 context) {
			owner = context;

		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * SHUFFLE only retints the current icon with the active colour; SEQUENTIAL and any other mode
	 * also reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, redraws the
	 * indicator, stores the mode under "PLAYLIST_MODE" where getShuffleMode reads it back, and
	 * shows the message if there is one. Turning shuffle on reorders the local list and redraws
	 * every row.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled only when hasSameOrder says its order differs from
			// the freshly shuffled local list, so a list shared by both is not shuffled a second
			// time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so an immediate getShuffleMode call already sees
				// the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon and the inactive tint; ONE_TRACK uses the repeat-one icon;
	 * ALL_TRACKS uses the plain icon with the active tint, which the later setColorFilter call
	 * leaves in force.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: service, local list, indicator, then the
	 * "REPEAT_MODE" preference that getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so callers tell OK from Cancel by the `which` argument;
	 * dismissal by back or outside touch goes to the separate cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while the service is playing the activity's own playlist;
	 * otherwise play shows. Exactly one of the two is visible, and each view is looked up once and
	 * then cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		if (isPlaying && isPlayingPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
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

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the path the
	 * cache service reports for that uri.
	 */
	private boolean isDownloadedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * False for null and for the uri that last failed, which onPrepareDialog uses to skip a repeat
	 * metadata fetch.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shown when the app may not write system settings. OK opens the system screen for this
	 * package with request code 50, and onActivityResult then rechecks the permission and resumes
	 * with the stored type and position; Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestCode = type;
		pendingRequestType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the service's current track where it matches
	private void syncServicePlaylist(Playlist newList) {
		// The shown callers set the field playlist to newList first, so the isEqualTo test
		// compares the service's list with the incoming one. A service list that is neither equal
		// nor the same playlist makes the method return early, leaving the service on its own
		// list.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service's own index is trusted only while the new list holds the item
					// being played at it. If it doesn't, the current item is looked up in the new
					// list, first as an item and then by uri.
					int index = serviceList.getCurrentIndex();
					if (!newList.isValidIndex(index) ||
						!AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows drawn from it match what
				// the service is doing.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored, so callers can pass an optional message straight
	 * through.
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

	/**
	 * A colour of -1 means take the text colour of the toolbar theme. The inactive colour is the
	 * theme's secondary text colour derived from the active one, or equals the active colour when
	 * the theme attribute does not resolve. The shuffle and repeat icons get the inactive tint
	 * here, and the indicator methods retint them later by mode.
	 */
	private void applyToolbarColor(int color) {
		int themeId;
		if (color == -1) {
			if ((themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		if ((themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.pause);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		play = (ImageView)findViewById(R.id.prev);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.next);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.indicator_shuffle);
		if (play != null) {
			play.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView)findViewById(R.id.indicator_repeat);
		if (play != null) {
			play.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid item. Live streams are refused for
	 * every type, and TYPE_RINGTONE is refused on a device without telephony; otherwise the item,
	 * the playlist folder and the type are passed to SetRingtoneService, whose outcome broadcasts
	 * go to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(serviceIntent);
					}
				} else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(type);

			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
				Toast.LENGTH_LONG).show();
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

	/**
	 * Moves the local cursor first, even when nothing can be played yet. The adapter's item serves
	 * only as a check that the position exists; the service then receives the whole playlist and a
	 * play intent carrying the index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached title view makes the next updateSeekBar look it up again and set the
		// title from the service.
		trackTitleView = null;
		// The first play can come before binding finishes. Binding here and setting
		// serviceBindRequested stops onStart from binding a second time.
		if (!serviceBound) {
			// playTrackAt builds the bind intent from the play intent, so the bind also carries
			// the play action and track index.
			serviceBindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, and the shown callers only pass the three handled types.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * statusText keeps the last title shown; it is saved with the instance state and compared with
	 * the no_track text when playback stops.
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
	 * Puts a descriptor playlist carrying the id, current modes and class name in the manager's
	 * static slot before starting the EXPAND request, which builds tracks from the four resource
	 * arrays and saves the result. The refresh spinner then runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291130_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio291130/playlist_773949_703316_291130";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Playlist expandablePlaylist = expander.build();
		Audio291130_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291130_track_files);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291130_track_titles);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291130_track_descriptions);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291130_track_types);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291130_playlist.json");
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenu();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, so the RecyclerView
	 * keeps its adapter. The scroll position saved by savePlaylistPosition is restored, and a
	 * pending play starts track 0 only when the service is stopped, or paused on a different
	 * playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291130));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
			if (pref != null) {
				int firstVisibleItem = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The stored name defaults to OFF, and Enum.valueOf throws IllegalArgumentException for a name
	 * that matches no constant. The fallback chain of local list, then service, then OFF is
	 * reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences =
			getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity",
								 Context.MODE_PRIVATE);
		if (preferences != null) {
			mode =
				Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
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
	 * Mirror of getRepeatMode for shuffle, with SEQUENTIAL as the stored default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences =
			getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity",
								 Context.MODE_PRIVATE);
		if (preferences != null) {
			mode =
				Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (-1, meaning none, becomes 0), plus the playback state
	 * and current index, in this activity's own preferences, which are separate from the shared
	 * "AudioActivity" file holding the modes.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager
								   .findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences =
				getPreferences(android.content.Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playbackState.name()
						);
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
						);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most UI updates from the service, including every broadcast, are gated on this: the service
	 * must hold the same playlist as the activity.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in refreshSpinning and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Looks the seek bar up again on each call, because onStop drops it. The bar is enabled only
	 * while the service plays this playlist; once prepared, it takes the duration as its maximum,
	 * the position and times are shown with -1 read as "0:00", and the progress loop starts if
	 * playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					int position; if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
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
				// User drags seek the service only while it plays this playlist, and the
				// elapsed-time label follows the drag only while the service is bound; progress
				// set by code is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The list is passed through the manager's static slot, which is set before the SAVE request
	 * starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.action.SAVE", null, this, Audio291130_PlaylistManager.class);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291130_playlist.json");
		Audio291130_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id encodes the action and its item id the row position;
	 * onContextItemSelected reads both back. The track-info entry (group 6) appears only when the
	 * row has an item, and the ringtone entry only on a device with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291130_activity_title);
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
		return Audio291130.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. With the permission now granted, the stored ringtone request
	 * continues with the storage-permission step; without it, the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType= -1;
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
	 * Play hands the whole playlist to the service and starts it at the local current index, or 0
	 * without a list. Previous and next go through the service while it plays this playlist;
	 * otherwise they only move the local cursor and redraw the rows. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent =
						new Intent(audioService.getPlayAction(),
								   null,
								   this,
								   audioService.getClass());
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
									playlist != null ?
									playlist.getCurrentIndex() :
									0);
					// Player type 0, the same value onStart puts on its bind intent.
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getPauseAction(),
								   null,
								   this,
								   audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getStopAction(),
								   null,
								   this,
								   audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
										 this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
										 this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									   this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									   this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF,
									   this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set in
	 * onCreateTrackContextMenu; an id of -1 goes straight to the superclass. Known groups return
	 * true, and an unknown group returns the superclass result directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					// Groups 1 to 3 need write-settings first and storage second, so they go
					// through requestWriteSettingsPermission when settings are locked, which later
					// resumes with requestRingtonePermission.
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(index);
						if (selectedTrack != null) {
							String statusText = this.describeTrack(selectedTrack);
							// describeTrack always runs its result through the listening_to
							// format, so the app-name fallback applies only if that formatting
							// yields an empty string.
							if (statusText.length() == 0) {
								statusText = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, statusText);
						} else {
							Toast.makeText(this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Group 6 only records the item and opens progress dialog 3;
						// onPrepareDialog starts the actual fetch.
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a cacheable, non-live item, with and without autoplay.
			// With the cache service bound it is called directly; otherwise the cache service is
			// started with a DOWNLOAD intent carrying the uri and the autoplay flag.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
							// Leaves the switch so the intent fallback below is skipped when the
							// service was called directly.
							break;
						}
						Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			// Cancelling needs a bound cache service; without one, the entry does nothing.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Group 18 rewinds: for the current track being played the service seeks to 0, and in
			// both branches the cached progress for the row's uri is reset to 0 when the cache
			// service is bound. Rows are redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file directly through a bound cache service, or
			// otherwise starts the cache service with a DELETE intent for the uri.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							break;
						}
						Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audioItem.uri);
						startService(intent);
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

	/**
	 * Inflates the music controls, wires the buttons and the list, and restores the track-info and
	 * menu state. It then either starts a playlist load, builds the list from resources, or waits
	 * on a load already under way, and finally sets the media volume stream, ads, the rotation and
	 * the control colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio291130_activity_title);
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own id.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsViewStub.inflate();
			if (inflated == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1) {
			this.themeColor = ResourceHelper.getAppNameResId(this);
		}

		boolean restoring;
		if (savedInstanceState != null) {
			// Restoring means a track-info fetch was pending or the info dialog was open; it
			// changes the max age passed to loadPlaylist below.
			boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoring = this.pendingItem != null ? true : wasShowingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// The refresh flags and playlistExpandable come back from the bundle, so the branch
			// below recomputes expandability only when no state was saved.
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoring = false;
		}

		this.refreshPending = false;

		// A load already running in the manager is not started again; its broadcast will arrive at
		// PlaylistManagerReceiver, and an expansion in progress gets the spinner.
		if (!Audio291130_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio291130_track_types,
							R.array.Audio291130_track_files);
			if (this.playlistExpandable) {
				this.refreshAvailable = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. A fresh start accepts a saved
				// playlist up to a day old, while a restored track-info state passes 0 instead.
				this.loadPlaylist(!this.showingTrackInfo && !restoring ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio291130/playlist_773949_703316_291130";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(
					this,
					R.array.Audio291130_track_files,
					R.array.Audio291130_track_titles,
					R.array.Audio291130_track_descriptions,
					R.array.Audio291130_track_types
				);
				trackExpander.source =
					Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode =
					this.getRepeatMode();
				trackExpander.className =
					this.getClass().getName();
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				playlist = trackExpander.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio291130_track_types,
								R.array.Audio291130_track_files);
			}
			if (Audio291130_PlaylistManager.isExpanding(this)) {
				this.showRefreshMenu();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}

		this.applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track-info alert, built once around trackInfoView and refilled in
	 * onPrepareDialog every time it is shown. Dialog 3 is an indeterminate progress dialog whose
	 * cancel stops the running fetch and removes the dialog, so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						 .setTitle(R.string.track_info_dialog_title)
						 .setView(this.trackInfoView)
						 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio291130.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio291130.this.showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio291130.this.infoTask != null) {
							Audio291130.this.infoTask.cancel(true);
							Audio291130.this.infoTask = null;
							Audio291130.this.pendingItem = null;
							Audio291130.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar or removed by shareActionEnabled. The refresh
	 * item is kept only when refreshAvailable, and a spinner requested earlier is started as soon
	 * as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (this.refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any info fetch, drops the service reference and stops the blinker, so no callbacks
	 * keep working on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkHandler.stop();
	}

	/**
	 * Share prefers the service's now-playing text when the service is prepared and the text is
	 * not the no_track placeholder, appending the uri for a remote item. Otherwise it describes
	 * the local current item, and with nothing else it names the app. The shuffle items set the
	 * mode but report false, so the superclass handler also runs for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this,
							   R.string.no_current_track,
							   Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePlaylistPosition();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String statusText = "";
				if (audioService != null && audioService.isPrepared()) {
					String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
						statusText = this.getString(R.string.listening_to, audioTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (statusText.length() > 0) {
							statusText = statusText + " ";
						}
						statusText = statusText + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					statusText = this.describeTrack(playlist.getCurrentItem());
				}
				if (statusText.length() == 0) {
					statusText = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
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
	 * Saving here records the scroll position that refreshPlaylistAdapter restores.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistPosition();
		this.configChanging = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream, description) shows its heading,
	 * divider and text only when its string is non-empty, and the title falls back to the no-title
	 * text. For dialog 3, the fetch for pendingItem starts here, so it begins each time the
	 * progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleLine = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleLine != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleLine.setText(trackInfoTitle);
					} else {
						titleLine.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistLine = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setText(trackInfoArtist);
						artistLine.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumLine = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setText(trackInfoAlbum);
						albumLine.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearLine = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setText(trackInfoYear);
						yearLine.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastLine = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setText(trackInfoShoutcast);
						shoutcastLine.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionLine = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setText(trackInfoDescription);
						descriptionLine.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling immediately would meet content that has no height yet.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio291130.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// A live stream whose uri has not failed before gets a MetadataTask; one that
				// failed last time skips the fetch and shows the dialog with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						MetadataTask.ResultListener callback = new StreamMetadataListener(this, item);
						MetadataTask metadataTask = new MetadataTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					this.pendingItem = item;
					TrackInfoListener callback = new TrackInfoResultListener(this, item);
					// Assets are opened relative to the playlist folder when it is non-empty; for
					// example folder "audio" and uri "a.mp3" give "audio/a.mp3". An IOException
					// from openFd clears the fetch state and shows the title and description
					// alone; non-asset items are read by UrlInfoTask from their uri.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, for example after the fetch was cancelled, the progress
				// dialog is removed and a toast says that no track info could be had.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show; an unknown repeat mode ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu shuffleMenu = modeItem.getSubMenu();
			if (shuffleMenu != null) {
				boolean shuffleDisabled = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				modeItem = shuffleMenu.findItem(shuffleDisabled ?
										   R.id.shuffle_mode_off :
										   R.id.shuffle_mode_on
									  );
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu repeatMenu = modeItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int menuId;
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				modeItem = repeatMenu.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu type passed earlier (1 ringtone, 2 notification, 3 alarm) and
	 * the stored position says which track to use. The pending pair is cleared on every path,
	 * including denial and codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Coming back from the background, an expandable playlist is refreshed to match the manager's
	 * last status: expanded lists are expanded again, and saved ones are reloaded if no more than
	 * a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio291130_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate, including the spelling "LastBad7Html". The scroll
	 * offset is read from the live dialog view only while the dialog is showing; otherwise the
	 * last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(android.os.Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", refreshAvailable);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds with the START action unless already bound or a bind is in flight, for example from
	 * playTrackAt. Each receiver is registered only when its field is null, and onStop unregisters
	 * and nulls it, so every start and stop pair registers each receiver once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent =
				new Intent(
				"com.melnedex.pbdsmguiyw.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE",
				0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds and unregisters. Clearing serviceBindRequested lets the next onStart bind again, and
	 * dropping the cached views makes the next updateSeekBar look them up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio291130_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * A background of -1 leaves the controls' background as it is; the text colour goes to
	 * applyToolbarColor, where -1 means use the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * audio_main supplies the stub, the list and the control ids that the rest of the activity
	 * looks up.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current list with the stored modes, sync it
	 * into the service, refresh the list and indicators, and give the list back to the service if
	 * it was playing the old playlist or had none. LOADED also saves and updates the seek bar;
	 * EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and an ERROR carrying
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameService is worked out before the field playlist is replaced, so it compares
				// the service with the list that was showing.
				boolean sameService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameService = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = Audio291130.this.getShuffleMode();

				Playlist list = Audio291130_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(Audio291130.this.getShuffleMode());
					updateRepeatIndicator(Audio291130.this.getRepeatMode());
					savePlaylist();
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && Audio291130.this.isPlayingPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.stop();
						}
					}
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean sameService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameService = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = Audio291130.this.getShuffleMode();

				Playlist list = Audio291130_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(Audio291130.this.getShuffleMode());
					updateRepeatIndicator(Audio291130.this.getRepeatMode());
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshMenu();
			} else if (!"com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					   "com.melnedex.pbdsmguiyw.Audio291130.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status name
					// that matches no constant.
					switch (PlaylistStatus.valueOf(statusString)) {
					case ERROR_EXPANDING:
						hideRefreshMenu();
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

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist. State
	 * changes drive the buttons, the seek bar, the elapsed-time blink and the title, and then
	 * redraw all rows; position, now-playing text and error broadcasts update the seek bar and
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
					intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name; an unknown name or
					// null is ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateName);
					if (state == null) {
						return;
					}
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, unless it already shows the no_track text.
						if (statusText != null &&
							!statusText.equals(Audio291130.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						Audio291130.this.updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.stop();
						}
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
						int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. A non-empty text arriving
					// after a stop, while the title is not the placeholder, is blanked so a
					// stopped player shows no stale title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio291130.this.getString(R.string.no_track);
					} else if (audioService != null &&
							   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							   statusText != null &&
							   !statusText.equals(Audio291130.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action) &&
						   "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist off the main thread, bringing the cache service's records in line with
	 * the files on disk and with what the service is playing, and reports whether any record
	 * changed. isCancelled is checked for each track, so onStop's cancel ends the loop early.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio291130 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean purgeDownload = CachePreferences.isCacheEnabled();
				boolean playMp3Downloads = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ?
						   this.activity.audioService.getCurrentItem() :
						   AudioItem.empty();
					int playlistSize = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean matchesCurrentTrack = item.isSameAs(currentItem);
							if (this.activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(key);
								// A record marked downloaded keeps that mark only when caching is
								// enabled and its file still exists.
								if (cacheItem.downloaded && !(purgeDownload && this.activity.isDownloadedFile(key))) {
									this.activity.cacheService.setItemDownloaded(key, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued cacheable, non-live track starts
								// downloading; otherwise a record left as playing or streaming is
								// stopped unless it is the current track of this playlist.
								if (playMp3Downloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										   (!playingPlaylist || !matchesCurrentTrack)) {
									this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the service: streaming or playing
							// while it plays, paused while it is paused.
							if (playingPlaylist && matchesCurrentTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded marks are reconciled.
					int playlistSize = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (this.activity.cacheService.hasItem(key) &&
								this.activity.cacheService.getItem(key).downloaded &&
								!(purgeDownload && this.activity.isDownloadedFile(key))) {
								this.activity.cacheService.setItemDownloaded(key, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when a record changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
