/*
 * Runs one audio playlist screen: a list of tracks in a RecyclerView, a bar of player controls,
 * and menus for sharing, ringtones, downloads and track details. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by the Audio291165_PlaylistManager
 * service, which answers through PlaylistManagerReceiver. Playback runs in AudioService: onStart
 * binds to it and registers the broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Shuffle and repeat modes are stored in shared preferences and applied to both
 * this activity's playlist and the service's playlist. Track details use two managed dialogs: a
 * progress dialog starts a lookup task, and its callback fills the trackInfo fields and opens the
 * details dialog. Setting a ringtone can pass through a write-settings screen and a storage
 * permission request, with pendingRequestCode and pendingRequestArg carrying the request from one
 * step to the next.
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
 * Acts as its own click listener for the control bar and as the adapter's row click and
 * context-menu listener, so list rows and buttons all report back into this class.
 */
public class Audio291165 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackMenuListener
{
	private static boolean sFirstLaunch = true;
	/**
	 * One checker is shared by every instance of the activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Track whose details are being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it, the callbacks clear it, and onSaveInstanceState stores it
	 * so a recreated activity can start the lookup again.
	 */
	AudioItem pendingTrack;
	/**
	 * Refresh action found in onCreateOptionsMenu. It is null before the menu exists or when no
	 * refresh is needed, and showRefreshAction then only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Receivers are non-null only between onStart and onStop; each is created and registered there
	 * just once, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSession cacheListener;
	/**
	 * Running lookup task. Package access lets the static callback classes clear it; the progress
	 * dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * onStop cancels and drops this task if it is set.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * View inflated for the details dialog. onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the text that AudioTrackLoadCallback.onError stored. hasNewErrorHtml compares a track
	 * URI against it, and on a match onPrepareDialog shows empty stream data instead of starting a
	 * new lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Playlist this screen shows. A load or expand broadcast replaces it, and onServiceConnected
	 * replaces it with the service's own instance when both hold the same playlist.
	 */
	private Playlist playlist;
	/**
	 * onCreate sets it false; while it is true, refreshList or onServiceConnected starts track 0
	 * and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * repeat it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the track resources call for the playlist manager to expand them; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Each menu flag gates both adding its item in onCreateTrackContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True while the details dialog is open or due to open; it is saved across recreation and
	 * cleared by the dialog's OK button and cancel listener.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	
	/**
	 * The layout manager supplies the first fully visible row for savePosition and scrolls back to
	 * it in refreshList.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Shuffle and repeat modes are kept in this named preferences file; the list position and
	 * player state go to the activity's own file through getPreferences.
	 */
	private static final String PREFS_NAME = "com.melnedex.pbdsmguiyw.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
		
	/**
	 * Each context-menu code is also the menu group id, and codes 1 to 3 double as permission
	 * request codes, so onRequestPermissionsResult can map a result back to a ringtone type.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_NOW = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_LATER = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	
	/**
	 * Views are looked up lazily when null; onStop clears titleView and seekBar so they are found
	 * again later.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	
	/**
	 * Resource id of the app name, resolved in onCreate while still -1 and used as fallback share
	 * text.
	 */
	int sourceId = -1;
	
	/**
	 * A ringtone request in flight: the menu group id and the list position. Both are -1 when no
	 * request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	
	private String statusText;
	/**
	 * Display rotation read in onCreate; it stays -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, and only its text is replaced for each message shown.
	 */
	private Toast toast = null;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Initial tints, used until applyToolbarColors replaces them from the toolbar theme or the
	 * swatch tint.
	 */
	private int activeTextTint = -536870913;
	private int inactiveTextTint = -536870913;
	
	/**
	 * serviceBinding keeps onStart from asking for a second binding while one is already
	 * requested; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned as an action or removed.
	 */
	private boolean shareActionVisible = true;

	/**
	 * Visibility phase of the current-time text, flipped on every blinkTimer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created along with the activity, so runnables posted here run on the UI thread; dialog work
	 * from the lookup callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Builds share text for one track: the title, then artist, album and year in parentheses, then
	 * the URI for remote items, all wrapped in the listening_to string. For example, title "Song",
	 * artist "A", no album and year "2001" give "Song (A, 2001)", and a remote item adds a space
	 * and its URI.
	 */
	private String buildTrackLabel(AudioItem track)
	{
		String label;
		
		if (track != null)
		{
			label = track.title;
			
			if (label != null && label.length() > 0)
			{
				String artistInfo = track.artist;
				String albumInfo = track.album;
				String yearInfo = track.year;
				boolean hasTrackInfo = (artistInfo != null && artistInfo.length() > 0);
				boolean hasAlbumInfo = (albumInfo != null && albumInfo.length() > 0);
				boolean hasYearInfo = (yearInfo != null && yearInfo.length() > 0);
				
				// The parentheses appear only if at least one of artist, album or year is
				// non-empty; present parts keep that order and are joined by ", ".
				if (hasTrackInfo || hasAlbumInfo || hasYearInfo)
				{
					label += " (";
					
					if (hasTrackInfo)
					{
						label += artistInfo;
						
						if (hasAlbumInfo)
						{
							label += ", " + albumInfo;
						}
						
						if (hasYearInfo)
						{
							label += ", " + yearInfo;
						}
					}
					else if (hasAlbumInfo)
					{
						label += albumInfo;
						
						if (hasYearInfo)
						{
							label += ", " + yearInfo;
						}
					}
					else if (hasYearInfo)
					{
						label += yearInfo;
					}
					
					label += ")";
				}
				
				// Remote items also carry their URI, so the shared text names where the audio
				// comes from.
				if (track.isRemote())
				{
					if (label.length() > 0)
					{
						label += " ";
					}
					
					label += track.uri;
				}
			}
			else
			{
				// With no title the URI is used alone, and with no URI either the label is empty.
				String url = track.uri;
				
				if (url != null && url.length() > 0)
				{
					label = track.uri;
				}
				else
				{
					label = "";
				}
			}
		}
		else
		{
			label = "";
		}
		
		// Even a null track goes through the format string, with an empty label.
		return getString(R.string.listening_to, label);
	}
	
