/*
 * Runs a single playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and drives a bound AudioService through play, pause, stop, next and previous intents while the
 * service reports back through broadcasts. The Playlist object is shared: the activity hands it to
 * the service and, once bound, adopts the service's instance when both describe the same list. A
 * static slot on Audio291161_PlaylistManager carries playlists to and from that service for
 * loading, expanding and saving. Binding and receiver registration happen in onStart and are
 * undone in onStop, so every service call is guarded by a null check on audioService. Shuffle and
 * repeat modes persist in shared preferences and are reapplied to each new playlist, and per-track
 * context menus set sounds, manage cache downloads and open a track info dialog.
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

@SuppressWarnings("WeakerAccess")
public class Audio291161 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean keepPlaying = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable passes
	 * it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Menu.FIRST is 1, so these three groups are 1, 2 and 3. They double as the request codes for
	 * the storage permission, which lets onRequestPermissionsResult tell the sound type from the
	 * code alone; they must stay distinct from REQUEST_CODE_WRITE_SETTINGS.
	 */
	static final int MENU_GROUP_SET_RINGTONE            = Menu.FIRST;
	static final int MENU_GROUP_SET_NOTIFICATION        = Menu.FIRST + 1;
	static final int MENU_GROUP_SET_ALARM               = Menu.FIRST + 2;
	/**
	 * Group ids for the other per-track actions; onContextItemSelected dispatches on the group
	 * while the item id carries the track position, so each group value must be unique.
	 */
	private static final int MENU_GROUP_SHARE           = Menu.FIRST + 3;
	private static final int MENU_GROUP_TRACK_INFO      = Menu.FIRST + 5;
	private static final int MENU_GROUP_DOWNLOAD        = Menu.FIRST + 10;
	private static final int MENU_GROUP_DOWNLOAD_LATER  = Menu.FIRST + 11;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = Menu.FIRST + 12;
	private static final int MENU_GROUP_PLAY            = Menu.FIRST + 13;
	private static final int MENU_GROUP_RESUME          = Menu.FIRST + 14;
	private static final int MENU_GROUP_PAUSE           = Menu.FIRST + 15;
	private static final int MENU_GROUP_STOP            = Menu.FIRST + 16;
	private static final int MENU_GROUP_SEEK_START      = Menu.FIRST + 17;
	private static final int MENU_GROUP_DELETE          = Menu.FIRST + 18;

	/**
	 * Ids for the framework-managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it lies
	 * outside the 1 to 3 range used for permission requests.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, so a saved playlist older than one day is not accepted by
	 * a normal load.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resources need expanding by the playlist manager service instead of
	 * being built directly; saved across recreation and checked on restart and stop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and a playlist arrives or the service binds, the first track is played; reset to
	 * false in onCreate and after it is acted on.
	 */
	private boolean pendingRefresh;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists get
	 * one.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved in instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;

	/**
	 * The list the adapter shows; it may be the very object the service plays, so changes to its
	 * index or modes can affect playback.
	 */
	private Playlist playlist;
	/**
	 * The pending pair holds the sound request across permission dialogs and the settings screen;
	 * -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text written to the title view by setTrackTitle, kept for instance state and for the
	 * checks against the "no track" text.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	int themeIndex = -1;
	/**
	 * -1 is 0xFFFFFFFF, and flipping bit 29 gives 0xDFFFFFFF: white with alpha 0xDF. This is only
	 * the starting tint until applyThemeColors runs.
	 */
	private int activeColor = -1 ^ 0x20000000;
	private int inactiveColor = -1 ^ 0x20000000;
	private int toolbarColor;

	/**
	 * serviceStarting is set as soon as bindService is called and serviceBound once the connection
	 * arrives, so onStart and playTrack do not bind twice while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheSession pendingCacheTask;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Track info dialog state; these fields are written to and read back from the saved instance
	 * state, so the dialog can be rebuilt after a rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; non-null means the progress dialog is up or a lookup
	 * task is running.
	 */
	AudioItem gettingTrackItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri for which stream lookups are skipped; isNewTrackHtml compares against it. Volatile, so a
	 * value written on any thread is seen by later reads on the main thread.
	 */
	volatile String lastBadHtml;

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it runs posted work on the main thread; used
	 * to move track info results there.
	 */
	final Handler handler = new Handler();

	private int displayRotation = -1;

    /**
     * Builds the share text for one item. With a title, artist, album and year are appended in
     * brackets, skipping empty ones; without a title the uri alone is used.
     */
    private String getNowPlayingText (AudioItem audio) {
        String nowPlaying = "";
        if (audio != null) {
            String audioTitle = audio.title;
            if ((audioTitle != null) && (audioTitle.length() > 0)) {
                nowPlaying = audioTitle;
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
                // 1999)"; with only the title there are no brackets at all.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";

                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                // Remote items also carry their uri after a space, so the recipient gets a link to
                // the stream or file.
                if (audio.isRemote())
                    if (nowPlaying.length() > 0)
                        nowPlaying += " " + audio.uri;
                    else
                        nowPlaying = audio.uri;
            } else if ((audio.uri != null) && (audio.uri.length() > 0)) {
                nowPlaying = audio.uri;
            }
        }
        // The result always passes through the listening_to format string, so even a null item
        // yields that string around an empty value.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

	/**
	 * Negative positions are ignored; a valid tap plays that row through the service.
	 */
	@Override
	public void onTrackClick (int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Second step of setting a sound, after write-settings access is known: it needs storage write
	 * permission. With permission it sets the sound at once; without it, it asks the system, and
	 * the answer arrives in onRequestPermissionsResult keyed by the group id.
	 */
	private void setRingtoneIfPermitted (int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

        // When the system says a rationale is due, the user first sees the reason; OK then
        // requests the permission, while Cancel, any other button or dismissing the dialog drops
        // the pending request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                	new DialogInterface.OnClickListener() {
                		public void onClick (DialogInterface dialog, int which) {
                			switch (which) {
                			case DialogInterface.BUTTON_POSITIVE:
                    			// The request code is the menu group, which
                    			// onRequestPermissionsResult maps back to the ringtone,
                    			// notification or alarm type.
                    			ActivityCompat.requestPermissions(Audio291161.this,
                    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                    			break;
                    		case DialogInterface.BUTTON_NEGATIVE:
                    		default:
                    			pendingRingtoneType = -1;
                    			pendingTrackIndex = -1;
                    			break;
                    		}
                		}
                	},
                	new DialogInterface.OnCancelListener() {
                		public void onCancel (DialogInterface dialog) {
                			pendingRingtoneType = -1;
                			pendingTrackIndex = -1;
                		}
                	});
            } else {
                // No rationale is needed, so the system prompt is shown directly with the group as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
			// Maps the menu group to the RingtoneManager type; any other value falls through and
			// does nothing.
			switch (ringtoneType) {
            case MENU_GROUP_SET_RINGTONE:
            	setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            	break;
            case MENU_GROUP_SET_NOTIFICATION:
            	setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case MENU_GROUP_SET_ALARM:
            	setRingtone(position, RingtoneManager.TYPE_ALARM);
            	break;
            }

			// Cleared after a direct set so a later settings result cannot replay the same
			// request.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
        }
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, refusing copies older
	 * than the given age; the reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist (long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.LOAD", null, this, Audio291161_PlaylistManager.class);
		loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291161_playlist.json");
		loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Receives a finished lookup, possibly from a background thread, and shows the info dialog.
	 * The task and item fields are cleared first, so cancelling the progress dialog afterwards
	 * does nothing, then the dialog work is posted to the main thread.
	 */
	void showTrackInfo (final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Real stream metadata adds the current song below the item title, separated
					// by a blank line, and a block of server lines; the shared empty instance and
					// null both fall back to the plain title.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						final String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						String shoutcastInfo;
						// A status of 0 reads as offline; any other value reads as online.
						shoutcastInfo = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcastInfo += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections; only title, the stream block and the description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackHtml(item.uri);
				}
			});
	}

	/**
	 * Applies a shuffle mode to the local list, to the service's list, to the indicator and to
	 * preferences, then shows the optional message. Shuffling the local list reorders the rows,
	 * hence the adapter refresh.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

        // The service may hold its own Playlist object; it is reshuffled only when its order
        // differs from the local one, which avoids shuffling the same object twice when both names
        // point at one list.
        Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE so getShuffleMode and every later playlist pick the mode up
		// again.
		SharedPreferences preferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * SHUFFLE only retints the current icon, while SEQUENTIAL also resets the drawable to the
	 * plain shuffle icon.
	 */
	private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF when none is stored.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			// Enum valueOf throws IllegalArgumentException on a stored name that is not a
			// RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defaultValue));
		}
		// valueOf never returns null, so this fallback is reached only when no preferences object
		// is returned; it then asks the local list, the service, and finally defaults to OFF.
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only by active or inactive tint.
	 */
	private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator and persists it
	 * under REPEAT_MODE so menus and new playlists agree.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Shared two-button dialog; OK and Cancel both go to the same click listener, which tells them
	 * apart by the button value, while back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }

	/**
	 * Final step of setting a sound: checks storage, the list and the item, then hands the item,
	 * its folder and the type to SetRingtoneService. Each failure ends in a long toast instead.
	 */
	private void setRingtone (int position, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					// Live streams cannot become sounds, and a phone ringtone is refused when the
					// device has no phone radio.
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					else if (!hasCellularNetwork() && (type == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the pause button only while the service is playing this screen's playlist, otherwise
	 * the play button, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons (boolean playing) {
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and a file present at the path the
	 * service maps that uri to.
	 */
	private boolean cachedFileExists (String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
			&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Selects the row locally, gives the service this playlist and starts it with the row index.
	 * If the service is not bound yet, the same intent also binds it, and the seek bar is updated
	 * once the connection arrives instead of now.
	 */
	private void playTrack (int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			// Start index and auto-play are reset on every hand-over so the explicit TRACK_INDEX
			// extra decides the track.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the cached view makes the next updateSeekBar look it up again and rewrite
			// the now playing title.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}

	/**
	 * Context menu items are added with the track position as item id and the action as group id,
	 * so one switch on the group handles every row.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean handled = false;

		// An id of -1 carries no track, so such items go straight to the base class.
		int position = item.getItemId();

		if (position != -1) {
			handled = true;

			switch (item.getGroupId()) {
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						setRingtoneIfPermitted(MENU_GROUP_SET_RINGTONE, position);
					else {
						requestWriteSettings(MENU_GROUP_SET_RINGTONE, position);
					}
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						setRingtoneIfPermitted(MENU_GROUP_SET_NOTIFICATION, position);
					else {
						requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, position);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						setRingtoneIfPermitted(MENU_GROUP_SET_ALARM, position);
					else {
						requestWriteSettings(MENU_GROUP_SET_ALARM, position);
					}
				}
				break;
			// Shares a text/plain line built from the item's metadata, falling back to the app
			// name when that text is empty.
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null) {
                            String nowPlayingText = getNowPlayingText(audio);
                            if (nowPlayingText.length() == 0) {
                                String appName = ResourceHelper.getAppName(this, themeIndex);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

							intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			// Opens the progress dialog; onPrepareDialog then starts the lookup for
			// gettingTrackItem, so the field must be set before showDialog.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						gettingTrackItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Only cacheable, non-live items download. A bound cache service is called directly;
			// otherwise a DOWNLOAD intent starts it, with AUTOPLAY true here and false for
			// "download later", matching the last argument of download.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if ((audio != null) && audio.isCacheable() && !audio.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.download(audio.uri, false, true);
						else {
							Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audio.uri);
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_LATER:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if ((audio != null) && audio.isCacheable() && !audio.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.download(audio.uri, false, false);
						else {
							Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audio.uri);
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound service; without it nothing happens.
			case MENU_GROUP_DOWNLOAD_CANCEL:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null)
						cacheService.cancelDownload(audio.uri);
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the list the service is
			// playing; other rows are ignored.
			case MENU_GROUP_PAUSE:
				if ((audioService != null) && (playlist != null)) {
					boolean needsCallingStartService = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						needsCallingStartService = true;
					if (needsCallingStartService) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case MENU_GROUP_STOP:
				if ((audioService != null) && (playlist != null)) {
					boolean needsCallingStartService = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						needsCallingStartService = true;
					if (needsCallingStartService) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// For the playing row the service seeks to 0 and the cached progress is reset; for any
			// other row only the cached progress is reset, which needs the cache service. The rows
			// are redrawn when anything changed.
			case MENU_GROUP_SEEK_START:
				if ((audioService != null) && (playlist != null)) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					} else
						changed = false;

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						if (cacheService != null)
							cacheService.deleteCachedFile(audio.uri);
						else {
							Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", audio.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}

		// Unhandled groups and the -1 id fall through to the base class.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast (String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * First step of setting a sound when write-settings access is missing: stores the pending
	 * request and offers to open the system settings page for this package.
	 */
	private void requestWriteSettings (int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The result returns through onActivityResult with
					// REQUEST_CODE_WRITE_SETTINGS, which resumes the pending request if access was
					// granted.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel (DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) no runtime grant exists, so writing is assumed allowed.
	 */
	private boolean canWriteSettings () {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * Back from the write-settings screen: with access granted and a full pending pair, the flow
	 * goes on to the storage permission step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
					setRingtoneIfPermitted(pendingRingtoneType, pendingTrackIndex);
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires button clicks, sets up the list, restores dialog and refresh
	 * state, then either asks the manager service to load or expand the playlist or builds it
	 * directly from resource arrays. Theme colors are applied last, after all views exist.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio291161_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = ResourceHelper.getAppNameResId(this);

		boolean restoringTrackInfo;
		// Restores the fields onSaveInstanceState wrote; the keys on both sides must match
		// exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (gettingTrackItem != null) || showingTrackInfo;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingRefresh = false;

		// Skipped while the manager service is still loading, so a recreated activity does not
		// start a second load.
		if (!Audio291161_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio291161_track_types,
				R.array.Audio291161_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// While the info dialog is or was showing, the age limit becomes 0 instead of one
				// day.
				long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ?
					PLAYLIST_MAX_AGE_MILLISECS : 0;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Non-expandable lists are built in place from the four resource arrays and shown
				// at once, with the stored modes applied.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio291161/playlist_773949_703316_291161";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio291161_track_files,
					R.array.Audio291161_track_titles, R.array.Audio291161_track_descriptions,
					R.array.Audio291161_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// During a running load only a fresh start recomputes expandability; a recreated
			// activity keeps the restored values. A running expansion restarts the refresh
			// spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio291161_track_types,
					R.array.Audio291161_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio291161_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the current screen rotation at creation.
		saveDisplayRotation();

		// -1 tells applyThemeColors to derive the tint from the toolbar theme;
		// onToolbarSwatchReady calls it again with the real tint.
		applyThemeColors(-1);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291161_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected void onUserLeaveHint() {
    }

	/**
	 * A color of -1 leaves the controls background unchanged; the tint is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady (int color, int tintColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(tintColor);
	}

	/**
	 * Handles toolbar actions; items left unhandled, including both shuffle items, are also passed
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// Saving the scroll position first lets refreshPlaylistView scroll back after the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.share:
			// Share text comes from the prepared service when possible, ignoring its "no track"
			// placeholder and appending a remote uri; otherwise from the local current item;
			// otherwise from the app name.
			String nowPlaying = "";

			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) &&
					!title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0) {
                String appName = ResourceHelper.getAppName(this, themeIndex);
                nowPlaying = getString(R.string.listening_to, appName);
            }

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// handled stays false here, so the base class also receives these items after the mode is
		// applied.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// Repeat items count as handled only when a playlist exists; the mode is still stored by
		// setRepeatMode.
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
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Stores the first fully visible row (0 when none is), plus the playback state and current
     * index when a list exists, in this activity's own preferences; refreshPlaylistView reads
     * listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
	 * Builds the two managed dialogs once; their contents are refreshed in onPrepareDialog each
	 * time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running lookup and forgets the item, so a
			// late result cannot reopen info for it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel (DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		// The info view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
		// its child views; both buttons clear showingTrackInfo.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the lookup that will fill them
	 * when the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when the flag is off or the view is not built yet.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				// Each section is hidden when its value is null or empty.
				updateTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				updateTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				updateTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				updateTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog has been laid out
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses a lookup by item kind: stream metadata for live streams, asset or URL info
			// tasks otherwise. The task is kept in trackInfoTask so cancel and onDestroy can stop
			// it.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream equal to lastBadHtml skips the network lookup and shows the
					// dialog with empty metadata.
					if (isNewTrackHtml(item.uri)) {
						gettingTrackItem = item;
						MetadataTask metadataTask = new MetadataTask(new Audio291161MetadataListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					gettingTrackItem = item;
					Audio291161TrackInfoListener listener = new Audio291161TrackInfoListener(this, item);
					// Bundled assets are opened relative to the playlist folder when one is set,
					// for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
								handler.post(new Audio291161ShowInfoRunnable(this, item));
						}
					} else {
						// Anything that is neither a live stream nor an asset is looked up by its
						// uri.
						UrlInfoTask remoteTask = new UrlInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Posting delays the removal until the current show has finished, so a progress
				// dialog with no item to look up closes again, with a toast.
				handler.post(new Audio291161ErrorRunnable(this));
			}
		}
	}

	/**
	 * Shows heading, divider and text for a non-empty value and hides all three otherwise;
	 * trackInfoView must already be inflated.
	 */
	private void updateTrackInfoSection (int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView)trackInfoView.findViewById(textId);
		if ((value != null) && (value.length() > 0)) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops any lookup still running, drops the service reference and stops the blinking time
	 * display.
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

		blinkTimer.stop();
	}

	/**
	 * The share item is either forced into the toolbar with its icon or removed; the refresh item
	 * exists only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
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

		// A spinner requested before the menu existed is started now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the long-press menu for one row; the position becomes each item's id for
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateTrackContextMenu (ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option appears only on devices with a phone radio, matching the check
			// in setRingtone.
			if (ringtoneMenuEnabled && hasCellularNetwork()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if ( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reports a phone radio; when no TelephonyManager is returned the answer defaults to true.
	 */
	private boolean hasCellularNetwork() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it
	 * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio291161_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio291161/playlist_773949_703316_291161";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The new base playlist goes through the manager's static slot rather than the intent.
		Audio291161_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291161_track_files);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291161_track_titles);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291161_track_descriptions);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291161_track_types);
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291161_playlist.json");
		expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Expands the refresh item's action view as a spinner, or, when the menu is not built yet,
	 * sets the flag so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the deferred flag.
	 */
	private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		startProgressWhenReady = false;
	}

	/**
	 * Same lookup as getRepeatMode, keyed by PLAYLIST_MODE and defaulting to SEQUENTIAL; valueOf
	 * throws on an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultValue));
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
	 * row saved by saveListPosition.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio291161));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			// With a refresh pending, playback starts from the first track when the service is
			// stopped, or paused on a different list.
			if (pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
						!playingCurrentPlaylist))
					playTrack(0);

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Gives a freshly loaded list to the service while keeping the track it is on.
	 */
	private void syncServicePlaylist (Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Callers assign the field before calling, so this compares the service list with
				// the new one. A service playing an unrelated list keeps it untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's selection is trusted only while the new list holds the playing
					// item there. If it does not, the current item is looked
					// up in the new list, first as an item and then by its uri, so the same track
					// stays selected after a reload.
					int selection = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(selection) ||
							!AudioItem.areSame(newPlaylist.getItem(selection), audioService.getCurrentItem())) {
						AudioItem selectedAudio = audioService.getCurrentItem();
						if (selectedAudio != null) {
							selection = newPlaylist.indexOf(selectedAudio);
							if (selection == -1) {
								selection = newPlaylist.indexOfUri(selectedAudio.uri);
							}
						}
						else
							selection = -1;
					}
					if (newPlaylist.isValidIndex(selection))
						newPlaylist.setCurrentIndex(selection);
				}
				// The new list takes the service's playback state before replacing the service's
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reacts to the playlist manager service's broadcasts about loading, expanding, saving and
	 * errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no list or
				// holds the one about to be superseded.
				boolean playerIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes come from preferences because the loaded list may carry other values.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio291161_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved again through the manager.
					savePlaylist();

					if (playerIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

                    // A paused service on this list restarts the blinking time.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
				}
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as loading, without the save step, and the spinner is stopped
				// whether or not a list arrived.
				boolean playerIsPlayingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = null;
				newPlaylist = Audio291161_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playerIsPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name; only an expansion error stops the
				// spinner.
				String statusText = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * True for any non-null uri that differs from the last bad one.
	 */
	private boolean isNewTrackHtml (String htmlSrc) {
		boolean newHtml = (htmlSrc != null) && !htmlSrc.equals(lastBadHtml);

		return newHtml;
	}

	/**
	 * Captures the info dialog state, including its live scroll offset, and the refresh flags,
	 * under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is showing.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewLayout != null) {
				trackInfoScrollY = scrollViewLayout.getScrollY();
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
	protected void onRestoreInstanceState (Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return to a stopped screen with an expandable list, an EXPANDED status triggers a fresh
	 * expansion and a SAVED one a load limited to one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio291161_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Binds the service and registers the three receivers; onStop undoes each, so every visible
	 * period has exactly one binding and one registration.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		IntentFilter filter;

		// The bind uses the START action and player type 0; the connection callback finishes
		// setup.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Null checks keep a receiver from being registered twice; onStop sets each back to null
		// after unregistering.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * The scroll position is saved on every pause so a return or an expansion can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Saves the list unless a save is already running, cancels cache syncing, unbinds, unregisters
	 * receivers and drops cached views so they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
			!Audio291161_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Hands the current list through the manager's static slot, then asks the service to write it
	 * to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.SAVE", null, this, Audio291161_PlaylistManager.class);
		saveIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291161_playlist.json");
		Audio291161_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased with "_event" appended.
	 */
	private static String getEventName() {
		StringBuilder eventNameBuilder = new StringBuilder();
		String componentName = "Audio";
		eventNameBuilder.append(componentName.toLowerCase()).append("_event");
		return eventNameBuilder.toString();
	}

	/**
	 * Stores the default display's rotation when a display is returned.
	 */
	private void saveDisplayRotation() {
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Request codes equal the menu groups used in setRingtoneIfPermitted; on a grant the stored
	 * track index is used. The pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Mirrors the service's broadcasts in the controls, but only while the service is playing this
	 * screen's list; otherwise every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

			if (playingCurrentPlaylist) {
				if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
					intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					// A null or unknown state name is ignored.
					AudioService.PlaybackState status = AudioService.PlaybackState.fromName(stateText);
					if (status == null)
						return;
					// Preparing resets the bar and time and shows pause, Playing refreshes the
					// bar, Paused starts the blink, and Stopped resets the bar and clears a real
					// title.
					switch (status) {
                    default:
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String newText = audioService.getNowPlayingText();
                            setTrackTitle(newText);
                        }
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // If there was a track active when we stopped
                        // playback, clear it
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            String newText = "";
                            setTrackTitle(newText);
                        }
                        break;
                    }

					// Rows are redrawn after every state change so their play markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action)) {
					// Positions arrive in the same units as the seek bar progress and are
					// formatted as clock text.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows "no track"; while stopped, a title is cleared instead of
					// replaced.
					String nowPlayingText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
						nowPlayingText = getString(R.string.no_track);
					else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title line when a message is present.
					String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

    /**
     * Takes the service from the binder, marks it bound and syncs lists with it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this list; one playing the same list wins, and
                // the activity and adapter adopt its object so both share one index and state.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingRefresh) {
                    playTrack(0);

                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Records the cache service when bound and clears the bound flag and pending task on
     * disconnect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestPlay("Audio291161_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive (Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Remembers the text in statusText, which is saved with the instance state, and shows it in
     * the title view.
     */
    private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    private void setTotalTime (String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

    private void setCurrentTime (String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

    /**
     * Localised name of a RingtoneManager type; any other value throws IllegalArgumentException.
     */
    @SuppressWarnings("SameParameterValue")
    private String getRingtoneTypeName (int type) {
		String typeName = null;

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

	/**
	 * Derives the active tint from the toolbar theme's text color when given -1, and the inactive
	 * tint from its secondary text color, then applies them to the controls.
	 */
	private void applyThemeColors (int tintColor) {
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else
			activeColor = tintColor;

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
				activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

    /**
     * Each tick flips the current time's visibility, which makes the position blink while paused.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the bar and time, then schedules itself again one second
     * later while the service is playing; once it stops, the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeText = "0:00";
                        setCurrentTime(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar each time. It is enabled only while the service plays this list; a
     * prepared track sets the maximum, position and total time and starts the one-second updater.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String newText = audioService.getNowPlayingText();
                        setTrackTitle(newText);
                    }
                    String timeText;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                        setCurrentTime(timeText);
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        timeText = TimeFormatter.format(totalTime);
                    else
                        timeText = "0:00";
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list, but the time text
                // follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Routes the control buttons. Prev and next go to the service while it plays this list;
     * otherwise they only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
                            (playlist != null) ?
                                    playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Reconciles cache entries with the list and the player in the background; the activity field
	 * must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio291161 activity;

		@Override
		protected final Object doInBackground (Object[] params) {
			boolean changed = false;

			// Downloaded flags are cleared when caching is off or the file is gone.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean playQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playerIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another list, an empty item is compared against, so
					// no row counts as the playing one.
					AudioItem playingAudioItem = null;
					if (playerIsPlaying)
						playingAudioItem = activity.audioService.getCurrentItem();
					else
						playingAudioItem = AudioItem.empty();

					int len = activity.playlist.size();
					for (int i = 0; (i < len) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isPlayingAudioItem = audioItem.isSameAs(playingAudioItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (!cachingEnabled || !activity.cachedFileExists(uri)) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued entries download when auto-download is enabled, and
								// playing or streaming marks on rows that are not the current
								// track are reset to stopped.
								if (playQueued && (status == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.cacheService.download(audioItem.uri, false, false);
								} else if ((status == CacheItem.CacheState.PLAYING) ||
									(status == CacheItem.CacheState.STREAMING)) {
									if (!playerIsPlaying || !isPlayingAudioItem) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track is marked streaming, playing or paused to match
							// the service.
							if (playerIsPlaying && isPlayingAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					int len = activity.playlist.size();
					for (int i = 0; (i < len) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (!cachingEnabled ||
										!activity.cachedFileExists(uri)) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute (Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
