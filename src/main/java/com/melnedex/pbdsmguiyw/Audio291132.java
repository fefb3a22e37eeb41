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
import android.content.res.AssetManager;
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

import com.melnedex.pbdsmguiyw.AudioService.PlaybackState;
import com.melnedex.pbdsmguiyw.CacheItem.CacheState;
import com.melnedex.pbdsmguiyw.Playlist.AdvanceReason;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistExpander;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistSource;
import com.melnedex.pbdsmguiyw.Playlist.RepeatMode;
import com.melnedex.pbdsmguiyw.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio291132 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackMenuListener
{
	/**
	 * Bundle keys under which onSaveInstanceState stores the track info dialog state, the status
	 * text and the refresh flags; onCreate reads the same keys back, so a key renamed on only one
	 * side silently loses that value across recreation.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Name of the playlist file the playlist manager service works with; loadPlaylist,
	 * expandPlaylist and savePlaylistFile all pass this same name, so they read and write one
	 * file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio291132_playlist.json";
	
	/**
	 * Menu group ids that carry the chosen action in the track context menu, dispatched by
	 * onContextItemSelected. onCreateTrackContextMenu adds entries only for ids 1 to 4 and 6; the
	 * others are handled in onContextItemSelected as well.
	 */
	private static final int CONTEXT_MENU_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_PLAY = 14;
	private static final int CONTEXT_MENU_ID_RESUME_PLAYING = 15;
	private static final int CONTEXT_MENU_ID_PAUSE_PLAYING = 16;
	private static final int CONTEXT_MENU_ID_STOP_PLAYING = 17;
	private static final int CONTEXT_MENU_ID_RESTART_PLAYING = 18;
	private static final int CONTEXT_MENU_ID_DELETE_DOWNLOAD = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending set-as-sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
	 * they are shown.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	/**
	 * These codes serve both as pendingType and as permission request codes: requestSetAs passes
	 * the type straight to requestPermissions, and onRequestPermissionsResult maps the returned
	 * code back to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Shared preferences file holding the shuffle and repeat modes as enum names; setShuffleMode
	 * and setRepeatMode write them and getShuffleMode and getRepeatMode read them back with
	 * valueOf.
	 */
	private static final String ACTIVITY_PREFS = "com.melnedex.pbdsmguiyw.AudioActivity";
	private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	private static boolean firstLaunch = true;
	/**
	 * One checker shared by all instances of this activity, asked by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Starts at -1 and is replaced in onCreate by ResourceHelper.getAppNameResId; both share
	 * actions pass it to ResourceHelper.getAppName to build their fallback text.
	 */
	int defaultColor = -1;
	private String statusText;
	private int toolbarColor;
	/**
	 * The set-as-sound request waiting on a permission answer: pendingType holds one of the
	 * REQUEST_WRITE_EXTERNAL_STORAGE_* codes and pendingIndex the playlist position. Both go back
	 * to -1 once the request is carried out, refused or cancelled.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	/**
	 * Tints for the toolbar controls; applyToolbarColor recomputes both, and the shuffle and
	 * repeat indicators take activeColor when their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is set by onServiceConnected; bindRequested keeps onStart and playTrack from
	 * issuing a second bind while one is still pending. onStop clears both together after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * startProgressWhenReady records that the refresh spinner should run before the menu item
	 * exists; needRefresh decides whether the options menu keeps the refresh item at all;
	 * playlistExpandable selects loading through the playlist manager instead of building from
	 * resources.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean retaining;
	/**
	 * When true, the next refreshList or player connection starts playback at track 0 and then
	 * clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Flipped on every blinker tick after the visibility is applied, so successive ticks alternate
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper;
	 * showTrackInfo and onPrepareDialog use it to change dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private boolean cacheBound;
	/**
	 * The activity's own playlist. The service may hold this same instance or a separate one
	 * describing the same list; isSamePlaylist tells them apart from a different list, and many
	 * actions talk to the service only when they match.
	 */
	private Playlist playlist;
	/**
	 * Taken from the player binder on connect and cleared in onDestroy; every use checks it for
	 * null because it is absent until the bind completes.
	 */
	private AudioService playerService;
	private AudioCacheService cacheService;
	private CacheSession cacheInfo;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView elapsedView;
	private TextView totalView;

	// UI elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu items
	private MenuItem refreshItem;

	// Dialogs
	boolean showingTrackInfo;
	/**
	 * Contents of the track info dialog: showTrackInfo and TrackInfoCallback fill them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set when Track info is picked, saved in the instance
	 * state so the fetch restarts after recreation, and cleared once a result is shown or the
	 * fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by MetadataResultListener.onError and compared by isNewHtml; volatile so a value
	 * written on any thread is seen by the next read.
	 */
	volatile String lastHtml;
	/**
	 * The dialog's content view, inflated in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its children, so it stays null until the info dialog has been
	 * created once.
	 */
	private View trackInfoView;

	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder, refreshes the seek bar and reconciles playlists: an
		// empty service receives the activity's playlist, and a service already holding the same
		// playlist has its instance adopted so both sides share one object. A different non-empty
		// service playlist is left untouched.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			playerService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			// Try to retrieve the player's state
			updateSeekBar();
			
			// Keep the elapsed time blinking while the player is paused
			if (playerService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			// See if the media player already has the playlist we expanded, if so then use it
			if (playlist != null && playerService != null)
			{
				// An empty service gets this playlist with autoplay off, so binding alone never
				// starts playback.
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopting the service's instance lets index and state changes made by the
					// service show in the list; the adapter is pointed at it too, otherwise rows
					// would keep drawing the old object.
					playlist = servicePlaylist;
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A deferred start from refreshList is carried out here once the service exists.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which take precedence over
			// either playlist's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// As soon as the cache service binds, requestPlay is called with this activity's cache
			// file name.
			cacheService.requestPlay("Audio291132_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheInfo = null;
		}
	};

	// Blink controller
	/**
	 * The blinker that causes the song elapsed textview to blink.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Each tick applies the current blinkVisible and then flips it; the callers that stop the
		// blinker set VISIBLE themselves because the last tick may have left the view hidden.
		@Override
		public void run()
		{
			if (elapsedView != null)
			{
				if (blinkVisible)
				{
					elapsedView.setVisibility(View.VISIBLE);
				}
				else
				{
					elapsedView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Turns player broadcasts into UI changes on this screen. A broadcast arriving while the
	 * service plays another playlist is dropped at once, so another screen's playback never moves
	 * this screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String value = intent.getAction();
			if (!isServicePlayingPlaylist())
			{
				return;
			}
			if ("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED".equals(value))
			{
				String playerState = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.STATE");
				intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name. A null or unknown name
				// is ignored.
				PlaybackState state = PlaybackState.fromName(playerState);
				if (state == null)
				{
					return;
				}
				switch (state)
				{
					// A new track is loading: show its title and the pause button, stop blinking
					// and reset the position to 0:00 until position broadcasts arrive.
					case Preparing:
						if (playerService != null)
						{
							setTitleText(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && elapsedView != null)
						{
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						break;
					// Paused keeps the elapsed time blinking until a Playing, Preparing or Stopped
					// broadcast stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					// updateSeekBar reads the fresh duration and position and restarts the
					// one-second progress loop while playing.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && elapsedView != null)
						{
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						break;
					// onStop clears the seekBar field, so it is looked up again before being
					// reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && elapsedView != null)
						{
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no-track text, which
						// then stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows show each track's play state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED".equals(value))
			{
				// The position goes straight to the seek bar, whose maximum updateSeekBar set from
				// getDuration, and TimeFormatter formats the same value for the elapsed label.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedText(TimeFormatter.format(position));
				}
			}
			else if ("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(value))
			{
				String nowPlaying = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string. While the player is
				// stopped, real text is replaced by an empty string unless the status already
				// reads no-track; example: status "Song A" and new text "Song B" while stopped
				// gives an empty title.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (playerService != null && playerService.getPlaybackState() == PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			}
			else if ("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED".equals(value))
			{
			}
			else if ("com.melnedex.pbdsmguiyw.broadcast.ERROR".equals(value))
			{
				// The error text replaces the title; a broadcast without the message extra changes
				// nothing.
				String errorText = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTitleText(errorText);
				}
			}
		}
	}

	/**
	 * This task is responsible for ensuring the cache is consistent with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground dereferences it without a null check.
		 */
		Audio291132 activity;
		
		/**
		 * Walks every playlist item off the main thread, checking isCancelled before each one. For
		 * items the cache knows, the downloaded flag is cleared unless cached tracks are kept and
		 * the file still exists; with the player bound it also starts queued downloads and aligns
		 * PLAYING, STREAMING and PAUSED states with the player. Returns whether any cache entry
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// keepCachedTracks holds isCacheEnabled and gates the downloaded check below;
				// cacheEnabled holds isAutoDownloadEnabled and gates starting queued downloads.
				boolean keepCachedTracks = CachePreferences.isCacheEnabled();
				boolean cacheEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.playerService != null)
				{
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					// When another playlist is playing, comparing against AudioItem.empty() keeps
					// every item here from counting as the playing one.
					AudioItem playing = playingPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					int i = 0;
					while (i < count && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							String downloadPath;
							CacheItem cacheItem;
							boolean isPlaying = item.isSameAs(playing);
							if (activity.cacheService.hasItem(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								// A downloaded entry stays downloaded only if keeping cached
								// tracks is on, its uri is non-empty and the file exists. Example:
								// keeping off and entry downloaded leaves isDownloaded false, so
								// setItemDownloaded(uri, false) runs and changed becomes true.
								boolean isDownloaded = false;
								if (cacheItem.downloaded)
								{
									if (keepCachedTracks)
									{
										if (activity.cacheService != null)
										{
											if (uri != null && uri.length() > 0)
											{
												downloadPath = activity.cacheService.getItemPath(uri);
												File file = new File(downloadPath);
												isDownloaded = file.exists();
											}
											else
											{
												isDownloaded = false;
											}
										}
										else
										{
											isDownloaded = false;
										}
									}
									if (!isDownloaded)
									{
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued items start downloading without autoplay; uncacheable
								// items and live streams stay queued.
								if (cacheEnabled && state == CacheState.QUEUED)
								{
									if (item.isCacheable())
									{
										boolean isLiveStream = item.type.isLiveStream();
										if (!isLiveStream)
										{
											activity.cacheService.download(item.uri, false, false);
										}
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									if (!playingPlaylist || !isPlaying)
									{
										activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing item gets STREAMING or PLAYING according to isStreaming,
							// or PAUSED; a stopped player leaves its entry as it is. This runs
							// whether or not the cache already had an entry for the uri.
							if (playingPlaylist && isPlaying)
							{
								if (activity.playerService.isPlaying())
								{
									if (activity.playerService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.playerService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					} // while
				}
				else
				{
					// Without a bound player no play state is known, so only the downloaded flags
					// are checked.
					int count = activity.playlist.size();
					int i = 0;
					while (i < count && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							String downloadPath;
							CacheItem cacheItem;
							if (activity.cacheService.hasItem(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);
								boolean isDownloaded = false;
								if (cacheItem.downloaded)
								{
									if (keepCachedTracks)
									{
										if (activity.cacheService != null)
										{
											if (uri != null && uri.length() > 0)
											{
												downloadPath = activity.cacheService.getItemPath(uri);
												File file = new File(downloadPath);
												isDownloaded = file.exists();
											}
											else
											{
												isDownloaded = false;
											}
										}
										else
										{
											isDownloaded = false;
										}
									}
									if (!isDownloaded)
									{
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
						i++;
					} // while
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			// Boxed because the task is a raw AsyncTask; onPostExecute unboxes it again.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Runs on the main thread and redraws the list only when the task was not cancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String value = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET".equals(value))
			{
			}
			else if ("com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR".equals(value))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
	 * playlist, reapply the stored shuffle and repeat modes, hand it to the player and redraw;
	 * LOADED also writes the file and restores the seek bar, and EXPANDED stops the refresh
	 * spinner. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String value = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(value))
			{
				// Computed before playlist is replaced: true when the player has no playlist or
				// holds the old one, so the new list is pushed to the player only if it was not
				// busy with another screen's list.
				boolean playingPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static accessor rather than
				// through the intent extras.
				Playlist savedPlaylist = Audio291132_PlaylistManager.getPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					// The stored preference modes override whatever modes the loaded playlist
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Write playlist file to internal storage
					savePlaylistFile();

					// Setting the list again resets startIndex to 0 after syncServicePlaylist
					// already passed it over.
					if (playingPlaylist)
					{
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					
					// Try to retrieve the player's state
					updateSeekBar();

					// Keep the elapsed time blinking while the player is paused
					if (playerService != null && isServicePlayingPlaylist())
					{
						if (playerService.getPlaybackState() == PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(value))
			{
				// With no saved file usable, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(value))
			{
				boolean playingPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio291132_PlaylistManager.getPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingPlaylist)
					{
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the spinner never stays on
				// after an expansion answer.
				hideRefreshItem();
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(value))
			{
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.ERROR".equals(value))
			{
				// The status extra must name a PlaylistStatus constant; Enum.valueOf throws
				// IllegalArgumentException for any other non-null name.
				String error = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					} // switch(status)
				}
			}
		}
	}

	/**
	 * Carries the player's current track and state over to the given playlist and hands it to the player.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing unless both the player and the new list exist.
		if (playerService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playerService.getPlaylist();
			// With no service list yet, the new list is handed over as it is, with no index or
			// state copied.
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service does not already hold the activity's current list, the new list
				// must describe the same playlist as the service's; otherwise the method returns
				// and the service keeps its own list unchanged.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Keep the service's current index if the same index in the new list holds the
					// item actually playing. Otherwise look the item up in the new list, first by item and then
					// by uri. Example: the service is playing X at index 3, and X sits at index 5
					// in the new list, so the new current index becomes 5. If X is missing, the
					// index stays -1 and the current index is left unchanged.
					int playlistTrack = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(playlistTrack) || !AudioItem.areSame(newPlaylist.getItem(playlistTrack), playerService.getCurrentItem()))
					{
						AudioItem playingItem = playerService.getCurrentItem();
						if (playingItem != null)
						{
							playlistTrack = newPlaylist.indexOf(playingItem);
							if (playlistTrack == -1)
							{
								playlistTrack = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							playlistTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistTrack))
					{
						newPlaylist.setCurrentIndex(playlistTrack);
					}
				}
				// The new list takes the player's current playback state whichever branch ran
				// above.
				newPlaylist.playbackState = playerService.getPlaybackState();
			}
			
			// Now set the queue playlist again
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	// Utility functions
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds the listening_to text: the title followed by the non-empty artist, album and year
		// in parentheses separated by commas, plus the uri after a space for remote items.
		// Example: title T, artist A, no album, year Y gives "T (A, Y)"; only album B gives "T
		// (B)". An untitled item uses its uri alone, and a null item an empty string.
		String text;
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		// Every case ends up wrapped in the listening_to string resource.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAgeMilliseconds as its
	 * maximum age; the result comes back as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.action.LOAD", null, this, Audio291132_PlaylistManager.class);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Clears the task and the pending item immediately, then posts the dialog work to the handler
	 * so dialogs change on the main thread. With stream metadata, the stream's song title is added
	 * under the item title and a listener summary is built; artist, album and year always stay
	 * empty for this path.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String lineSeparator = System.getProperty("line.separator");
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String streamTitle = metadata.getSongTitle();
						if (streamTitle.length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Five lines: online when status is nonzero, otherwise offline; then
						// current and unique listeners, peak listeners, max listeners and bitrate.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + 
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + 
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + 
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + 
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						// Without metadata only the item title is set, and the empty stream text
						// makes onPrepareDialog hide that section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Carries out a set-as-sound request once WRITE_EXTERNAL_STORAGE is granted. If already
	 * granted the sound is set at once and the pending pair cleared; otherwise permission is
	 * requested, after a rationale dialog when the system asks for one, and
	 * onRequestPermissionsResult finishes the work with pendingIndex.
	 */
	private void requestSetAs(int type, int position)
	{
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType doubles as the request code, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio291132.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// An unknown type matches no case and only clears the pending pair.
			switch (type)
			{
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(confirmText)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Updates the shuffle indicator for the given shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only retints and keeps whatever drawable the button has.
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
	 * Applies the shuffle mode to both playlists, stores it and shows the message, if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Turning shuffle on reorders the activity's list at once and redraws it; turning it off
		// only changes the mode flag and does not restore the earlier order here.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist;
		if (playerService != null)
		{
			servicePlaylist = playerService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the activity's list,
			// or when the activity has none, so a service list already in the new order keeps it.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name, which getShuffleMode reads back with valueOf; commit
				// writes synchronously.
				editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator for the given repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (mode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// For ALL_TRACKS the later SRC_IN filter with activeColor replaces the
				// primary-color filter set on the line before.
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the player and the playlist, stores it and shows the message, if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (playerService != null)
		{
			// The service gets the mode through its own setter while the activity's list gets the
			// field directly.
			playerService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the play/pause buttons depending on whether or not the player is playing.
	 *
	 * @param playing
	 *	True if the player is playing, false otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Update the play button
		boolean audioActive = playing && isServicePlayingPlaylist();
		// Pause is shown only while playing and the service is on this playlist; otherwise play is
		// shown, so at most one of the two is visible.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (audioActive)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (audioActive)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);			
			}
		}
	}
	
	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns true if we are running on a device that has telephony support, false if we're on a wifi-only device.
	 * 
	 * @return true if we are running on a device that has telephony support, false if we're on a wifi-only device.
	 */
	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as a device without it.
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Returns true if the specified URL is not equal to the most recently retrieved html.
	 * 
	 * @param url
	 *	The URL to check.
	 * @return
	 * 	True if the specified URL is not equal to the most recently retrieved html, false otherwise.
	 */
	private boolean isNewHtml(String url)
	{
		// A null url never counts as new. The comparison is against whatever
		// MetadataResultListener.onError last stored, so an equal value skips a new metadata
		// fetch.
		return (url != null && !url.equals(lastHtml));
	}

	/**
	 * Requests permissions to change system settings
	 */
	// Only required for android 6.0 and later
	private void requestWriteSettings(final int type, int position)
	{
		// Opens the system screen where the user lets this app change system settings;
		// onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION then retries through
		// requestSetAs. Declining or cancelling clears the pending pair.
		pendingType = type;
		pendingIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melnedex.pbdsmguiyw"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Shows a toast with the specified message.
	 * 
	 * @param message
	 * 	The message to show in the toast.
	 */
	private void showToast(String message)
	{
		// Reuses a single Toast and only changes its text; null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies a color to various widgets.
	 */
	private void applyToolbarColor(int backgroundColor)
	{
		// A backgroundColor of -1 means the text color of the toolbar theme; if that theme
		// attribute resolves to 0, activeColor keeps its previous value.
		int themeResId;

		// Restore default color if backgroundColor is -1
		if (backgroundColor == -1)
		{
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			activeColor = backgroundColor;
		}
		// inactiveColor equals activeColor unless the toolbar theme exists, in which case
		// ThemeUtils.getSecondaryTextColor derives it from the themed context and activeColor.
		// Both indicators start with the inactive tint until updateShuffleIndicator and
		// updateRepeatIndicator retint them.
		inactiveColor = activeColor;
		themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		// Play button
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Pause button
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Current title
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(activeColor);
		}
		
		// Current time
		TextView currentTextView = (TextView) findViewById(R.id.time_current);
		if (currentTextView != null)
		{
			currentTextView.setTextColor(activeColor);
		}
		
		// Previous button
		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Next button
		image = (ImageView) findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle indicator
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Repeat indicator
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null)
		{
			totalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets the selected track as the selected type of notification.
	 *
	 * @param position
	 * 	The position of the chosen track in the playlist.
	 * @param type
	 * 	The type of notification to set the sound as (one of the values of RingtoneManager.TYPE_ constants.
	 */
	private void setAsSound(int position, int type)
	{
		// Checks run in order: external storage mounted, playlist present, item found at a valid
		// index, not a live stream, and telephony present for ringtones; each failure shows its
		// own toast and stops.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			// Cannot set ringtone without external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// An invalid position leaves item null and leads to the could-not-get-item toast.
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}
			if (item != null)
			{
				boolean isLiveStream = item.type.isLiveStream();
				if (isLiveStream)
				{
					// Cannot set ringtone to a live stream
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only ringtones need telephony; notification and alarm sounds are still allowed
				// on devices without it.
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					// We don't have a phone service, so we can't do a ringtone
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Call a service to actually set the ringtone
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				// We couldn't retrieve the selected item
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// We couldn't retrieve the track list
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Marks the position current, hands the whole playlist to the player with autoplay off, and
	 * sends the play action with the track index. When not yet bound, the same play intent is used
	 * for binding.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so with no adapter or no item only the current index
		// moves and nothing plays.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoPlay(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes updateSeekBar, which checks for null, refresh the title
			// from the player.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Try to retrieve the player's state
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException;
	 * setAsSound only receives these three.
	 */
	private String getTypeName(int type)
	{
		String name;
		switch (type)
		{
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
	 * statusText keeps the text even when the view is not found, so onSaveInstanceState can save
	 * it and the Stopped handling can compare against it.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Sets the text in the elapsed time textview.
	 *
	 * @param text
	 * 	The text to set in the elapsed time textview.
	 */
	private void setElapsedText(String text)
	{
		if (elapsedView == null)
		{
			elapsedView = (TextView) findViewById(R.id.time_current);
		}
		if (elapsedView != null)
		{
			elapsedView.setText(text);
		}
	}

	/**
	 * Sets the text in the total time textview.
	 */
	private void setTotalText(String text)
	{
		if (totalView == null)
		{
			totalView = (TextView) findViewById(R.id.time_total);
		}
		if (totalView != null)
		{
			totalView.setText(text);
		}
	}

	/**
	 * Calls the {@link Audio291132_PlaylistManager} service to expand the current playlist.
	 */
	private void expandPlaylist()
	{
		// Seeds the manager with a playlist built from this screen's id, modes and class, then
		// asks it to expand the tracks from the four resource arrays and save the result to
		// PLAYLIST_FILENAME. The spinner runs until PlaylistManagerReceiver gets EXPANDED or
		// ERROR_EXPANDING, or onStop hides it.
		Intent intent = new Intent("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291132_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		// The same id is used by the direct build in onCreate.
		expander.id = "Audio291132/playlist_773949_703316_291132";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio291132_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291132_track_files);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291132_track_titles);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291132_track_descriptions);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291132_track_types);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListPosition, or row 0 if none was saved.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291132));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// These are the activity's own getPreferences file, separate from ACTIVITY_PREFS.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (refreshPending)
			{
				// Start the first track if the player is stopped, or paused on another playlist
				if (playlist != null && playerService != null)
				{
					boolean playingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
					if (playerService.isStopped() || (playerService.isPaused() && !playingPlaylist))
					{
						playTrack(0);
					}
					// The flag is cleared only once both the playlist and the service exist;
					// otherwise onServiceConnected handles it later.
					refreshPending = false;
				}
			}
		}
	}

	/**
	 * The stored preference wins and defaults to OFF when unset, so the playlist and service
	 * fallbacks apply only when no preferences object is returned. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String defaultMode = RepeatMode.OFF.name();
			String repeatMode = prefs.getString(PREF_REPEAT_MODE, defaultMode);
			mode = RepeatMode.valueOf(repeatMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String defaultMode = ShuffleMode.SEQUENTIAL.name();
			String shuffleMode = prefs.getString(PREF_PLAYLIST_SHUFFLE_MODE, defaultMode);
			mode = ShuffleMode.valueOf(shuffleMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the list position and the playlist state for subsequent visits to the activity.
	 */
	private void saveListPosition()
	{
		// Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
		// returns -1, together with the playlist's playback state and current index; nothing is
		// saved without a layout manager.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// Returns -1 when no items are visible or if some other condition occurs.  In this case use the top item.
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the player service is currently playing this activity's playlist.
	 * 
	 * @return true if the player service is currently playing this activity's playlist, false otherwise.
	 */
	private boolean isServicePlayingPlaylist()
	{
		// Compared with isSamePlaylist, so a separate instance describing the same list counts as
		// being played.
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}
	
	/**
	 * Returns true if the activity has permission to change system settings, false otherwise.
	 * 
	 * @return
	 *  True if the activity has permission to change system settings, false if it does not.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Starts the refresh indicator, or defers it until the menu item exists.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the refresh indicator.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred flag is cleared even without a menu item, so a later onCreateOptionsMenu
		// does not restart the spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Updates seekbar with elapsed and total time.
	 */
	private void updateSeekBar()
	{
		// Always looks the seek bar up again because onStop clears the field. The bar is disabled
		// unless the player is on this playlist; once the track is prepared it takes the duration
		// as maximum and shows position and total, with -1 shown as 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (playerService == null || !isServicePlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (playerService.isPrepared())
				{
					// The title is set from the player only when titleView is null, which
					// playTrack and onStop arrange.
					seekBar.setMax(playerService.getDuration());
					if (titleView == null)
					{
						setTitleText(playerService.getNowPlayingText());
					}
					int elapsed = playerService.getPosition();
					if (elapsed != -1)
					{
						seekBar.setProgress(elapsed);
						setElapsedText(TimeFormatter.format(elapsed));
					}
					else
					{
						seekBar.setProgress(0);
						setElapsedText("0:00");
					}
					int total = playerService.getDuration();
					if (total != -1)
					{
						setTotalText(TimeFormatter.format(total));
					}
					else
					{
						setTotalText("0:00");
					}
					if (playerService.isPlaying())
					{
						// Starts the one-second loop in progressRunnable, which keeps reposting
						// itself while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is installed on every call; only user drags seek, and only while
				// this playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && playerService != null)
						{
							if (isServicePlayingPlaylist())
							{
								playerService.seekTo(progress);
							}
							setElapsedText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			}
		}
	}

	private void savePlaylistFile()
	{
		// The playlist goes to the manager through its static setter before the SAVE intent
		// starts.
		Intent saveIntent = new Intent("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.action.SAVE", null, this, Audio291132_PlaylistManager.class);
		saveIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio291132_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The {@link Runnable} used to update the track progress.  After updating the progress
	 * it posts itself to the progress bar to be rerun every second while playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		// Updates the bar and elapsed label from the player's position, then reposts itself after
		// 1000 ms while playing.
		@Override
		public void run()
		{
			if (playerService != null)
			{
				if (seekBar != null)
				{
					// A -1 position goes to setProgress, which ProgressBar clamps to 0, and the
					// label reads 0:00.
					int progress = playerService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setElapsedText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setElapsedText("0:00");
					}
					// Rescheduling stops once the player is not playing; a Playing broadcast
					// restarts it through updateSeekBar.
					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// TrackClickListener implementation
	/**
	 * Called when a track is clicked.
	 *
	 * @param position
	 *	The position of the track that was clicked.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
		}
	}

	// TrackMenuListener implementation
	/**
	 * Called when a context menu is created.  This function populates the menu.
	 *
	 * @param menu
	 *	The menu to populate.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry is added with the action id as group and the position as item id, which
		// onContextItemSelected splits apart. The track info entry needs a non-null item, while
		// the sound and share entries are added for any valid index.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry additionally requires telephony, matching the check in
				// setAsSound.
				if (ringtoneEnabled)
				{
					if (hasPhoneService())
					{
						menu.add(CONTEXT_MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled)
				{
					menu.add(CONTEXT_MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(CONTEXT_MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// AndromoActivity implementation
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio291132_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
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
	 * Continues setting a sound once the user has granted permission to change system settings.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used; canWriteSettings is asked again instead. If granted,
		// requestSetAs continues with the saved pair and may in turn ask for storage permission.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (!canWriteSettings())
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				else
				{
					if (pendingType != -1 && pendingIndex != -1)
					{
						requestSetAs(pendingType, pendingIndex);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when a toolbar button is clicked
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Hands the playlist to the player, replacing whatever list it held, and plays this
			// list's current index, or index 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (playerService != null)
				{
					int startPosition = 0;
					playerService.setPlaylist(playlist);
					playerService.startIndex = startPosition;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the player is on another list, only this list's current index moves and the
				// rows redraw; nothing starts playing. next below works the same way.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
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
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Called when a contextual menu item is clicked.
	 *
	 * @param item
	 *	The menu item that was selected.
	 *
	 * @return
	 *	True if the item was handled, false otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		boolean result = false;
		// An item id of -1 goes to the superclass instead.
		if (position != -1)
		{
			result = true;
			// The menu group id carries the action and the item id carries the track position,
			// because onCreateTrackContextMenu adds every entry as menu.add(action, position, ...).
			// Swapping the two would treat positions as actions.
			switch (item.getGroupId())
			{
				// Write-settings permission is asked first where needed; requestSetAs then handles
				// storage permission.
				case CONTEXT_MENU_ID_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_ID_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case CONTEXT_MENU_ID_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
						}
					}
					break;
				case CONTEXT_MENU_ID_SHARE:
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(position);
							if (track != null)
							{
								String text;
								text = buildNowPlayingText(track);
								// An empty built text falls back to the listening_to text with the
								// app name from defaultColor.
								boolean defaultListening = text.length() == 0;
								if (defaultListening)
								{
									String colorName = ResourceHelper.getAppName(this, defaultColor);
									text = getString(R.string.listening_to, colorName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_ID_TRACK_INFO:
					// Only records the item and shows the progress dialog; onPrepareDialog for
					// that dialog starts the actual fetch.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							selectedItem.type.isLiveStream();
							pendingTrackInfoItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
					break;
				// Uncacheable items and live streams are skipped. With the cache service bound the
				// download is requested directly; otherwise an intent starts the service with the
				// uri and the AUTOPLAY extra.
				case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isCacheable())
							{
								if (!selectedItem.type.isLiveStream())
								{
									if (cacheService != null)
									{
										// The third download argument matches the AUTOPLAY extra
										// used in the intent branch below, true here and false for
										// a plain download.
										cacheService.download(selectedItem.uri, false, true);
									}
									else
									{
										Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", true);
										startService(intent);
									}
									String eventName = getEventName();
									String activityName = getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isCacheable())
							{
								if (!selectedItem.type.isLiveStream())
								{
									// Don't open the stream for playing (we're only caching it)
									if (cacheService != null)
									{
										cacheService.download(selectedItem.uri, false, false);
									}
									else
									{
										Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_ID_PLAY:
				{
					playTrack(position);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_ID_RESUME_PLAYING:
				{
					playTrack(position);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_ID_PAUSE_PLAYING:
					// Acts only when the player is on this list and the position is its current
					// track; stop below uses the same condition.
					if (playerService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(playerService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								playerService.startIndex = 0;
								playerService.setAutoPlay(false);
								Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_STOP_PLAYING:
					if (playerService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(playerService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								playerService.startIndex = 0;
								playerService.setAutoPlay(false);
								Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_ID_RESTART_PLAYING:
					if (playerService != null && playlist != null)
					{
						// For the playing track it seeks to 0 and zeroes the cached progress; for
						// any other track only the cached progress is reset, which needs the cache
						// service.
						boolean playing = playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean needUpdate = false;
						if (playing)
						{
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							playerService.seekTo(0);
							if (cacheService != null)
							{
								String uri = playlist.getUri(position);
								cacheService.setItemProgress(uri, 0);
							}
							needUpdate = true;
						}
						else if (cacheService != null)
						{
							String uri = playlist.getUri(position);
							cacheService.setItemProgress(uri, 0);
							needUpdate = true;
						}
						if (needUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service, or starts the service with a DELETE
				// intent when it is not bound.
				case CONTEXT_MENU_ID_DELETE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio291132_activity_title);
		
		// Toolbar music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(NO_ID) leaves the inflated root with its own id; if inflation yields no
		// view the stub is hidden.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Play button
		if (playButton == null)
		{
			// All toolbar buttons route to onClick.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		// Pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		// Previous button
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		// Next button
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		// Shuffle button
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		// Repeat button
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultColor == -1)
		{
			// Resolved once; the -1 check keeps an earlier value.
			defaultColor = ResourceHelper.getAppNameResId(this);
		}
		
		// If we had one, keep the last url we used to get streaming metadata
		boolean gettingTrackInfo = false;
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastHtml = savedState.getString(STATE_LAST_BAD7_HTML);
			pendingTrackInfoItem = savedState.getParcelable(STATE_GETTING_TRACK_INFO);
			// Restoring with either a pending fetch or an open info dialog counts as getting track
			// info, which sets the load age to 0 below.
			gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			startProgressWhenReady = savedState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, false);
			needRefresh = savedState.getBoolean(STATE_NEED_REFRESH_ACTION, false);
			playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE, false);
		}

		// A start request never survives recreation.
		refreshPending = false;
		// If the manager is not already loading, an expandable playlist is loaded through the
		// manager and a fixed one is built directly from the four resource arrays and shown at
		// once.
		if (!Audio291132_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio291132_track_types, R.array.Audio291132_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The maximum age is 0 while track info is being restored, and 86,400,000 ms, that
				// is 24 hours, otherwise.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio291132/playlist_773949_703316_291132";
				expander = expander.withResources(this, R.array.Audio291132_track_files, R.array.Audio291132_track_titles, R.array.Audio291132_track_descriptions, R.array.Audio291132_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is loading, its broadcast delivers the playlist; only a fresh
			// start recomputes the expandable flags, and the spinner starts if an expansion is
			// running.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio291132_track_types, R.array.Audio291132_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio291132_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// Theme colors apply until onToolbarSwatchReady supplies the toolbar's own.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while the track info is being retrieved.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo so the dialog is not saved
							// as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progressBox = new ProgressDialog(this);
				dialog = progressBox;
				progressBox.setMessage(getString(R.string.getting_track_info));
				progressBox.setIndeterminate(true);
				// Cancelling the progress box cancels a running fetch and clears the pending item,
				// so recreation does not restart it; without a task the dialog only closes.
				progressBox.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		} // switch(id)
		return dialog;
	}

	/**
	 * Creates the activity's menu.
	 *
	 * @param menu
	 *	The menu to populate.
	 *
	 * @return
	 *	True if the menu was successfully inflated, false otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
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
		{
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when the playlist needs refreshing; a spinner requested before
		// the menu existed starts now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels the track info retrieval and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels any running fetch with interruption allowed and drops the service reference; the
		// binding itself is released in onStop.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		playerService = null;
		blinker.stop();
	}

	/**
	 * Called when an option menu item is selected.
	 *
	 * @param item
	 *	The menu item that was selected.
	 *
	 * @return boolean
	 *	True if the item was handled, false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();
		// With a prepared player the text is its now-playing text, unless that is the no-track
		// text, plus the uri for remote items; otherwise it is built from this list's current
		// item.
		if (id == R.id.share)
		{
			String value = "";
			if (playerService != null && playerService.isPrepared())
			{
				String track = playerService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
				{
					value = getString(R.string.listening_to, track);
				}
				
				// Append the track's address for remote tracks
				AudioItem currentItem = playerService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (value.length() > 0)
						{
							value = value + " ";
						}
						value = value + currentItem.uri;
					}
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					value = buildNowPlayingText(currentItem);
				}
			}
			// An empty text falls back to the listening_to text with the app name.
			boolean defaultListening = value.length() == 0;
			if (defaultListening)
			{
				String colorName = ResourceHelper.getAppName(this, defaultColor);
				value = getString(R.string.listening_to, colorName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, value);
			startActivity(intent);
			result = true;
		}
		else if (id == R.id.refresh)
		{
			// The list position is saved before expanding, so refreshList can scroll back to it
			// afterwards.
			saveListPosition();
			expandPlaylist();
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			result = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
		else if (id == R.id.stop)
		{
			if (playerService != null)
			{
				Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(stopIntent);
			}
			result = true;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Save the listIndex so on quit/relaunch it works
		saveListPosition();
		// Any pause resets the flag that onRetainCustomNonConfigurationInstance sets.
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time a managed dialog is shown, including after recreation. For the info
		// dialog it fills the title and hides the artist, album, year, stream and description
		// sections, with heading and divider, whenever their text is empty. For the progress
		// dialog it starts the fetch that matches the pending item.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title shows the track-has-no-title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View dividerView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					dividerView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					dividerView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					dividerView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the scroll position once the dialog has been laid out
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			if (pendingTrackInfoItem != null)
			{
				// Live streams fetch stream metadata, asset items read the asset file, and any
				// other item is read from its uri.
				if (pendingTrackInfoItem.type.isLiveStream())
				{
					// A uri equal to lastHtml is not fetched again; the dialog shows with empty
					// metadata instead.
					if (isNewHtml(pendingTrackInfoItem.uri))
					{
						AudioItem item = pendingTrackInfoItem;
						pendingTrackInfoItem = item;
						MetadataTask.ResultListener listener = new MetadataResultListener(this, item);
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(pendingTrackInfoItem, StreamMetadata.empty());
					}
				}
				else
				{
					final AudioItem item = pendingTrackInfoItem;
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String filename = item.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
							// folder opens "a.mp3".
							String parentFolder = playlist != null ? playlist.folder : null;
							if (parentFolder != null && !"".equals(parentFolder))
							{
								filename = parentFolder + "/" + filename;
							}
							AssetManager assetManager = getAssets();
							AssetFileDescriptor assetFd = assetManager.openFd(filename);
							task.execute(assetFd);
						}
						catch (IOException exception)
						{
							// A missing asset clears the task and pending item and posts
							// TrackInfoRefresher for the item.
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoRefresher(this, item));
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Nothing is pending, for example after recreation, so the progress dialog is
				// removed and a toast says that no track info could be had.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorNotifier(this));
				}
			}
		}
	}

	/**
	 * Checks the menu entries for the current shuffle and repeat modes.
	 *
	 * @param menu
	 *	The menu whose items can be enabled or disabled.
	 *
	 * @return
	 *	True if the menu should be displayed, false if not.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes; any shuffle mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleMenu.findItem(checkId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkId;
				switch (mode)
				{
					case OFF:
						checkId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					default:
						checkId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkItem = repeatMenu.findItem(checkId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Uses pendingIndex from the request; a denied or empty result, as when the request is
		// interrupted, does nothing.
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after every answer, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react on restart.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// EXPANDED triggers a fresh expansion, and SAVED reloads the file with the 24-hour
			// limit; other statuses do nothing.
			PlaylistStatus status = Audio291132_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		// Saves the playlist, cancels the cache sync, unbinds the player and unregisters all three
		// receivers, in this order, so no broadcast reaches the screen while it is stopped.
		super.onStop();
		
		// Save the playlist unless the playlist manager is already saving it
		if (playlistExpandable && !Audio291132_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}
		
		// Cancel the AsyncTasks
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from player service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Broadcast receivers
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		// Clearing the view references makes setTitleText and updateSeekBar look them up again
		// after the next start.
		titleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a spinner is not restarted from the saved state.
		hideRefreshItem();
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only when set, so onCreate gets null otherwise.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is saved only while the info dialog is open and its view exists;
		// otherwise no scroll key is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Colors the music controls background and applies the toolbar text color to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A -1 background leaves the controls' background unchanged; the text color always goes to
		// applyToolbarColor, where -1 again means the theme default.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onStart()
	{
		// Binds the player unless already bound or binding, registers the three receivers, then
		// tries updateSeekBar; before the bind completes the bar stays disabled until
		// onServiceConnected refreshes it.
		super.onStart();
		
		// Determine player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player service if we're not already bound
		if (!serviceBound && !bindRequested)
		{
			// Set before bindService so a second onStart or playTrack does not bind again while
			// the connection is pending.
			bindRequested = true;
			Intent intent = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcast receivers
		if (audioReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop nulls the fields
			// again after unregistering.
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.broadcast.STATE_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.POSITION_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED");
			filter.addAction("com.melnedex.pbdsmguiyw.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnedex.pbdsmguiyw.Audio291132.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Try to retrieve the player's state
		updateSeekBar();
	}

	/**
	 * Routes metadata results for one item back to the activity, tagged with the item they were
	 * requested for. A failed request keeps its URL in lastHtml for codes -3 and -1.
	 */
	static final class MetadataResultListener implements MetadataTask.ResultListener {
		/**
		 * The activity and item are held for the whole fetch; the item tags the result with the
		 * track it was requested for.
		 */
		final Audio291132 audio;
		final AudioItem item;
		MetadataResultListener(Audio291132 audio, AudioItem item) {
			this.audio=audio;
			this.item=item;
		}
		@Override
		public final void onMetadata(StreamMetadata md) {
			audio.showTrackInfo(item, md);
		}
		@Override
		public final void onError(String html, int typ) {
			// keep the HTML only for these two result types
			switch(typ) {
				case -3:
				case -1:
					// Other types leave any earlier lastHtml in place.
					audio.lastHtml=html;
					break;
				default: break;
			}
		}
	}

	/**
	 * Receives tag info for a non-stream item and replaces the progress dialog with the info
	 * dialog, filling artist, album and year from the result, or with empty strings when the
	 * result is null; the stream section is always emptied. It calls removeDialog and showDialog
	 * directly, so it must be called on the main thread.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio291132 audio;
		final AudioItem item;
		TrackInfoCallback(Audio291132 audio,AudioItem item) {
			this.audio=audio;
			this.item=item;
		}
		@Override
		public final void onTrackInfo(TrackInfo ti) {
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
			// The task reference is dropped before the dialog opens, so a later cancel of the
			// progress dialog finds no task to cancel.
			audio.trackInfoTask=null;
			audio.trackInfoTitle=item.title;
			if(ti!=null) {
				audio.trackInfoArtist = ti.artist;
				audio.trackInfoAlbum = ti.album;
				audio.trackInfoYear = ti.year;
			} else {
				audio.trackInfoArtist="";
				audio.trackInfoAlbum="";
				audio.trackInfoYear="";
			}
			audio.trackInfoShoutcast="";
			audio.trackInfoDescription=item.description;
			audio.trackInfoScrollY=0;
			audio.showingTrackInfo=true;
			// Clearing the pending item keeps onSaveInstanceState from saving it and recreation
			// from starting the fetch again.
			audio.pendingTrackInfoItem=null;
			audio.showDialog(DIALOG_TRACK_INFO_ID);
		}
	}
}