	/**
	 * Saves the pending request, then explains why changing system settings is needed. OK opens
	 * the system write-settings screen for this package, and onActivityResult continues the
	 * request; any other answer or a cancel drops it.
	 */
	private void requestSettingsPermission(int requestCode, int arg)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// The package URI opens the settings page for this app.
						intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
						
						// Request code 50 is the one onActivityResult checks to resume the pending
						// request.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			}
		);
	}
	
	/**
	 * Asks for storage access and then applies the ringtone type. If access is already granted it
	 * acts at once; if the platform wants a rationale it shows one before asking; otherwise it
	 * asks directly. The request code is the menu code, so onRequestPermissionsResult can tell the
	 * three types apart.
	 */
	private void requestStoragePermission(int requestCode, int arg)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{	
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The field is used inside the listener; it still holds the code
								// set above because only the negative and cancel paths reset it.
								ActivityCompat.requestPermissions(Audio291165.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
					}
				);
			}
			else 
			{
				ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Access is already held, so no permission callback follows: apply the type now and
			// clear the pending state here.
			switch (requestCode)
			{
			case CONTEXT_MENU_RINGTONE: setAsRingtoneType(arg, RingtoneManager.TYPE_RINGTONE); break;
			case CONTEXT_MENU_NOTIFICATION: setAsRingtoneType(arg, RingtoneManager.TYPE_NOTIFICATION); break;
			case CONTEXT_MENU_ALARM: setAsRingtoneType(arg, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}
				
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}	
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the age limit
	 * is passed through unchanged.
	 */
	private void scheduleLoadPlaylist(long maxPlaylistAgeMillis)
	{
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.LOAD",
			null, this, Audio291165_PlaylistManager.class);
		
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291165_playlist.json");
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxPlaylistAgeMillis);
		startService(intent);
	}
	
	/**
	 * Shows stream details for a track. It is called by AudioTrackLoadCallback with a task result
	 * and by onPrepareDialog with empty data. The task and pending track are cleared at once, and
	 * the dialog work is posted to the handler so it runs on the UI thread after the current call
	 * returns.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata meta)
	{
		trackInfoTask = null;
		pendingTrack = null;
		
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newline = System.getProperty("line.separator");
					
					// Empty data is tested by reference, so only the shared empty instance counts
					// as having no data.
					if (meta != null && meta != StreamMetadata.empty())
					{
						if (meta.getSongTitle().length() > 0)
						{
							// The stream's song goes under the track title after a blank line:
							// "Radio" and "Tune" give "Radio", two line breaks, then "Tune".
							trackInfoTitle = track.title + newline + newline + meta.getSongTitle();
						}
						else
						{
							trackInfoTitle = track.title;
						}
						
						// A status other than 0 reads as online. Then come current and unique
						// listeners, peak, maximum and bitrate, one line each.
						trackInfoShoutcast = 
								(meta.status != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, meta.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, meta.maxListeners) + newline +
								getString(R.string.metadata_bitrate, meta.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					
					// Stream details carry no artist, album or year, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
						
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					hasNewErrorHtml(track.uri);
				}
			});
		}	
	}
	
	/**
	 * In SHUFFLE mode only the active tint is applied and the drawable is kept; SEQUENTIAL and any
	 * other mode reset the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (button != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
				button.setColorFilter(inactiveTextTint, PorterDuff.Mode.SRC_IN);
				break;
                    
			case SHUFFLE:
				button.setColorFilter(activeTextTint, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
				button.setColorFilter(inactiveTextTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode everywhere: to the local playlist (shuffling it and redrawing rows on
	 * SHUFFLE), to the service's playlist, to the indicator and to preferences, then shows the
	 * toast if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
				
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();

				// Rows are redrawn because shuffling changes the order the adapter shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
			
		Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
			
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = newMode;
				
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{	
				// If the service's list already has the local list's order, as when both are the
				// same object after onServiceConnected, it is not shuffled a second time; with no
				// local playlist it is always shuffled.
				boolean shuffle = (playlist != null ? 
					!currentPlaylist.hasSameOrder(playlist) : true);
				
				if (shuffle)
				{
					currentPlaylist.shuffle();
				}
			}
		}
			
		updateShuffleIndicator(newMode);
			
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
				
			if (editor != null)
			{
				// loadShuffleMode reads this preference back, so the shuffle button and the
				// options menu follow the stored value.
				editor.putString(PREF_PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null)
		{
			if (toastMessage.length() > 0)
			{
				showToast(toastMessage);
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable with the active tint, ALL_TRACKS the repeat drawable
	 * with the active tint, and OFF or any other mode the repeat drawable with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
		{
			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				imageView.setColorFilter(inactiveTextTint, PorterDuff.Mode.SRC_IN);
				break;
    						
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); 
				imageView.setColorFilter(activeTextTint, PorterDuff.Mode.SRC_IN);
				break;
    						
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeTextTint, PorterDuff.Mode.SRC_IN);
				break;
    						
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				imageView.setColorFilter(inactiveTextTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a repeat mode to the service, then to the local playlist, the indicator and
	 * preferences, then shows the toast if it is non-empty; loadRepeatMode reads the stored name
	 * back later.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
			
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
			
		updateRepeatIndicator(newMode);
			
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
				
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null)
		{
			if (toastMessage.length() > 0)
			{
				showToast(toastMessage);
			}
		}
	}
	
	/**
	 * Both buttons get the same click listener, which tells them apart by the button code it
	 * receives.
	 */
	private void showPermissionDialog(String message, 
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The dialog is neither kept nor managed by the activity; it is built and shown on each
		// call.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * The pause button shows only when the caller reports playback and this activity's playlist is
	 * the one the service holds; otherwise the play button shows. For example, a service playing
	 * another playlist leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isCurrentPlaylistPlaying())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	// A cached copy counts only if its file is still present on storage.
	private static boolean isExternalUrlCached(Audio291165 activity, String url)
	{
		return activity.audioCacheService != null && url != null && url.length() > 0 &&
			new File(activity.audioCacheService.getItemPath(url)).exists();
	}
	
	/**
	 * True only for a non-null string that differs from lastBadHtml, so a null URI always counts
	 * as not new.
	 */
	private boolean hasNewErrorHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets the active tint from the toolbar theme's text color when tint is -1, or from the given
	 * tint otherwise. The inactive tint is the theme's secondary text color, or the active tint
	 * when the theme attribute is missing. The play, pause, prev and next buttons and the title
	 * and time texts get the active tint, and the shuffle and repeat buttons the inactive one
	 * until their indicators are updated.
	 */
	private void applyToolbarColors(int tint)
	{
		// If tint is -1 and the theme attribute is missing, the active tint keeps its previous
		// value.
		if (tint == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (themeResId != 0)
			{
				activeTextTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			activeTextTint = tint;
		}
		
		inactiveTextTint = activeTextTint;
		
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (themeResId != 0)
		{
			inactiveTextTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeTextTint);
		}
		
		ImageView image = (ImageView)findViewById(R.id.play);
		
		if (image != null)
		{
			image.setColorFilter(activeTextTint, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.pause);
		
		if (image != null)
		{
			image.setColorFilter(activeTextTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView)findViewById(R.id.track_title);
		
		if (text != null)
		{
			text.setTextColor(activeTextTint);
		}
		
		text = (TextView)findViewById(R.id.time_current);
		
		if (text != null)
		{
			text.setTextColor(activeTextTint);
		}
		
		image = (ImageView)findViewById(R.id.prev);
		
		if (image != null)
		{
			image.setColorFilter(activeTextTint, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.next);
		
		if (image != null)
		{
			image.setColorFilter(activeTextTint, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (image != null)
		{
			image.setColorFilter(inactiveTextTint, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (image != null)
		{
			image.setColorFilter(inactiveTextTint, PorterDuff.Mode.SRC_IN);
		}
		
		text = (TextView)findViewById(R.id.time_total);
		
		if (text != null)
		{
			text.setTextColor(activeTextTint);
		}
	}
	
	/**
	 * Sets the track at a list position as ringtone, notification or alarm sound through
	 * SetRingtoneService. External storage must be mounted, a playlist present and the position
	 * valid. Live streams are refused, and the ringtone type is refused while isWifiOnlyDevice
	 * returns false; each refusal shows a long toast.
	 */
	private void setAsRingtoneType(int position, int ringtoneType)
	{
		String status = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			if (playlist != null)
			{
				final AudioItem track = 
					(playlist.isValidIndex(position) ? playlist.getItem(position) : null);
		
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist's folder and the type; its
						// outcome comes back as broadcasts that SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);  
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
		else
		{
			// getRingtoneTypeName throws for any type other than the three RingtoneManager types,
			// and all callers here pass one of those.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Starts the track at a list position. It sets the playlist's current index, hands the whole
	 * playlist to the service, and sends the play action with the index as an extra. Without a
	 * bound service or an adapter row at that position only the index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null ? adapter.getItem(position) : null);
		
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
				
			intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
	
			startService(intent);
	
			// Clearing titleView makes the next updateSeekBar set the title from the service's
			// now-playing text, since it does so only when titleView is null.
			titleView = null;

			// Before the first binding completes, binding here leads to onServiceConnected, which
			// calls updateSeekBar itself.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name = null;
		
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType); 
		}
		
		return name;
	}
	
	/**
	 * The text is also kept in statusText, which onSaveInstanceState stores and the receiver
	 * compares against no_track.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
	 * carrying this screen's id, class and stored modes is set as the manager's current playlist,
	 * the resource ids and file name are passed in the intent, and saving after expansion is
	 * requested. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio291165_PlaylistManager.class);
			
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio291165/playlist_773949_703316_291165";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		
		Audio291165_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio291165_track_files);
			
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio291165_track_titles);
			
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio291165_track_descriptions);

		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio291165_track_types);
			
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", "Audio291165_playlist.json");
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Shows the playlist: the first call creates the adapter and later calls only swap its
	 * playlist. It then scrolls to the row saved by savePosition and, if autoplay is pending, may
	 * start track 0.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
					playlist, R.layout.audio_list_row_audio291165));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// The saved row comes from the activity's own preferences file, with row 0 when
			// nothing was saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Autoplay starts track 0 only when the service is stopped, or paused on a
				// different playlist, so ongoing playback of this playlist is left alone. The flag
				// is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() &&
					!isSamePlaylist))
				{
					playTrack(0);
				}
				
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Reads the repeat mode name from preferences, with OFF when none is stored; a stored
	 * "ALL_TRACKS" gives ALL_TRACKS. valueOf throws IllegalArgumentException for a name that is
	 * not a constant, and the fallback chain below runs only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
			
			String modeName = prefs.getString(PREF_REPEAT_MODE, defaultMode.name());
			
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		if (repeatMode == null)
		{
			repeatMode = 
				(playlist != null ? playlist.repeatMode :
				(audioService != null ? audioService.getRepeatMode() : 
				Playlist.RepeatMode.OFF));
		}
		
		return repeatMode;
	}
	
	/**
	 * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL when nothing is stored and the
	 * same valueOf rule for unknown names.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
			
			String modeName = prefs.getString(PREF_PLAYLIST_MODE, defaultMode.name());
			
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		if (shuffleMode == null)
		{
			shuffleMode = 
				(playlist != null ? playlist.shuffleMode :
				(audioService != null ? audioService.getShuffleMode() : 
				Playlist.ShuffleMode.SEQUENTIAL));
		}
		
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with 0 when there is none, and, with a playlist, its
	 * playback state name and current index. refreshList scrolls back to this row.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstVisible);

					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, 
							playlist.playbackState.name());

						editor.putInt(PREF_CURRENT_TRACK, 
							playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when a service is bound and holds the same playlist as this screen; it does not check
	 * whether playback is running.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Before Android M apps could write system settings without asking, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}
	
	/**
	 * Returns true when no TelephonyManager is available or its phone type is anything other than
	 * PHONE_TYPE_NONE; the context menu and setAsRingtoneType both gate the ringtone type on this
	 * result.
	 */
	private boolean isWifiOnlyDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the wish
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also cancels a wish recorded before the menu existed.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Brings the seek bar and time texts in line with the service. The bar is enabled only while
	 * the service holds this playlist. Once the track is prepared, max is the duration and
	 * progress the position, with "0:00" shown when either is -1. A change listener is installed
	 * on every call, and the play and pause buttons are updated.
	 */
	private void updateSeekBar()
	{
		// The bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
					
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
						
					int duration = audioService.getDuration();
					
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
						
					if (audioService.isPlaying())
					{
						// progressUpdater posts itself again every 1000 ms while the service
						// plays, so this starts a repeating update.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
						
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, 
						boolean fromUser) 
					{
						// Only drags by the user seek, and only while the service holds this
						// playlist; the time label follows the drag in either case.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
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
						
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist before the save
	 * request, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.action.SAVE",
			null, this, Audio291165_PlaylistManager.class);
		
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
			"Audio291165_playlist.json");
		
		Audio291165_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Negative positions, which the adapter can report for rows without a position, are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu item uses its action code as group id and the list position as item id, and
	 * onContextItemSelected reads both back. Items are added only for a valid position, and the
	 * ringtone item also needs isWifiOnlyDevice to return true.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isWifiOnlyDevice())
			{
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio291165_activity_title);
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
	 * Passes this activity and "material" to the shared ParentChecker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
	/**
	 * Request code 50 returns from the write-settings screen opened by requestSettingsPermission.
	 * If writing is now allowed and a request is pending, it continues to the storage permission
	 * step; otherwise the pending request is dropped. The superclass always sees the result as
	 * well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist. Prev and next go to the service when it holds this playlist;
	 * otherwise they move the local selection and redraw. Shuffle flips between SEQUENTIAL and
	 * SHUFFLE by the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view != null)
		{
			int id = view.getId();
		
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
						
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
	
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} 
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} 
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Without playback of this playlist, prev and next only move the highlighted
					// row.
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode newMode;
				Playlist.ShuffleMode currentMode = loadShuffleMode();
					
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
				}
			} 
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode newMode;
				Playlist.RepeatMode currentMode = loadRepeatMode();
					
				switch (currentMode)
				{
				case OFF: 
					newMode = Playlist.RepeatMode.ONE_TRACK; 
					setRepeatMode(newMode, getString(R.string.repeating_current_song)); 
					break;
				case ONE_TRACK: 
					newMode = Playlist.RepeatMode.ALL_TRACKS; 
					setRepeatMode(newMode, getString(R.string.repeating_all_songs)); 
					break;
				case ALL_TRACKS: 
					newMode = Playlist.RepeatMode.OFF; 
					setRepeatMode(newMode, getString(R.string.repeat_is_off)); 
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Dispatches a context-menu choice by group id, with the item id as the list position; an id
	 * of -1 or an unknown group goes to the superclass. Ringtone, notification and alarm go
	 * through the permission steps; share, track info, downloads, play, pause, stop, reset and
	 * delete act on the item at that position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem track;
		boolean handled = true;
		
		int position = item.getItemId();
		
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// If settings are already writable, only storage access is left; otherwise the
					// settings screen comes first, and onActivityResult then asks for storage.
					if (canWriteSettings())
					{
						requestStoragePermission(CONTEXT_MENU_RINGTONE, position);
					}
					else
					{
						requestSettingsPermission(CONTEXT_MENU_RINGTONE, position);
					}
				}
				break;
	        	
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(CONTEXT_MENU_NOTIFICATION, position);
					}
					else
					{
						requestSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
					}
				}
				break;
	        	
			case CONTEXT_MENU_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(CONTEXT_MENU_ALARM, position);
					}
					else
					{
						requestSettingsPermission(CONTEXT_MENU_ALARM, position);
					}
				}
				break;
	                    	
			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						String message = null;
								
						if (trackItem != null)
						{
							message = buildTrackLabel(trackItem);
									
							// If the track label comes out empty, the share text names the app
							// instead.
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, 
								ResourceHelper.getAppName(this, sourceId));
							}
								
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
						
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
	                    	
			case CONTEXT_MENU_TRACK_INFO: 
				if (playlist != null)
				{
					track = playlist.getItem(position);
						
					if (track != null)
					{
						track.type.isLiveStream();
								
						// The lookup itself starts in onPrepareDialog, which runs when this dialog
						// is shown.
						pendingTrack = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			case CONTEXT_MENU_DOWNLOAD_NOW:
				if (playlist != null)
				{
					track = playlist.getItem(position);
						
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Download now and download later differ only in the last download
							// argument and the AUTOPLAY extra (true for now, false for later);
							// when the cache service is not bound, an intent to AudioCacheService
							// carries the same request.
							audioCacheService.download(track.uri, false, true);
						}
						else
						{
							Intent intent = new Intent(
								"com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), 
									AudioCacheService.class);
								
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", 
								track.uri);
								
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
								
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			case CONTEXT_MENU_DOWNLOAD_LATER:
				if (playlist != null)
				{
					track = playlist.getItem(position);
						
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, false);
						}
						else
						{
							Intent intent = new Intent(
								"com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), 
									AudioCacheService.class);
									
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", 
								track.uri);
								
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
								
							startService(intent);
						}
					}
				}
				break;
				
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					track = playlist.getItem(position);
						
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
				
			case CONTEXT_MENU_PLAY:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case CONTEXT_MENU_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
	                    	
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
	                    	
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
	                    	
			case CONTEXT_MENU_RESET: 
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					
					// Resetting the current track also seeks the service to 0. Other tracks are
					// reset only through the cache service's stored progress, and without that
					// service nothing changes and no redraw follows.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						
						reset = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							reset = true;
						}
					}
					
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (playlist != null)
				{
					track = playlist.getItem(position);
						
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent intent = new Intent(
								"com.melnedex.pbdsmguiyw.AudioCache.action.DELETE",
									null, getApplicationContext(), 
									AudioCacheService.class);
									
							intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", 
								track.uri);
								
							startService(intent);
						}
					}
				}
				break;
	                    
			default:	
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Builds the screen. It inflates the control bar into its stub, wires the buttons, sets up the
	 * list and restores saved state. It then picks the playlist source: unless the manager is
	 * already loading, an expandable playlist is loaded from its saved JSON and any other is built
	 * from resource arrays and shown at once. If the manager is already working, only the flags
	 * are recomputed on a fresh start and the progress shows while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio291165_activity_title);
        
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			
			// The inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			
			if (view == null)
			{
				// A failed inflation hides the stub so no empty bar takes space.
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) 
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) 
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		// The list is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (sourceId == -1)
		{
			sourceId = ResourceHelper.getAppNameResId(this);
		}
		
		boolean trackInfoPending;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7HTML);
			pendingTrack = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A lookup counts as pending if a track was being fetched or the details dialog was
			// open when state was saved.
			trackInfoPending = (pendingTrack != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			
			if (statusText != null)
			{
				// The restored title is shown at once rather than waiting for the service.
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = 
				savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			
			needRefreshAction = 
				savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			
			playlistExpandable = 
				savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
		
		autoPlayPending = false;
		
		if (!Audio291165_PlaylistManager.isLoading(this))
		{
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Audio291165_track_types,
				R.array.Audio291165_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// a stale playlist is reloaded unless track info is being shown
				long maxPlaylistAge = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
				
				scheduleLoadPlaylist(maxPlaylistAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio291165/playlist_773949_703316_291165";
				expander = expander.withResources(this, R.array.Audio291165_track_files,
					R.array.Audio291165_track_titles,
					R.array.Audio291165_track_descriptions,
					R.array.Audio291165_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();

				// Built directly from the resource arrays, so no manager broadcast is awaited and
				// the list is shown at once.
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these flags; after recreation they come from the
				// Bundle.
				playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio291165_track_types,
					R.array.Audio291165_track_files);
			
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio291165_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
			
		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 asks for the toolbar theme's tint; onToolbarSwatchReady can later replace it.
		applyToolbarColors(-1);
	}
	
	/**
	 * Builds the two managed dialogs. The details dialog keeps its inflated view in trackInfoView
	 * for filling and for saving its scroll position; both its OK button and a cancel clear
	 * showingTrackInfo. The progress dialog spins with no end; cancelling it stops a running
	 * lookup and removes the dialog so the next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a running task is cancelled and removed; with no task the cancel just
					// dismisses the dialog.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Inflates the options menu. The share item is pinned as an action with its icon or removed,
	 * and the refresh item is kept only when a refresh is needed, repeating a progress wish made
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			// The reference is cleared along with the removed item, so showRefreshAction falls
			// back to recording the wish.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Cancels a running lookup, drops the pending track and the service reference, and stops the
	 * blink timer, so no later callback works on a destroyed screen.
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
		
		blinkTimer.stop();
	}
	
	/**
	 * Handles options items; the result is true if a case handled the item or if the superclass
	 * does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;

		switch (item.getItemId()) 
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
		{
			// The list position is saved first because refreshList scrolls back to it once the
			// expanded playlist arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
					
		case R.id.stop: 
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
                
			handled = true;
			break;
    			
		case R.id.share:
		{
			String message = "";
			
			// With a prepared service the share text comes from its now-playing text, unless that
			// is empty or no_track, and remote items add their URI. Otherwise the local current
			// item's label is used, and the app name when both give nothing.
			if (audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}
				
				AudioItem track = audioService.getCurrentItem();
					
				if (track != null && track.isRemote())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					
					message += track.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				message = buildTrackLabel(playlist.getCurrentItem());
			}
	        
			if (message.length() == 0)
			{
				message = getString(R.string.listening_to, ResourceHelper.getAppName(this, sourceId));
			}
			        
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
				        
			startActivity(intent);
			handled = true;
			break;
		}
			
		case R.id.repeat_mode_off:
			// Repeat choices need a playlist and are marked handled; shuffle choices always apply
			// but stay unmarked, so the superclass also sees them.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
            
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
            
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
            
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
            
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
				
		default:
			break;
		}
			
		return (handled || super.onOptionsItemSelected(item));
	}
	
	/**
	 * Saving here keeps the list position current before the screen can be stopped or killed.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		savePosition();
		configChanging = false;
	}
	
	/**
	 * Fills a managed dialog before it shows. The details dialog gets title, artist, album, year,
	 * stream and description sections, each with its heading, line and text hidden when the value
	 * is empty. The progress dialog starts the lookup for pendingTrack: stream data for live
	 * streams, file tags for assets through a file descriptor, and tags from the URL otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (text != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						// An empty title still shows a placeholder, so the title section never
						// disappears.
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
						
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
						
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
						
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
						
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
					
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text is laid out;
							// ScrollView.scrollTo clamps to the content height, which is 0 before
							// layout.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem track = pendingTrack;
			
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					// A URI that matches lastBadHtml skips the network lookup and shows the dialog
					// with empty stream data.
					if (hasNewErrorHtml(track.uri))
					{
						// Stored again so a save before the result arrives still carries the
						// track.
						pendingTrack = track;
						MetadataTask.ResultListener callback = new AudioTrackLoadCallback(this, track);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(track.uri);
					}
					else
					{
						showTrackInfo(track, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrack = track;
					
					TrackInfoListener callback = new TrackInfoCallback(this, track);

					if (track.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						
						try 
						{
							String fileName = track.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The path is folder/file when the playlist has a folder, else the
							// file name alone.
							String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
							
							task.execute(getAssets().openFd(path));
						}
						catch (IOException ioe)
						{
							// A missing asset still shows the dialog, with the item's title and
							// description only, from a posted runnable.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							
							if (handler != null)
							{
								handler.post(new ResetTrackInfoTask(this, track));
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(track.uri);
					}
				}
			}
			else
			{
				// With nothing to look up, the progress dialog is removed by a posted runnable,
				// after showDialog has returned, and a toast says so.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}
	
	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem root = menu.findItem(R.id.shuffle_mode);
		
		if (root != null)
		{
			SubMenu subMenu = root.getSubMenu();
			
			if (subMenu != null)
			{
				int id = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				MenuItem item = subMenu.findItem(id);
				
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		root = menu.findItem(R.id.repeat_mode);
		
		if (root != null)
		{
			SubMenu subMenu = root.getSubMenu();
			
			if (subMenu != null)
			{
				int id;
				Playlist.RepeatMode mode = loadRepeatMode();
				
				switch (mode)
				{
				case OFF: id = R.id.repeat_mode_off; break;
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				default: id = R.id.repeat_mode_off; break;
				}
				
				MenuItem item = subMenu.findItem(id);
				
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the menu code set in requestStoragePermission, and pendingRequestArg
	 * holds the list position. A grant applies the matching ringtone type; a denial does nothing.
	 * Other codes go to the superclass, and every result clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
		String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
		case CONTEXT_MENU_RINGTONE:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsRingtoneType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}             
			break;
				            
		case CONTEXT_MENU_NOTIFICATION:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsRingtoneType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}             
			break;
								
		case CONTEXT_MENU_ALARM:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsRingtoneType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}             
			break;		            
		default:
			super.onRequestPermissionsResult(requestCode, permissions, 
				grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Only an expandable playlist is refreshed on return. An EXPANDED status expands the resources
	 * again, and a SAVED status reloads the saved JSON with a 24-hour age limit.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
		
			PlaylistStatus status = Audio291165_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				scheduleLoadPlaylist(24 * 60 * 60 * 1000);
			}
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
	
	/**
	 * Flags that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the pending lookup, the details fields, the refresh flags and the title. The scroll
	 * offset is read from the live view only while the dialog shows; otherwise it is not written,
	 * and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
		}

		outState.putString(STATE_LAST_BAD7HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);

			if (descriptionScrollView != null)
			{
				trackInfoScrollY = descriptionScrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	/**
	 * Reads the player type, asks for a binding to AudioService once (BIND_AUTO_CREATE creates the
	 * service if needed), registers the three receivers not yet present, and updates the seek bar.
	 * Before binding completes the bar stays disabled, and onServiceConnected updates it again.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters all receivers, clears cached views and hides the refresh progress.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		if (playlistExpandable && !Audio291165_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// The flags reset along with the unbinding, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
            
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing titleView makes the next updateSeekBar reset the title from the service.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A color other than -1 becomes the control bar's background, and the tint is always applied
	 * to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tint)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
		
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(tint);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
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
	 * Takes in the playlist manager's results: a loaded or expanded playlist replaces the local
	 * one and may be handed to the service, a missing saved playlist triggers expansion, and an
	 * expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		// Points the service at the freshly loaded playlist, keeping its current track selected.
		private void resyncPlaylist(Playlist playlist)
		{
			// If the service holds no playlist, the loaded playlist is handed over as it is.
			if (audioService != null && playlist != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist != null)
				{
					Playlist.checkState();

					// The activity field was already set to the loaded playlist by the caller, so
					// this compares the service's list with the new one.
					if (!audioServicePlaylist.isEqualTo(Audio291165.this.playlist))
					{
						if (!audioServicePlaylist.isSamePlaylist(playlist))
						{
							// A service playing a different playlist is left untouched; the loaded
							// playlist is not handed to it.
							return;
						}
						
						int index = audioServicePlaylist.getCurrentIndex();

						// The service's index is trusted only while the loaded playlist holds the
						// playing track there. Otherwise that track is looked up in the loaded
						// playlist, first as an item and then by URL.
						if (!playlist.isValidIndex(index) || !AudioItem.areSame(playlist.getItem(index),
							audioService.getCurrentItem()))
						{
							AudioItem currentTrack = audioService.getCurrentItem();

							if (currentTrack != null)
							{
								index = playlist.indexOf(currentTrack);

								if (index == -1)
								{
									index = playlist.indexOfUri(currentTrack.uri);
								}
							}
							else
							{
								index = -1;
							}
						}

						if (playlist.isValidIndex(index))
						{
							playlist.setCurrentIndex(index);
						}
					}

					// The loaded list takes the service's playback state, so its rows show the
					// same state.
					playlist.playbackState = audioService.getPlaybackState();			
				}

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean updateServicePlaylist = true;
			String action = intent.getAction();
			
			if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service keeps its playlist when none is bound or it plays a different one; a
				// null service playlist counts as the same.
				if (audioService == null || (audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateServicePlaylist = false;
				}
				
				// Loaded playlists carry their own modes, so the stored modes replace them.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio291165_PlaylistManager.getCurrentPlaylist();
					
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					resyncPlaylist(playlist);

					refreshList();
					
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Saved straight away after loading.
					savePlaylist();
					
					if (updateServicePlaylist)
					{
						// Safe to dereference: updateServicePlaylist stays true only when
						// audioService is non-null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist: rebuild it from the resource arrays.
				expandPlaylist();
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || (audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateServicePlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio291165_PlaylistManager.getCurrentPlaylist();
					
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					resyncPlaylist(playlist);

					refreshList();
					
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The progress ends whether or not an expanded playlist was delivered.
				hideRefreshAction();
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291165.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");

				if (text != null)
				{
					// valueOf throws IllegalArgumentException if the status text is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(text);

					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}
	
	/**
	 * Follows the player's broadcasts, but only while the service holds this screen's playlist;
	 * broadcasts about other playlists are dropped. State changes update buttons, time, seek bar
	 * and blinking and then redraw the rows; the other actions update position, title or error
	 * text.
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
					String stateValue = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
					intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant. Unknown text and null
					// are ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.fromName(stateValue);
					if (playbackState == null)
					{
						return;
					}
					
					switch (playbackState)
					{
					// Preparing shows the pause button and the new title and resets the time to
					// "0:00" with the blinking stopped.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
							
						updatePlayPauseButtons(true);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
							
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
								
						setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
							
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
							
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
							
						// The title clears on stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
								
						break;

					case Playing:
						// updateSeekBar also restarts the one-second progress loop if the service
						// is playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
										
					case Paused:
						// A pause shows the play button and starts blinking the current time.
						updatePlayPauseButtons(false);
						
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
						
					default:
						break;
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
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
					String trackTitle = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");

					// An empty now-playing text becomes no_track; while stopped, any other
					// non-empty text is replaced by "" unless the title already reads no_track.
					if (trackTitle == null || trackTitle.length() == 0)
					{
						trackTitle = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackTitle = "";
						}
					}

					setTrackTitle(trackTitle);
				}
				else if (!"com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
					
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}
	
	// Brings the cache states of the playlist's items in line with the player and the files on storage.
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * doInBackground reads this activity's fields, so it must be assigned before execute.
		 */
		Audio291165 activity;
		
		@Override 
		protected final Object doInBackground(Object[] args)
		{
			boolean redraw;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepDownloaded = CachePreferences.isCacheEnabled();
				boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the isCurrentPlaylist checks below
					// treat every row as not current.
					AudioItem current = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					final int count = activity.playlist.size();
					redraw = false;

					// The cancel check in the loop condition stops a long playlist early once
					// onStop cancels the task.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String downloadUrl = item.uri;
							boolean isCurrentTrack = item.isSameAs(current);

							if (activity.audioCacheService.hasItem(downloadUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(downloadUrl);

								if (cacheItem.downloaded && !(keepDownloaded &&
									isExternalUrlCached(activity, downloadUrl)))
								{
									activity.audioCacheService.setItemDownloaded(downloadUrl, false);
									redraw = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (autoQueue && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STOPPED);
									redraw = true;
								}
							}

							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(downloadUrl, 
											CacheItem.CacheState.STREAMING);
										redraw = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(downloadUrl, 
											CacheItem.CacheState.PLAYING);
										redraw = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(downloadUrl, 
										CacheItem.CacheState.PAUSED);
									redraw = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player, only the downloaded marks are checked.
					final int count = activity.playlist.size();
					redraw = false;
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String downloadUrl = item.uri;
							
							if (activity.audioCacheService.hasItem(downloadUrl) &&
								activity.audioCacheService.getItem(downloadUrl).downloaded &&
								!(keepDownloaded && isExternalUrlCached(activity, downloadUrl)))
							{
								activity.audioCacheService.setItemDownloaded(downloadUrl, false);
								redraw = true;
							}
						}
					}
				}
			}
			else
			{
				redraw = false;
			}

			return new Boolean(redraw);
		}
		
		@Override 
		protected final void onCancelled()
		{
		}
		
		@Override 
		protected final void onPostExecute(Object result)
		{
			Boolean redraw = (Boolean)result;

			// Rows redraw only if the task finished uncancelled and changed something.
			if (!isCancelled() && redraw && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
	/**
	 * Connection for AudioService. On connect it keeps the service, updates the seek bar and
	 * blinking, and lines up playlists. An empty service gets this playlist; a service holding the
	 * same playlist has its instance adopted here and in the adapter, so both share one object. A
	 * pending autoplay then starts track 0, and the indicators are updated.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// The service instance comes from the binder's serviceRef.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					// From here on selection and shuffle changes made on either side act on the
					// same list.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
    
	private ServiceConnection cacheServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) 
		{
			// Keeps the cache service, marks it bound and passes it the cache file name through
			// requestPlay.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.requestPlay("Audio291165_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) 
		{
			// The reference to audioCacheService is kept; only the bound flag and the cache
			// listener are cleared.
			cacheBound = false;
			cacheListener = null;
		}
	};
	
	/**
	 * Each tick flips the current-time text between visible and invisible; the receivers start it
	 * on pause and stop it, restoring visibility, on other states.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() 
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Moves the seek bar and current time to the service position and posts itself again after
	 * 1000 ms while playing; it stops once playback stops, the service is gone or onStop has
	 * cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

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
            
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Passes MetadataTask results for one live-stream item back to its activity: data goes to
	 * showTrackInfo, and codes -3 and -1 store the returned text in lastBadHtml.
	 */
	static final class AudioTrackLoadCallback
		implements MetadataTask.ResultListener {

		final Audio291165 owner;
		final AudioItem item;

		AudioTrackLoadCallback(Audio291165 activity, AudioItem audioItem) {
			owner = activity;
			item = audioItem;
		} // ctor

		@Override
		public final void onMetadata(StreamMetadata metadata) {
			owner.showTrackInfo(item, metadata);
		} // onMetadata

		@Override
		public final void onError(String html, int code) {
			switch (code) {
				case -3:
				case -1:
					// keep the text delivered with these error codes
					owner.lastBadHtml = html;
					break;
			} // switch
		} // onError

	} // class AudioTrackLoadCallback

	/**
	 * Fills the owner's track-info fields for one item from its file's tags and shows dialog 2.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		/**
		 * The activity to fill and the item whose tags were read; the title and description come
		 * from the item, and artist, album and year from the result.
		 */
		final Audio291165 owner;
		final AudioItem item;

		TrackInfoCallback(Audio291165 activity, AudioItem audioItem) {
			owner = activity;
			item = audioItem;
		} // ctor

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// The progress dialog is removed before the details dialog is shown.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			// A null result leaves artist, album and year empty, so those sections are hidden.
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} // if
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			} // else
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			// The pending track is cleared before the dialog opens.
			owner.pendingTrack = null;
			owner.showDialog(DIALOG_TRACK_INFO);
		} // onTrackInfo
	} // TrackInfoCallback

	/**
	 * Posted by onPrepareDialog when no pending track is set: it removes the progress dialog and
	 * shows a long failure toast.
	 */
	static final class TrackInfoErrorTask implements Runnable {
		final Audio291165 owner;

		TrackInfoErrorTask(Audio291165 activity) {
			owner = activity;
		} // ctor

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
		} // run
	} // class TrackInfoErrorTask
}
