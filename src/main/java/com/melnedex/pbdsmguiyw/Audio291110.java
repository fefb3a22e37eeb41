/*
 * Runs a music player screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the seek bar, time labels, title and play/pause buttons in step
 * with that service's broadcasts. The playlist either comes from a playlist manager service, which
 * loads a saved JSON file or expands the track resource arrays, or is built directly from those
 * arrays. Shuffle and repeat modes persist in shared preferences, and the list position persists
 * in activity preferences. Track context menus open a track info dialog, set a track as ringtone,
 * notification or alarm sound after permission checks, share it, or control caching. Services are
 * bound and receivers registered in onStart and released in onStop, so most service-dependent work
 * checks audioService for null first.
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
import android.content.res.Resources;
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
 * The playlist adapter reports row taps and context-menu creation to this activity through the two
 * listener interfaces, and button taps in the music controls arrive through onClick.
 */
public class Audio291110 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean firstStart = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheTask;
	private Playlist playlist;

	private boolean cacheBound;
	/**
	 * When the cache service connects, this takes the service from the binder's serviceRef, marks
	 * it bound and at once asks it to requestPlay the cache data file; disconnecting clears the
	 * flag and the cache session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestPlay("Audio291110_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	private CacheSession cacheSession;

	private int toolbarColor;

	/**
	 * When true, the next refreshListView or player-service connection starts playback at track 0
	 * and then clears this flag, so the automatic start happens at most once per setting.
	 */
	private boolean autoRefreshPending;
	
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	// Blinks the current time while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view is found lazily by setCurrentTimeText, so until a time has been shown there
            // is nothing to blink.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each timer tick flips the flag, so the label alternates between visible and
                // invisible on successive ticks.
                blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * Polls the audio service once a second for the play position and writes it to the seek bar
	 * and current-time label; the activity's updateSeekBar starts the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			// A local copy is taken so the null check and the later calls all use the same
			// reference, even if onDestroy clears the field.
			AudioService audioService = Audio291110.this.audioService;
			if (null == audioService) {
				return;
			}

			int currentTime;
			if (seekBar != null) {
				currentTime = audioService.getPosition();

				// A position of -1 means the service has no position to report, so the label falls
				// back to "0:00".
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setCurrentTimeText("0:00");
				}

				// The runnable reposts itself only while the service reports playing, so the loop
				// ends by itself after a pause or stop and must be restarted by updateSeekBar.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate stores the app-name resource id; the share actions pass it to
	 * ResourceHelper.getAppName for their fallback text.
	 */
	int defaultSourceId = -1;
	/**
	 * These two hold a sound request while a permission prompt or the write-settings screen is
	 * open; -1 in both means nothing is pending. The "sound type" slot holds the track position
	 * that context menu groups 1 to 3 pass in.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	/**
	 * Both colors start at the same fixed value and are replaced by applyThemeColors, which
	 * onCreate calls with -1 and onToolbarSwatchReady calls again with the swatch's accent.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * Set when a bind to the audio service has been asked for but not yet answered, so onStart and
	 * playTrackAt do not bind twice; onStop resets it together with serviceBound.
	 */
	private boolean serviceStartRequested = false;
	private boolean serviceBound = false;
	/**
	 * These flags gate both the context menu entries offered and the handling of the matching menu
	 * groups in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls whether the toolbar share action is shown always or removed from the options menu.
	 */
	private boolean shareMenuVisible = true;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean blinkOn = false;
	/**
	 * Builds "audio" plus "_event", giving "audio_event" on each call.
	 */
	private static String getEventName() {
		final String MUSIC_EVENT = "Audio";
		return MUSIC_EVENT.toLowerCase() + "_event";
	}
	/**
	 * Created when the activity object is built, so posted runnables run on the thread that
	 * constructed it, the UI thread for an activity.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and reset to null when refresh is not
	 * needed; the animation helpers check it before touching the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that an animation was asked for before the menu existed, so onCreateOptionsMenu
	 * can start it; it is also saved across configuration changes.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	/**
	 * True when the track resources can be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * Builds share text from the title plus any artist, album and year in parentheses. For title
	 * "Song", artist "A", no album and year "2001" the text inside the template is "Song (A,
	 * 2001)"; a remote item then gets a space and its uri appended.
	 */
	private String getListeningToText(AudioItem item) {
		String title = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean didArtist = artist != null && artist.length() > 0;
			boolean didAlbum = album != null && album.length() > 0;
			boolean didYear = year != null && year.length() > 0;
			// Parentheses are added only when at least one of artist, album or year is non-empty,
			// so a bare title stays bare.
			if (didArtist || didAlbum || didYear) {
				title += " (";

				if (didArtist) {
					title += artist;
					if (didAlbum) {
						title += ", " + album;
					}
					if (didYear) {
						title += ", " + year;
					}
				} else if (didAlbum) {
					title += album;
					if (didYear) {
						title += ", " + year;
					}
				} else if (didYear) {
					title += year;
				}

				title += ")";
			}
			if (item.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			title = item.uri;
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the request, then either runs it at once when external storage writing is already
	 * granted or asks for the permission, using the request code so onRequestPermissionsResult can
	 * tell ringtone (1), notification (2) and alarm (3) apart.
	 */
	private void requestSetSound(final int requestCode, final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the system says an explanation is due; OK
			// then requests the permission with the stored request code, while Cancel, other
			// buttons or dismissal clear both pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// User clicked OK button.
								ActivityCompat.requestPermissions(Audio291110.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};
				showRationaleDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already held, so the request is carried out now; request codes other
			// than 1, 2 and 3 fall into default and only clear the pending values below.
			switch (requestCode) {
				default:
					break;
				case 1:
					// setTrackAsSound takes the track position first, and the value passed as
					// soundType here is the position that the context menu supplied.
					setTrackAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(soundType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Sends a LOAD request to the playlist manager with the playlist file name and the age limit;
	 * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Ask the playlist manager service to load the saved playlist.
		final Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.action.LOAD", null, this, Audio291110_PlaylistManager.class);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291110_playlist.json");
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * These fields hold the contents of track info dialog 2; onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across configuration changes.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a value written on one thread is seen by others; isNewBadHtml compares a stream
	 * url against it before a metadata fetch is started.
	 */
	volatile String lastBadHtml;
	/**
	 * Called when a track info lookup finishes; it clears the task and pending item at once, then
	 * posts the dialog work to the handler so the dialogs are changed on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) creates a fresh one.
					removeDialog(3);

					String sep = System.getProperty("line.separator");
					// StreamMetadata.empty() marks "no metadata", so that value takes the
					// plain-title branch. With metadata, item title "Radio X" and song title
					// "Tune" give "Radio X", two line separators, then "Tune".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String metaPlusTitle;
						if (metadata.getSongTitle().length() > 0) {
							metaPlusTitle = item.title + sep + sep + metadata.getSongTitle();
						} else {
							metaPlusTitle = item.title;
						}
						trackInfoTitle = metaPlusTitle;
						// The stream section is five lines joined by the system line separator:
						// online or offline status (online when status is non-zero), current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those three sections of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) creates the dialog on first use and runs onPrepareDialog case
					// 2 each time, which fills the views from the fields set above.
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and the service's playlist, refreshes the
	 * icon, saves the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Update both this activity's playlist and the one held by the audio service.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// Shuffling reorders the list, so the adapter is told to redraw every row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When the service list already has the same order as the just-shuffled
					// activity list it is left alone; otherwise it gets its own shuffle.
					if (!serviceList.hasSameOrder(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Persist the shuffle mode so it is restored the next time this activity starts.
		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// after this call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and tints it with the accent color; SEQUENTIAL and
	 * any other value reset the drawable and tint it with the dim color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist, updates the icon, saves
	 * the mode under REPEAT_MODE and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Update both the audio service and this activity's playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Persist the repeat mode so it is restored the next time this activity starts.
		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * OFF and any unknown value use the plain repeat drawable in the dim color; ONE_TRACK switches
	 * to the repeat-one drawable and ALL_TRACKS to the plain one, both in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);					
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or outside touch.
	 */
	private void showRationaleDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button is shown and the play button hidden only when the argument is true and this
	 * activity's playlist is the one in the service; in any other case play is shown and pause
	 * hidden.
	 */
	private void updatePlayPauseButtons(boolean paused) {
		// The pause button is shown only while this activity's playlist is the one playing.
		boolean showPause = false;
		if (paused) {
			if (isPlayingThisPlaylist()) {
				showPause = true;
			}
		}

		// Both buttons are found lazily and kept in fields, so later calls skip the lookup.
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

	/**
	 * True only for a non-null url that differs from lastBadHtml; onPrepareDialog fetches stream
	 * metadata only in that case.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * One Toast is created and reused, so a new message replaces the text of the one on screen
	 * instead of queueing another; null or empty messages show nothing.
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
	 * Request that the application be permitted to write to device system settings. This is needed to
	 * set a track as a notification sound, ringtone, or alarm sound.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
		// The request is stored before the dialog so onActivityResult can retry it once the system
		// settings screen returns with request code 50.
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page for this app directly
						// instead of the general list.
						intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};
		showRationaleDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Apply theme and toolbar swatch color to controls.
	 */
	private void applyThemeColors(int toolbarSwatch) {
		// Get the icon color.
		if (toolbarSwatch == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = toolbarSwatch;
		}

		// The dim color starts as the accent color and is blended with the toolbar theme when available.
		dimColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// With a toolbar theme, the dim color is the theme's secondary text color derived from the
		// accent; without one, dim equals accent.
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in order: storage must be mounted, a playlist must exist, the position must be
	 * valid, the item must not be a live stream, and a ringtone needs phone service. Only when all
	 * pass is SetRingtoneService started with the item, playlist folder and sound type.
	 */
	private void setTrackAsSound(int position, int soundType) {
		// The sound is set by SetRingtoneService rather than on the UI thread.
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			String soundTypeName = getSoundTypeName(soundType);
			String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(Audio291110.this, msg, Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			// An out-of-range position gives null, which leads to the "could not get selected
			// item" toast below.
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String soundTypeName = getSoundTypeName(soundType);
					String msg = getString(R.string.unable_to_set_live_stream, soundTypeName);
					Toast.makeText(Audio291110.this, msg, Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio291110.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(Audio291110.this, SetRingtoneService.class);
					intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(Audio291110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio291110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; if the layout has no such view, the text is dropped
	 * silently.
	 */
	private void setTotalTimeText(String timeInfo) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeInfo);
		}
	}

	/**
	 * Selects the track in the activity's playlist, hands that playlist to the service and sends
	 * the play action with the track index; nothing happens if the adapter has no item at that
	 * index or the service is not bound.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// startIndex is reset and autoplay turned off before the play intent is sent, so
				// only the intent's track index decides what plays.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Clearing the cached title view makes updateSeekBar fetch the now-playing text
				// again, since it only sets the title when this field is null.
				trackTitleView = null;

				// If the service is not bound yet, the same intent is used to bind;
				// playerConnection then updates the seek bar when the connection arrives.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeInfo) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeInfo);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three RingtoneManager types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundTypeName;
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
		}
		return soundTypeName;
	}

	/**
	 * statusText keeps the text even when no view exists, so onSaveInstanceState can restore the
	 * title after a configuration change.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Ask the playlist manager service to expand the playlist from the track resources and save it.
	 */
	private void expandPlaylist() {
		final Context applicationContext = getApplicationContext();
		final Intent intent = new Intent(
				"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.action.EXPAND",  // action
				null,								// no data
				applicationContext,					// context
				Audio291110_PlaylistManager.class				// PlaylistManager service class
		);
		// The builder's id, source, shuffle and repeat modes and class name describe the playlist
		// the manager will fill from the resource arrays.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio291110/playlist_773949_703316_291110";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

		Playlist.ShuffleMode mode = getShuffleMode();
		playlistBuilder.shuffleMode = mode;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		playlistBuilder.repeatMode = repeatMode;
		playlistBuilder.className = getClass().getName();

		// The built playlist is stored with the manager before the EXPAND intent goes out; the
		// result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
		Audio291110_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291110_track_files);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291110_track_titles);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291110_track_descriptions);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291110_track_types);

		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291110_playlist.json");
		// Asks the manager to also write the expanded list to the playlist file, so a later LOAD
		// can find it.
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
		// onStop.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
	 * saved scroll position and, when an auto refresh is pending, starts track 0.
	 */
	private void refreshListView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291110));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list's first visible position, if any.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Defaults to index 0 when nothing has been saved, so the list opens at the top.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (autoRefreshPending && playlist != null && audioService != null) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 is started when the service is stopped, or when it is paused on a
				// different playlist; a paused session of this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrackAt(0);
				}
				autoRefreshPending = false;
			}
		}
	}

	/**
	 * Reads the saved repeat mode, with OFF as the default; valueOf throws
	 * IllegalArgumentException for an unknown stored name. The fallback chain below only runs when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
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
	 * Same scheme as getRepeatMode, for the shuffle mode saved under PLAYLIST_MODE, with
	 * SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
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

	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
			if (index == -1) {
				index = 0;
			}

			// Save which track index is at the top of the list, plus the player state.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state name and current index are stored next to the list
						// position in the same preferences file.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * This is false without a bound service or without a playlist; otherwise the two are compared
	 * with isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist = false;
		if (audioService != null && playlist != null) {
			Playlist thatList = audioService.getPlaylist();
			playingThisPlaylist = playlist.isSamePlaylist(thatList);
		}
		return playingThisPlaylist;
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// When the service list already equals the activity's list, only the playback
				// state is copied; a different playlist makes the method return without touching
				// the service.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is used only while the new list holds the service's
					// current item at it. Otherwise that item is searched for in the new list,
					// first as an item and then by URL, and -1 means it was not found.
					if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// When the item is not found, the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist still gets the new list here.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a cache service or with a null or empty url; otherwise it checks whether the
	 * cache service's path for the url exists on disk.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Treats a missing TelephonyManager as having phone service, so only a device that reports
	 * PHONE_TYPE_NONE counts as having none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Below API 23 no runtime check exists for writing system settings, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Menu item ids carry the row position and group ids carry the action: 6 is track info, 1
	 * ringtone, 2 notification, 3 alarm and 4 share; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs phone service, matching the check in
				// setTrackAsSound.
				if (ringtoneMenuEnabled && hasPhoneService()) {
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
	}

	/**
	 * If the menu already exists the refresh item's action view is expanded now; otherwise the
	 * flag makes onCreateOptionsMenu start it once the item can be found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false; 
		} else {
			// Setting this member to true will trigger the animation start in onCreateOptionsMenu.
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Refresh the seek bar, time texts and play/pause buttons from the audio service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Only a cleared title view triggers the title update, which playTrackAt and
					// onStop arrange by nulling the field.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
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
						// Starts the once-a-second progressUpdater loop while playback runs.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each call; only drags by the user seek, and only
				// while this playlist is the one in the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// If the user drags the progress bar, seek and update the time.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Passing isPlaying makes pause show while playing and play show otherwise.
				updatePlayPauseButtons(audioService.isPlaying()); 
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is stored with the manager before the SAVE intent is sent, and the manager
	 * writes it to the same file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		// Save the playlist data to disk, using the playlist manager service.
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.action.SAVE", null, this, Audio291110_PlaylistManager.class);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291110_playlist.json");
		Audio291110_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291110_activity_title);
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
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent checker is asked with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code is unused for settings updates.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingSoundType != -1) {
					requestSetSound(pendingRequestCode, pendingSoundType);
				}
			} else {
				// Without the permission the pending request is dropped, so a later attempt starts
				// over.
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes taps from the music controls: play, pause and stop go to the audio service as
	 * intents, prev and next either go to the service or move the list selection, and the two
	 * indicators change modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Handing over the activity's playlist first makes the play intent's index
					// refer to this list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the index falls back to 0.
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing another list, prev and next only move this list's
				// selection and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio291110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio291110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL counts as on, so
				// the tap turns shuffle off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle the repeat mode among all the values.
				Playlist.RepeatMode mode = getRepeatMode();
				// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
				// toast.
				switch (mode) {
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
		boolean callSuper = false;

		// The item id is the row position set in onCreateTrackContextMenu; -1 and unknown groups
		// go to the base class.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				default:
					callSuper = true;
					break;
				// Stores the item and shows progress dialog 3, whose preparation in
				// onPrepareDialog starts the info lookup.
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem  = playlist.getItem(position);
						if (selectedItem != null) {
							boolean isLive = selectedItem.type.isLiveStream();
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				case 1:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs the write-settings permission first, then storage
						// permission in requestSetSound; the position travels in the sound type
						// argument.
						if (canWriteSettings()) {
							requestSetSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSetSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSetSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4: {
					if (shareMenuEnabled) {
						Intent shareIntent = null;

						if (null != playlist) {
							AudioItem currentItem = playlist.getItem(position);
							if (null != currentItem) {
								String shareText = getListeningToText(currentItem);
								// getListeningToText never returns an empty string, so the
								// app-name fallback is a guard only.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultSourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

							} else {
								Toast.makeText(Audio291110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio291110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Launch the share activity.
						if (null != shareIntent) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 14:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop (17) act only when the service is playing this list and the
				// chosen row is its current track.
				case 16:
					if (audioService != null) {
						boolean playingThisPlaylist = false;
						if (playlist != null) {
							Playlist thatList = audioService.getPlaylist();
							playingThisPlaylist = playlist.isSamePlaylist(thatList) && playlist.isCurrentIndex(position);
						}
						if (playingThisPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null) {
						boolean playingThisPlaylist = false;
						if (playlist != null) {
							Playlist thatList = audioService.getPlaylist();
							playingThisPlaylist = playlist.isSamePlaylist(thatList) && playlist.isCurrentIndex(position);
						}
						if (playingThisPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restarting a track rewinds the service when that row is current, and clears the
				// cached progress whenever a cache service exists; the list is redrawn only if
				// something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean playingThisPlaylist = false;
						if (playlist != null) {
							Playlist thatList = audioService.getPlaylist();
							playingThisPlaylist = playlist.isSamePlaylist(thatList) && playlist.isCurrentIndex(position);
						}
						if (playingThisPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								String url = playlist.getUri(position);
								cacheService.setItemProgress(url, 0);
							}

							changed = true;
						} else {
							if (cacheService != null) {
								String url = playlist.getUri(position);
								cacheService.setItemProgress(url, 0);

								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Groups 11 and 12 download a cacheable, non-live item, with autoplay on and off
				// respectively; without a bound cache service the request goes to
				// AudioCacheService as a DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							String url = audioItem.uri;
							if (cacheService != null) {
								cacheService.download(url, false, true);
							} else {
								final Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", url);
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
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							String url = audioItem.uri;
							if (cacheService != null) {
								cacheService.download(url, false, false);
							} else {
								final Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", url);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Canceling a download needs the bound cache service; there is no intent fallback
				// here.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String url = audioItem.uri;
							cacheService.cancelDownload(url);
						}
					}
					break;
				// Deleting a cached file falls back to a DELETE intent when the cache service is
				// not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (cacheService != null) {
								cacheService.deleteCachedFile(url);
							} else {
								final Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", url);
								startService(intent);
							}
						}
					}
					break;

			}
		} else {
			callSuper = true;
		}

		// Returning true marks the item as handled; otherwise the base class decides.
		if (callSuper) {
			return super.onContextItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio291110_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			// This would be an inflation failure.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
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
		ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatImageButton != null) {
			repeatImageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is assumed to exist in the layout; the lookup result is used without a
        // null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The app-name resource id is fetched once per instance and used for fallback share text.
		if (defaultSourceId == -1) {
			defaultSourceId = ResourceHelper.getAppNameResId(this);
		}

		boolean getTrackInfo = false;
		boolean isTrackInfoVisible = false;

		// Restore the track info dialog state and refresh state after a configuration change.
		if (savedInstanceState !=  null) {
			isTrackInfoVisible = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key matches the one used in onSaveInstanceState, so the last failed stream url
			// survives a configuration change.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was in progress; this later forces a fresh
			// playlist load.
			getTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoRefreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from file and any other is
		// built directly from the resource arrays; when it is busy, its result will arrive by
		// broadcast.
		if (!Audio291110_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio291110_track_types, R.array.Audio291110_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMillis = 0;
				// An age limit of 0 is passed when a track info dialog was open or pending;
				// otherwise one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
				if (isTrackInfoVisible || getTrackInfo) {
					maxAgeMillis = 0;
				} else {
					// Accept a saved playlist up to one day old.
					maxAgeMillis = 1000 * 60 * 60 * 24;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays with the saved modes, and the list is filled at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.id = "Audio291110/playlist_773949_703316_291110";
				playlistBuilder = playlistBuilder.withResources(this, R.array.Audio291110_track_files, R.array.Audio291110_track_titles, R.array.Audio291110_track_descriptions, R.array.Audio291110_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

				Playlist.ShuffleMode mode = getShuffleMode();
				playlistBuilder.shuffleMode = mode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				playlistBuilder.repeatMode = repeatMode;
				playlistBuilder.className = getClass().getName();

				playlist = playlistBuilder.build();
				refreshListView();
			}
		} else {
			// Only a fresh start works out expandability here; after a configuration change the
			// restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio291110_track_types, R.array.Audio291110_track_files);
			    refreshNeeded = playlistExpandable;
			}
			if (Audio291110_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume buttons control the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Context visibleContext = this;
		// The display rotation is recorded once at creation in lastRotation.
		Display display = ((WindowManager) visibleContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set colors; assume toolbar hasn't been initialized
		applyThemeColors(-1);
	}

	// Dialog 2 shows the track info; dialog 3 is shown while the track info is being fetched.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState look up its child views later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// restored after a configuration change.
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running lookup and removes the dialog; with no task
				// running, cancel does nothing here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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

	private final static int MENU_REFRESH = R.id.refresh;
	private final static int MENU_NOW_PLAYING_GOTO = R.id.goto_current_track;
	private final static int MENU_SHARE_INTENT = R.id.share;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When the share action is visible it is forced onto the toolbar with its share icon;
		// otherwise the item is removed from the menu.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(MENU_SHARE_INTENT);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(MENU_SHARE_INTENT);
		}

		// The refresh item exists only when refreshNeeded is true; an animation requested before
		// the menu was built starts here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(MENU_REFRESH);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(MENU_REFRESH);
		}
		// The base class's three-argument onCreateOptionsMenu handles the rest of the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running info lookup is cancelled, and audioService is cleared, so later callbacks find
		// no service to call.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		if (blinkTimer != null) {
			// Stopping the blink timer ends its ticks once the activity is destroyed.
			blinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean callSuper = false;

		switch (item.getItemId()) {
			default:
				callSuper = true;
				break;
			case R.id.refresh: {
				// The list position is saved before expanding, so refreshListView can scroll back
				// to it when the new list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// This entry only shows a "no current track" toast.
			case MENU_NOW_PLAYING_GOTO: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case MENU_SHARE_INTENT: {
				// Share the currently playing track, or the current playlist item.
				String shareText = "";

				// A prepared service supplies the now-playing text, unless it is empty or the "no
				// track" text, plus the uri of a remote item; otherwise the playlist's current
				// item is used.
				if (audioService != null && audioService.isPrepared()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = getListeningToText(currentItem);
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultSourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				break;
			}
			// The shuffle entries also return callSuper true, so the base class sees these items
			// as well.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				callSuper = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				callSuper = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					callSuper = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					callSuper = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					callSuper = true;
				}
				break;
		}
		// Items handled here return true; others return whatever the base class returns.
		return !callSuper || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving the position on every pause means the list reopens where it was left.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			default:
				break;
			case 2: {
				// Each section below is shown only when its text is non-empty; headings, divider
				// lines and text views are hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String currentTitle = null;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							currentTitle = trackInfoTitle;
						}
						if (currentTitle != null && currentTitle.length() > 0) {
							titleTextView.setText(currentTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist (not always present)
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					
					// Album (not always present)
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					// Year (not always present)
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					// The stream-statistics section holds the multi-line text built in
					// showTrackInfo.
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position once the dialog has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}							
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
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
			case 3: {
				// Dialog 3 starts the metadata fetch. The task depends on the source: live stream,
				// bundled asset or other local path. All three end in info dialog 2.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					boolean isShoutcast = item.type.isLiveStream();
					if (isShoutcast) {
						// A stream url equal to lastBadHtml is not fetched again; the dialog shows
						// with empty metadata.
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							MetadataTask metadataTask = new MetadataTask(new Audio291110MetadataListener(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = item;

						TrackInfoListener callback = new Audio291110TrackInfoListener(this, item);

						boolean isAsset = item.isAsset();
						if (isAsset) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset names are joined with the playlist folder: folder "tracks"
								// and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder
								// leaves "a.mp3".
								String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							} catch (IOException exception) {
								exception.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Audio291110ShowInfoRunnable(this, item));
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed in a posted run rather
					// than during preparation, and a toast says the track info could not be had.
					if (handler != null) {
						handler.post(new Audio291110ErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle and repeat modes in their submenus.
		MenuItem shuffleItemGroup = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the saved shuffle mode.
		if (shuffleItemGroup != null) {
			SubMenu subMenu = shuffleItemGroup.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItemGroup = menu.findItem(R.id.repeat_mode);
		if (repeatItemGroup != null) {
			SubMenu subMenu = repeatItemGroup.getSubMenu();
			if (subMenu != null) {
				// OFF is preselected, so a mode outside the three cases still checks the off
				// entry.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1, 2 and 3 match those in requestSetSound; on a grant the stored position is
	 * set as ringtone, notification or alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}

		// The pending request is cleared whatever the outcome, including denial or an empty result
		// after cancellation.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: EXPANDED leads to a new expansion,
		// SAVED to a load with a one-day age limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus result = Audio291110_PlaylistManager.readStatus(this);		
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is written only when a lookup is in progress, so onCreate reads null
		// otherwise.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog's current scroll offset is captured so onPrepareDialog can scroll
				// back after recreation.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * On connect, this takes the AudioService, refreshes the controls, blinks the time if paused,
	 * and makes the activity and service share one playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one gets this activity's list, with
					// autoplay off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// The service has no playlist yet; give it this one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// When both hold the same playlist, the activity and adapter switch to the
						// service's instance, so later index changes land on one object.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Adopt the service's instance of this playlist.
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					if (autoRefreshPending) {
						playTrackAt(0);
						autoRefreshPending = false;
					}
				}
			}

			// The icons are refreshed from the saved modes once the service is available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// playerType is read again on every start, from PodcastPreferences.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding is skipped when already bound or a bind is pending; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			final Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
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

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The controls are refreshed at once; if the service is not bound yet, the seek bar is
		// disabled until playerConnection calls this again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio291110_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling the cache task lets its loop stop early through isCancelled.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Clearing serviceStartRequested lets the next onStart bind again.
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again and updateSeekBar
		// resets the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor) {
		// A swatch of -1 leaves the controls' background unchanged; the accent color is still
		// applied.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//
	// Inner classes
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's broadcasts and updates the controls; every action is ignored
	 * unless this activity's playlist is the one in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to broadcasts while this activity's playlist is the one playing.
			if (isPlayingThisPlaylist()) {
				if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
					intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState name; a null or any other text is
					// ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(state);
					// PlaybackState.fromName returns null for unknown names, and such broadcasts
					// are dropped before the list is redrawn.
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
						// Playing shows the pause button, stops blinking and restarts the seek-bar
						// refresh.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Paused shows the play button and starts blinking the current time.
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}							
							break;
						case Preparing:
							// Preparing shows the new title and resets the time to "0:00" while
							// the track loads.
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							break;
						case Stopped:
							// The seek bar may have been cleared by onStop, so it is looked up
							// again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player clears the title unless it already reads "no
							// track".
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}

							break;
						default:
							break;
					}

					// Update list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();					
					}
				} else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position extra defaults to 0 when missing.
						int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes "no track"; non-empty text is replaced by an
					// empty title while the service is stopped and the current title is not "no
					// track".
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitleText(text);
				} else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
					// An error message, when present, is shown in the title line.
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: loaded and expanded lists replace the activity's
	 * playlist, a missing file starts an expansion, and expansion errors stop the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean samePlaylist;

				// && binds tighter than ||, so samePlaylist is true when the service is bound and
				// either has no playlist or holds the same playlist; it is computed before the
				// playlist is replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				} else {
					samePlaylist = true;
				}

				// Keep the user's shuffle and repeat modes on the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager keeps the loaded list as its current playlist, and the activity
				// adopts that object.
				Playlist loadedPlaylist = Audio291110_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced first, then the list, icons and file are updated from
					// the new playlist.
					syncWithServicePlaylist(playlist);

					refreshListView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is saved again at once; the expanded branch below skips this
					// step.
					savePlaylist();

					// When the service held this playlist or none, it is handed the new instance.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// The time starts blinking again when the service is paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist file found; start the expansion process.
				expandPlaylist();
			} else if ("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean samePlaylist;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				} else {
					samePlaylist = true;
				}

				// Keep the user's shuffle and repeat modes on the expanded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio291110_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshListView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops whether or not a playlist was available.
				stopRefreshAnimation();
			} else if ("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Unused.
			} else if ("com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Stop the refresh animation if expanding the playlist failed.
				String statusString = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define; only ERROR_EXPANDING gets handling here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						default:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// Brings the cache service's item states in line with the playlist and the audio service.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, audio service and cache service the task reads and updates.
		 */
		Audio291110 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks the playlist off the UI thread and returns whether any cache state changed;
			// the loop checks isCancelled after each item.
			boolean needUpdate = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// The first flag comes from isCacheEnabled and the second from
				// isAutoDownloadEnabled.
				boolean autoDeleteCacheFiles = CachePreferences.isCacheEnabled();
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in for "no current item" when another playlist is
					// playing.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded item is marked not downloaded unless caching is
								// enabled and its file still exists on disk.
								if (cacheItem.downloaded && !(autoDeleteCacheFiles && activity.cachedFileExists(url))) {
									activity.cacheService.setItemDownloaded(url, false);
									needUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when auto-download is on; otherwise
								// a playing or streaming state on anything but the current track
								// is set to STOPPED.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} 
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}

							// Mark the state of the current track if it is playing or paused.
							if (isPlaying && isCurrent) {
								// The current track is marked STREAMING or PLAYING while playing,
								// or PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										needUpdate = true;
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										needUpdate = true;										
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are checked.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded && !(autoDeleteCacheFiles && activity.cachedFileExists(url))) {
								activity.cacheService.setItemDownloaded(url, false);
								needUpdate = true;
							}
						}
					}
				}
			}

			return needUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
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
			if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
