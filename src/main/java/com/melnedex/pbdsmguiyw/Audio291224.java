/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of player controls, and drives
 * playback by sending start intents to a bound AudioService. The playlist is either built at once
 * from resource arrays or requested from the Audio291224_PlaylistManager service, whose load,
 * expand and error broadcasts arrive at PlaylistManagerReceiver and replace the local list.
 * AudioServiceReceiver keeps the seek bar, title and play or pause buttons in step with the
 * player, but only while the service holds this activity's playlist. Long-pressing a track opens a
 * menu for ringtone, notification and alarm sounds, sharing and track info; the sound entries pass
 * through a write-settings and storage permission chain before SetRingtoneService is started.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the local and the
 * service playlists. onStart binds the service and registers the receivers; onStop undoes both and
 * clears cached views.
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
 * Acts as click listener for its own control buttons and as the adapter's track-tap and
 * context-menu listener, so every user action on the list or the control bar is routed into this
 * class.
 */
public class Audio291224 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean autoPlayEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Request codes for setting a track as ringtone, notification or alarm sound. They are passed
	 * as permission request codes, stored in pendingRequestCode, and mapped to a RingtoneManager
	 * type in ensureStoragePermission and onRequestPermissionsResult.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	/**
	 * Kept apart from the three sound request codes so onActivityResult can tell the return from
	 * the system write-settings screen from anything else.
	 */
	private static final int ALLOW_WRITE_SETTINGS_REQUEST = 50;

	/**
	 * IDs for the legacy showDialog mechanism; onCreateDialog builds and onPrepareDialog fills the
	 * dialog for each. They live in a separate number space from the request codes.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	/**
	 * Context-menu group IDs. onContextItemSelected switches on the group ID, while the item ID of
	 * every entry carries the track's playlist position.
	 */
	private static final int TYPE_CTXMENU_RINGTONE = 1;
	private static final int TYPE_CTXMENU_NOTIFICATION = 2;
	private static final int TYPE_CTXMENU_ALARM = 3;
	private static final int TYPE_CTXMENU_SHARE = 4;
	private static final int TYPE_CTXMENU_TRACK_INFO = 6;
	/**
	 * These groups are handled in onContextItemSelected even though onCreateTrackContextMenu adds
	 * only the ringtone, notification, alarm, share and track-info entries.
	 */
	private static final int TYPE_CTXMENU_DOWNLOAD_AND_PLAY = 11;
	private static final int TYPE_CTXMENU_DOWNLOAD = 12;
	private static final int TYPE_CTXMENU_CANCEL_DOWNLOAD = 13;
	private static final int TYPE_CTXMENU_PLAY = 14;
	private static final int TYPE_CTXMENU_PLAY_FROM_LIST = 15;
	private static final int TYPE_CTXMENU_PAUSE = 16;
	private static final int TYPE_CTXMENU_STOP = 17;
	private static final int TYPE_CTXMENU_RESTART = 18;
	private static final int TYPE_CTXMENU_DELETE_DOWNLOAD = 19;

	/**
	 * Carry the chosen sound action and track index across permission dialogs and the system
	 * settings screen; -1 in either means no action is pending, and every outcome of the chain
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Resolved in onCreate when still -1, then used as the fallback text for share messages.
	 */
	int appNameRes = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast so a quick series of messages replaces the text on
	 * screen instead of queuing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Start as a translucent white and are replaced by applyControlColors; activeColor tints
	 * controls that are on, inactiveColor those that are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested stops onStart or playTrackAt
	 * from issuing a second bindService while one is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Taken from the binder on connect and set to null in onDestroy; most methods check it for
	 * null before use.
	 */
	private AudioService audioService;

	/**
	 * Filled by cacheServiceConnection; while null, download and delete requests fall back to
	 * start-service intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Decide which sound and share entries the track context menu offers and whether their
	 * handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean shareMenuShown = true;

	/**
	 * Last title passed to setTrackTitle; saved in instance state and compared with the "no track"
	 * string before blanking the title.
	 */
	private String statusText;
	/**
	 * Flipped by each blinker tick, so the current-time text alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread where dialogs and
	 * views may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Cancelled and cleared in onStop so a finished scan cannot refresh the list after the
	 * activity stops.
	 */
	private CacheStatusTask cacheStatusTask;

	// Show Track Info Dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the description; read from the live view in onSaveInstanceState, restored
	 * in onCreate and applied by a post after the dialog is prepared.
	 */
	int trackInfoScrollY;
	// Track Info data
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Metadata/Shoutcast
	AudioItem pendingTrack;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared once info is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream URI equal to this value skips the metadata fetch and shows empty stream info
	 * instead; isNewBadHtml performs the comparison.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list must be loaded, expanded and saved through the playlist manager service
	 * instead of being built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the service and the adapter are ready;
	 * onCreate sets it false.
	 */
	private boolean pendingPlaylistExpand;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The toolbar refresh item; null when the menu is not built yet or refresh is not offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the menu; true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True from showing the info dialog until it is dismissed; saved and restored with the other
	 * track-info state.
	 */
	boolean showingTrackInfo;

	/**
	 * Local playlist shown by the adapter; replaced by the service's instance when both describe
	 * the same playlist, so the two share index and state.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;

	/**
	 * Views found lazily and cached; seekBar and trackTitleView are cleared in onStop so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created and registered in onStart, unregistered and set to null in onStop; a null field
	 * means the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Taps with a negative position, such as a row no longer bound to an adapter position, are
	 * ignored; any other position is played through playTrackAt.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);
			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry gets the track's position as its item ID so onContextItemSelected can find the
	 * track again. A null item still gets the sound and share entries, under a generic header and
	 * without the track-info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TYPE_CTXMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// A device without a phone radio cannot take a ringtone, so that entry is left out
			// when hasPhoneService is false.
			if ((ringtoneEnabled) && (hasPhoneService()))
				menu.add(TYPE_CTXMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(TYPE_CTXMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(TYPE_CTXMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(TYPE_CTXMENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the share text as the listening_to string around a description. For title "Song",
	 * artist "A", no album and year "1999" the description is "Song (A, 1999)"; a remote item also
	 * gets a space and its URI appended. With no title the URI alone is used, and a null item
	 * gives an empty description.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				trackTitle = item.title;
				// The parenthesis is added only when at least one of artist, album or year is
				// present, and the commas go only between parts that exist.
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
							trackTitle += ", " + album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasYear)
						trackTitle += year;
					trackTitle += ")";
				}
				if (item.isRemote())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
				trackTitle = item.uri;
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * When the service connects, the seek bar and mode indicators are refreshed, and the local
	 * playlist is handed to a service that has none or an empty one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service found already paused makes the time text blink at once, as a Paused
			// broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if ((playlist != null) && (audioService != null))
			{
				Playlist activePlaylist = audioService.getPlaylist();
				// The service is left without autoplay and at start index 0, so handing over the
				// list does not start playback.
				if ((activePlaylist == null) || (activePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(activePlaylist))
				{
					playlist = activePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(activePlaylist);
				}
				// An expand that asked for playback before the service was bound is served here by
				// playing the first track, and the flag is cleared so it happens once.
				if (pendingPlaylistExpand)
				{
					playTrackAt(0);
					pendingPlaylistExpand = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is stored and asked to play a fixed data file by name; on
	 * disconnect the flag and the cache session are dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestPlay("Audio291224_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the oldest age in
	 * milliseconds it may accept; 86400000 is 24 hours. The result comes back as a LOADED or
	 * NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.action.LOAD", null, this, Audio291224_PlaylistManager.class);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291224_playlist.json");
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields shown by onPrepareDialog. With stream metadata the title gains
	 * the current song after a blank line and the station block lists status, listeners, peak,
	 * maximum and bitrate; without it only title and description are set.
	 */
	private void applyTrackInfo(AudioItem track, StreamMetadata shoutcast)
	{
		// StreamMetadata.empty() is compared by reference, so only that sentinel object counts as
		// no metadata.
		if ((shoutcast != null) && (shoutcast != StreamMetadata.empty()))
		{
			String newline = System.getProperty("line.separator");

			// Title
			if (shoutcast.getSongTitle().length() > 0)
				this.trackInfoTitle = track.title + newline + newline + shoutcast.getSongTitle();
			else
				this.trackInfoTitle = track.title;

			//SHOUTcast
			String statusTxt;
			// A non-zero status counts as online and zero as offline.
			if (shoutcast.status != 0)
				statusTxt = getString(R.string.metadata_status_online);
			else
				statusTxt = getString(R.string.metadata_status_offline);
			this.trackInfoShoutcast = statusTxt + newline +
				getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newline +
				getString(R.string.metadata_bitrate, shoutcast.bitrate);
		}
		else
		{
			this.trackInfoTitle = track.title;
			this.trackInfoShoutcast = "";
		}

		// Artist
		this.trackInfoArtist = "";

		// Album
		this.trackInfoAlbum = "";

		// Year
		this.trackInfoYear = "";

		// Description
		this.trackInfoDescription = track.description;
	}

	/**
	 * Posting to the main-thread handler lets task listeners call this; the progress dialog is
	 * removed before the info dialog is shown, and the scroll offset is reset for the new track.
	 */
	void showTrackInfo(final AudioItem track, final StreamMetadata info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					applyTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes set the shuffle icon and the inactive tint; SHUFFLE only
	 * switches the tint to active and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local list, to the service list and to the indicator, then
	 * stores its name under PLAYLIST_MODE and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reorders the local list and redraws the rows; turning it off
				// only changes the mode field.
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the local one, so a
			// shared instance just shuffled above is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
					servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode called right after reads the new
				// value.
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, ALL_TRACKS the plain icon in the active tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local list, updates the indicator, and stores
	 * the mode name under REPEAT_MODE so getRepeatMode returns it afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * OK and Cancel share one listener that decides by the button code; dismissing the dialog
	 * without a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending action, then either asks for storage permission or acts at once. If a
	 * rationale is due, a dialog explains first and its OK button issues the request; otherwise
	 * the system request is made directly and its answer goes to onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored pendingRequestCode because the listener runs
								// after this method has returned.
								ActivityCompat.requestPermissions(Audio291224.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Permission already held: the request code is mapped to the matching RingtoneManager
			// type and the sound is set now, then the pending state is cleared.
			switch (requestCode)
			{
				case RINGTONE_REQUEST:
				{
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND_REQUEST:
				{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_SOUND_REQUEST:
				{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so true is returned
	 * without asking the system.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Explains the need for write-settings access; OK opens the system screen for this package,
	 * and the chain continues in onActivityResult when the user returns.
	 */
	private void ensureWriteSettingsPermission(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
						startActivityForResult(intent, ALLOW_WRITE_SETTINGS_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * On return from the settings screen the storage check continues only if write access is now
	 * granted and a request is still pending; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		switch (requestCode)
		{
			case ALLOW_WRITE_SETTINGS_REQUEST:
			{
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
						ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * An empty grantResults array, as when the request is interrupted, counts as a denial. The
	 * pending state is cleared in every case, including request codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Assumes a phone radio when no TelephonyManager is available, and otherwise reports whether
	 * the phone type is anything but NONE.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null)
			result = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	/**
	 * Validates before delegating: external storage must be mounted, the index must name a
	 * playlist item, live streams are refused, and a ringtone needs a phone radio. Only then are
	 * the item, the playlist folder and the ringtone type sent to SetRingtoneService.
	 */
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Empty or null messages are ignored; the single toast is created on first use and its text
	 * replaced afterwards.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Stores the text in statusText even when the view is missing, so the title survives
	 * recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Each tick shows or hides the current-time text and then flips blinkVisible; nothing happens
	 * until the time view has been found.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * The time text is forced visible on stop so blinking cannot leave it hidden; without a time
	 * view the blinker is not stopped here.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops: the bar goes to zero and the time reads 0:00.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Both indicators follow the modes stored in preferences, not the fields of the current
	 * playlist.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives for that URI.
	 */
	private boolean isCached(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(audioCacheService.getItemPath(uri)).exists());
	}

	/**
	 * Gives the user-visible name for a RingtoneManager type; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String desc;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				desc = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				desc = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				desc = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return desc;
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A colour of -1 means take the text colour of the toolbar theme, if one is set. inactiveColor
	 * is then derived as the theme's secondary text colour for activeColor, or equals activeColor
	 * when no toolbar theme exists.
	 */
	private void applyControlColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			activeColor = color;
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start in the inactive tint; updateModeIndicators later switches them
		// to the active tint when a mode is on.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}

	/**
	 * The item ID holds the track position and the group ID the action. An item ID of -1 goes
	 * straight to super, and each handled group returns true even when its checks stop it from
	 * acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		final int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case TYPE_CTXMENU_RINGTONE:
				{
					// The sound entries need write-settings access first and storage access
					// second; both paths end in setRingtone.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(RINGTONE_REQUEST, index);
						else
							ensureWriteSettingsPermission(RINGTONE_REQUEST, index);
					}
					result = true;
					break;
				}
				case TYPE_CTXMENU_NOTIFICATION:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(NOTIFICATION_SOUND_REQUEST, index);
						else
							ensureWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, index);
					}
					result = true;
					break;
				}
				case TYPE_CTXMENU_ALARM:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(ALARM_SOUND_REQUEST, index);
						else
							ensureWriteSettingsPermission(ALARM_SOUND_REQUEST, index);
					}
					result = true;
					break;
				}
				// Shares a text built by describeTrack, falling back to the app name if that text
				// is empty, and toasts instead when the playlist or track is missing.
				case TYPE_CTXMENU_SHARE:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								String shareMsg = describeTrack(track);
								if (shareMsg.length() == 0)
									shareMsg = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					result = true;
					break;
				}
				// Records the track and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog for that dialog.
				case TYPE_CTXMENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							track.type.isLiveStream();
							pendingTrack = track;
							showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
					result = true;
					break;
				}
				// Only cacheable, non-live tracks are downloaded. The bound cache service is
				// called directly when present; otherwise a DOWNLOAD intent with AUTOPLAY true
				// starts the cache service.
				case TYPE_CTXMENU_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream()))
						{
							if (audioCacheService != null)
								audioCacheService.download(track.uri, false, true);
							else
							{
								Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
								startService(intent);
							}
							String eventName = getEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				}
				// Same as download-and-play, but the service call and the intent both turn
				// autoplay off.
				case TYPE_CTXMENU_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if ((track != null) && (track.isCacheable()) && !(track.type.isLiveStream()))
						{
							if (audioCacheService != null)
								audioCacheService.download(track.uri, false, false);
							else
							{
								Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				// Cancelling needs a bound cache service; without one the entry does nothing.
				case TYPE_CTXMENU_CANCEL_DOWNLOAD:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
							audioCacheService.cancelDownload(track.uri);
					}
					result = true;
					break;
				}
				case TYPE_CTXMENU_PLAY:
				{
					playTrackAt(index);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case TYPE_CTXMENU_PLAY_FROM_LIST:
				{
					playTrackAt(index);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case TYPE_CTXMENU_PAUSE:
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// track is its current one, so a menu on another row cannot stop unrelated
					// playback.
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					result = true;
					break;
				}
				case TYPE_CTXMENU_STOP:
				{
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					result = true;
					break;
				}
				// For the current track of the active list the player seeks to 0 and the cached
				// progress is reset; for any other track only the cached progress is reset, which
				// needs a bound cache service. The rows are redrawn when either happened.
				case TYPE_CTXMENU_RESTART:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean listChanged;
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							listChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							listChanged = true;
						}
						else
							listChanged = false;

						if (listChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					result = true;
					break;
				}
				// Deletes a cached file through the bound service, or through a DELETE intent when
				// the cache service is not bound.
				case TYPE_CTXMENU_DELETE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(track.uri);
							else
							{
								Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * The stored REPEAT_MODE name wins, defaulting to OFF. Enum valueOf never returns null, so the
	 * playlist and service fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state and current index. These go to the activity's own preferences, apart from
	 * the mode preferences, and setupAdapter scrolls back to listIndex.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Hands the local playlist to the service and asks it to play from the current
				// index, or 0 without a playlist.
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
						startService(intent);

						String eventName = getEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// When the service holds this list, previous and next are sent to the service.
				// Otherwise only the local index moves and the rows are redrawn so the highlight
				// follows.
				case R.id.prev:
				{
					if (isCurrentPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isCurrentPlaylistPlaying())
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
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Toggles between sequential and shuffle, reading the current mode from
				// preferences.
				case R.id.indicator_shuffle:
				{
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
				// each time.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Sets the local index, then reads the track from the adapter; nothing is sent when the
	 * adapter has no item there or the service is not bound. After the play intent, trackTitleView
	 * is cleared so updateSeekBar reloads the title from the service.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? adapter.getItem(index) : null;

		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				// The play intent doubles as the bind intent when the service is not yet bound;
				// onServiceConnected then refreshes the seek bar.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	// Brings the new playlist in line with the one the service is playing, then hands it to the service
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Callers assign newPlaylist to playlist before calling, so an equal service list skips
		// the index search and only passes on its state.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A different playlist in the service is left alone and the new list is not
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only while the item at that index in the new
					// list is the one playing. Otherwise the playing item is looked up in the new
					// list, first as an item and then by URI, so an entry rebuilt from the same URI
					// is still found. A result of -1 leaves the new list's index untouched.
					if ((!newPlaylist.isValidIndex(trackIndex)) || (!AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					// The new list's index moves only to a valid found position; -1 keeps the
					// index it already had.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes the service's playback state so the rows show the right play
				// or pause state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the playlist manager's broadcasts to this activity. PLAYLIST_SAVED is registered in
	 * onStart but has no branch here, so it changes nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so the service list is
				// compared with the old local list.
				boolean playlistActive = (audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap so the new list keeps the user's shuffle and
				// repeat choice, not whatever it was stored with.
				Playlist.RepeatMode oldMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist newPlaylist = Audio291224_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldMode;
					playlist.shuffleMode = oldShuffle;
					mergePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					// A freshly loaded list is saved back through the manager service.
					savePlaylist();
					if (playlistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else
				if ("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// Nothing saved or too old to use, so the list is rebuilt from the resource
					// arrays.
					expandPlaylist();
				}
			else
				if ("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					boolean playlistActive = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
					Playlist.RepeatMode oldMode = getRepeatMode();
					Playlist.ShuffleMode oldShuffle = getShuffleMode();

					Playlist newPlaylist = Audio291224_PlaylistManager.getPlaylist();
					if (newPlaylist != null)
					{
						playlist = newPlaylist;
						playlist.repeatMode = oldMode;
						playlist.shuffleMode = oldShuffle;
						mergePlaylist(playlist);
						setupAdapter();
						updateModeIndicators();
						if (playlistActive)
						{
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					// The refresh animation stops whether or not the expanded list could be read.
					stopRefreshAnimation();
				}
			else
				if ("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.ERROR".equals(action))
				{
					// Only an expansion error is acted on, by stopping the refresh animation;
					// other statuses are ignored.
					String statusString = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
					if (statusString != null)
					{
						//noinspection EnumSwitchStatementWhichMissesCases
						switch (PlaylistStatus.valueOf(statusString))
						{
							case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
								break;
							}
						}
					}
				}
		}
	}

	/**
	 * Means the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The pause button shows only while playing this list; in every other case the play button
	 * shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = (isPlaying) && (isCurrentPlaylistPlaying());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the seek bar afresh. It is enabled only when the service holds this list; then its
	 * range, position and time texts come from the prepared player, and a one-second progress
	 * update is scheduled while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isCurrentPlaylistPlaying()))
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					// Current time
					int currentPosition = audioService.getPosition();
					// A position of -1 means unknown and is shown as 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Total time
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// The listener is replaced on every call. Only user drags seek, and only when the
				// service still holds this list; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) && (audioService != null))
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Updates the controls from player broadcasts; every broadcast is ignored while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
					intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; any other value is
					// ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.fromName(stateString);
					if (state == null)
						return;
					switch (state)
					{
						// Preparing shows the pause button at once and resets the bar and time
						// before the track starts.
						case Preparing:
						{
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						// On stop the bar resets and a real track title is cleared, while the "no
						// track" text is left as it is.
						case Stopped:
						{
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								setTrackTitle("");
							break;
						}
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						default:
							break;
					}
					// Rows are redrawn after every state change so the list reflects the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text shows "no track". A real title arriving while the player is
					// stopped and a real title is shown is blanked instead.
					String nowPlaying = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
					if ((nowPlaying != null) && (nowPlaying.length() != 0))
					{
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							nowPlaying = "";
					}
					else
						nowPlaying = getString(R.string.no_track);
					setTrackTitle(nowPlaying);
				}
				else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
	 * whether a live stream's metadata is fetched.
	 */
	private boolean isNewBadHtml(String trackUri)
	{
		return (trackUri != null) && (!trackUri.equals(lastBadHtml));
	}

	/**
	 * Builds the info dialog around a freshly inflated layout, or an indeterminate progress dialog
	 * for the fetch; both ways of closing the info dialog clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch, drops the pending track
				// and removes the dialog so it is rebuilt next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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

	/**
	 * For the info dialog each section's heading, divider and text are shown together when its
	 * text is non-empty and hidden together otherwise. For the progress dialog this is where the
	 * fetch for pendingTrack starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View stationStatusHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View stationStatusLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView stationStatusView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (stationStatusHeadingView != null)
						stationStatusHeadingView.setVisibility(View.VISIBLE);
					if (stationStatusLineView != null)
						stationStatusLineView.setVisibility(View.VISIBLE);
					if (stationStatusView != null)
					{
						stationStatusView.setText(trackInfoShoutcast);
						stationStatusView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (stationStatusHeadingView != null)
						stationStatusHeadingView.setVisibility(View.GONE);
					if (stationStatusLineView != null)
						stationStatusLineView.setVisibility(View.GONE);
					if (stationStatusView != null)
						stationStatusView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout, when the restored offset
						// can be reached.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else
		if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
		{
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				// Live streams get a MetadataTask unless their URI matches lastBadHtml, which
				// shows empty stream info at once instead.
				if (track.type.isLiveStream())
				{
					if (isNewBadHtml(track.uri))
					{
						pendingTrack = track;
						MetadataTask.ResultListener infoHandler = new Audio291224MetadataListener(this, track);
						MetadataTask metadataTask = new MetadataTask(infoHandler);
						trackInfoTask = metadataTask;
						metadataTask.execute(track.uri);
					}
					else
					{
						showTrackInfo(track, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrack = track;
					TrackInfoListener infoHandler = new Audio291224TrackInfoListener(this, track);
					if (track.isAsset())
					{
						AssetInfoTask metadataTask = new AssetInfoTask(infoHandler);
						trackInfoTask = metadataTask;
						try
						{
							String trackFilename = track.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path joins folder and file name; folder "music" and URI
							// "a.mp3" give "music/a.mp3", and a null or empty folder leaves
							// "a.mp3".
							String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + trackFilename : trackFilename;
							metadataTask.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still leads to a dialog: the task
							// state is cleared and a runnable that shows the info is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new Audio291224ShowInfoRunnable(this, track));
						}
					}
					else
					{
						// Other tracks have their info read from the URI by UrlInfoTask.
						UrlInfoTask metadataTask = new UrlInfoTask(infoHandler);
						trackInfoTask = metadataTask;
						metadataTask.execute(track.uri);
					}
				}
			}
			else if (handler != null)
				// With nothing pending, such as a restored dialog whose track was not
				// saved, the progress dialog is removed on the next loop pass rather than
				// during its own preparation. A long toast then says that no track info
				// could be had.
				handler.post(new Audio291224ErrorRunnable(this));
		}
	}

	/**
	 * Refreshes the bar and time text and reschedules itself every 1000 ms while the player is
	 * playing; after a pause it stops until updateSeekBar schedules it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The playlist is placed in the manager's static holder before the SAVE intent starts, so the
	 * service has a list to write to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.action.SAVE", null, this, Audio291224_PlaylistManager.class);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291224_playlist.json");
		Audio291224_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without the menu item yet, the request is only recorded and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Stages an empty playlist with this list's ID, modes and class name, then asks the manager to
	 * fill it from the four resource arrays and save it afterwards. The finished list arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291224_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio291224/playlist_773949_703316_291224";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio291224_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291224_track_files);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291224_track_titles);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291224_track_descriptions);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291224_track_types);

		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291224_playlist.json");
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. A
	 * pending expand plays the first track when the player is stopped, or paused on a different
	 * list.
	 */
	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291224));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if ((pendingPlaylistExpand) && (playlist != null) && (audioService != null))
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
					((audioService.isPaused()) && (!playlistActive)))
					playTrackAt(0);
				pendingPlaylistExpand = false;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio291224_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared ParentChecker with the fixed "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state, then picks the
	 * playlist source: wait for a busy manager, load an expandable list, or build the list
	 * directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio291224_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// The stub takes View.NO_ID as its inflated ID, so the layout keeps its own root ID; a
			// failed inflation hides the stub.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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
		// A RecyclerView is required; it is used without a null check from here on.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1)
			appNameRes = ResourceHelper.getAppNameResId(this);

		// True when the saved state holds an info fetch in progress or an open info dialog.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrack != null) || (showingTrackInfo);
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		pendingPlaylistExpand = false;
		// When the manager is already loading or expanding, its broadcast will supply the list, so
		// no second request is made.
		if (!Audio291224_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio291224_track_types, R.array.Audio291224_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A saved list up to 24 hours old is accepted normally; with track info being
				// restored the age limit passed is 0.
				loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L);
			}
			else
			{
				// A list that cannot be expanded is built at once from the resource arrays and
				// shown without the manager service.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio291224/playlist_773949_703316_291224";
				Playlist.PlaylistExpander loadedBuilder = builder.withResources(this, R.array.Audio291224_track_files,
					R.array.Audio291224_track_titles, R.array.Audio291224_track_descriptions,
					R.array.Audio291224_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.className = getClass().getName();
				playlist = loadedBuilder.build();
				setupAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the expandable and refresh flags are
			// worked out here because no saved state carries them.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291224_track_types, R.array.Audio291224_track_files);
			if (Audio291224_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		// Tints the controls from the toolbar theme until onToolbarSwatchReady supplies colours.
		applyControlColors(-1);
	}

	/**
	 * Pins the share item when enabled and keeps the refresh item only when needRefresh is set,
	 * starting any refresh animation that was deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Stops any info fetch and the blinker and drops the service reference; unbinding is left to
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		blinker.stop();
	}

	/**
	 * Handled items return true; the shuffle items report false so super also sees them, and
	 * unknown items go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This entry always toasts that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt so setupAdapter can
				// restore it.
				saveListState();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			// Prefers the prepared player's now-playing text plus a remote URI, then a description
			// of the local current track, then the app name.
			case R.id.share:
			{
				String shareMsg = "";
				if ((audioService != null) && (audioService.isPrepared()))
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
						shareMsg = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						if (shareMsg.length() > 0)
							shareMsg += " ";
						shareMsg += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					shareMsg = describeTrack(playlist.getCurrentItem());
				if (shareMsg.length() == 0)
					shareMsg = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId;
				switch (getRepeatMode())
				{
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return from the background an expandable list is reread: rebuilt after an EXPANDED
	 * status, or loaded when it was SAVED and no older than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio291224_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys read back in onCreate; the scroll offset is taken from the live view only
	 * while the info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless bound or pending, registers the three
	 * receivers, and updates the seek bar, which stays disabled until the connection callback
	 * refreshes it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;
			Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable list, cancels the cache scan, unbinds and unregisters everything onStart
	 * set up, and clears cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved unless a save or an expand is already under way.
		if ((playlistExpandable) && (!Audio291224_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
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
		// Clearing the cached views makes them be looked up again; a null title view also makes
		// updateSeekBar reload the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background colour of -1 leaves the control bar unchanged; the foreground colour is always
	 * passed to applyControlColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyControlColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		// Supplies the layout used by the base activity; the control stub, recycler and ad layout
		// looked up in onCreate come from it.
		setContentView(R.layout.audio_main);
	}

	// Syncs the cache states of the playlist's tracks with the files on storage and the player's state
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * doInBackground and onPostExecute read everything through this reference, so it has to be
		 * assigned before execute.
		 */
		Audio291224 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// storageReadable holds CachePreferences.isCacheEnabled and storageWritable holds
				// isAutoDownloadEnabled.
				boolean storageReadable = CachePreferences.isCacheEnabled();
				boolean storageWritable = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this list is not the service's, a placeholder from AudioItem.empty() is
					// compared with each track instead of the service's item.
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass so a cancel from onStop ends the
					// scan early.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A track flagged as downloaded loses the flag when caching is
								// off or its file is gone, so the flag follows the file on
								// storage.
								if ((cacheItem.downloaded) && (!((storageReadable) && (activity.isCached(uri)))))
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are restarted only when auto-download is on,
								// and never for live streams or for tracks that are not cacheable.
								if ((storageWritable) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if ((track.isCacheable()) && (!track.type.isLiveStream()))
										activity.audioCacheService.download(track.uri, false, false);
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
									((!playlistActive) || (!isCurrent)))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged when stopped.
							if ((playlistActive) && (isCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound only the downloaded flags are checked against storage.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if ((activity.audioCacheService.hasItem(uri)) && (activity.audioCacheService.getItem(uri).downloaded) &&
								(!((storageReadable) && (activity.isCached(uri)))))
							{
								activity.audioCacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			// The flag tells onPostExecute whether any cache state changed and the rows need
			// redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for a scan that was not cancelled and changed something.
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
