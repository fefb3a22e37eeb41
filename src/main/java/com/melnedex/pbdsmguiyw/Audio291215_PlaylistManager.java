/*
 * Loads, expands and saves one shared playlist on request in the background, reporting each
 * outcome by broadcast and keeping its progress in shared preferences. Requests arrive as intents
 * that onHandleIntent handles one at a time on a worker thread. A cancel request is also acted on
 * at once in onStartCommand on the main thread, which flags cancellation and stops the running
 * loader or expander. The loaded or expanded playlist is kept in a static field: expand and save
 * work on whatever it holds, so a load or setCurrentPlaylist call must come first. Each step
 * writes its status before broadcasting, so the broadcast's status extra and readStatus queries
 * agree.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291215_PlaylistManager extends IntentService {
	
	public Audio291215_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super(TAG);
	}
	
	/**
	 * Static, so it outlives each service instance; replaced by a successful load or expand, and
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These fields are written on the worker thread but read or changed from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Once set by a cancel request it stays true for the rest of this instance; it is checked
	 * before expanding and after loading.
	 */
	private volatile boolean cancelled;
	private volatile com.melnedex.pbdsmguiyw.Playlist.PlaylistExpander expandTask;
	
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
	 * it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Lets other components query progress without binding to the service; UNKNOWN when nothing
	 * was ever stored. Values are stored with name(), so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either sees
	 * an expand in progress.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// During a save fileTask holds the saving loader, so it is left alone; only a load worker
		// is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Not saving
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
				// Active file load worker thread: cancel it.
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			// Actively expanding the playlist: cancel it.
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; a value of zero or less turns the age check off in
				// loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, without touching any
				// file.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load returns because a cancel can arrive from the main thread
				// meanwhile; it overrides whatever status loadPlaylist wrote.
				if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
					// Cancelled loading or expanding 
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Successfully loaded a playlist
					if (playlist != null) {
						// Broadcast that the playlist was loaded from the file
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result);
					}
				} else {
					// Failed to load a playlist
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason written by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader reported failure without
					// throwing.
					result.putExtra(EXTRA_STATUS, this.status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(result);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist
				writeStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist result = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing extra yields 0, which is not a valid resource id; getStringArray
					// throws Resources.NotFoundException for it. The four arrays are handed to
					// expand together.
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescrs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled) {
						// Expand
						final Resources resources = this.getResources();
						if ((playlist != null) && (resources != null)) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null) {
								final String[] urisStrs = resources.getStringArray(resIdFiles);
								final String[] titles = resources.getStringArray(resIdTitles);
								final String[] descrs = resources.getStringArray(resIdDescrs);
								final String[] types = resources.getStringArray(resIdTypes);
								expandTask.description = playlist.description;
								expandTask.title = playlist.title;
								expandTask.author = playlist.author;
								expandTask.category = playlist.category;
								// The expander takes id and name when built and the remaining
								// metadata from the fields set just above, then builds a new
								// playlist from the four arrays.
								result = expandTask.expand(urisStrs, titles, descrs, types).build();
							}
						}
					} else {
						// Cancelled
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
				}
				// A cancel during expansion wins over any result that was built.
				if ((playlist != null) && (expandTask != null) && expandTask.isCancelled()) {
					// Cancelled expanding
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					// Successfully expanded the playlist
					writeStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						// Broadcast the id of the expanded playlist
						Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						intentResult.putExtra(EXTRA_PLAYLIST_ID, result.id);
						sendBroadcast(intentResult);
					}
					// Saving follows the broadcast, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					// Failed to expand the playlist
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, playlistId is null and the error broadcast carries
					// only the status.
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist
				writeStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel loading, expanding or saving playlist
				// Nothing to do here
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes queued intents in order and would see a
			// cancel only after the current work ends. The intent is still queued by the super
			// call, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel loading, expanding or saving playlist
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Callers must call writeStatus first, since the status extra comes from the field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(result);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Stored in fileTask so that onStartCommand can reach the running save.
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			if (this.fileTask != null) {
				try {
					this.fileTask.save(this, filename);
					error = false;
					writeStatus(PlaylistStatus.SAVED);
					// Broadcast the filename of the saved playlist
					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_PLAYLIST_SAVED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					intentResult.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentResult);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			// Failed to save the playlist
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field is set before the preference so broadcastError reads the new value; commit writes
	 * synchronously, so readStatus elsewhere sees it once this returns.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY, this.status.name());
				editor.commit();
			}
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long ageMillis = (now - fileTask.timestamp);
					// Example: with the default 86,400,000 ms and a file stamped two days earlier,
					// ageMillis is 172,800,000, so the status is STALE and null is returned. A
					// timestamp later than now gives a negative age and also counts as stale.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = fileTask.toPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static final String TAG = "Audio291215_PlaylistManager";	
	static final String PREFS_NAME = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager";
	static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PREFS_KEY = "STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291215.PlaylistManager.broadcast.ERROR";
	/**
	 * 86,400,000 fits in an int and is widened to long when used as the default for getLongExtra.
	 */
	static final int MAX_AGE_MILLISECONDS = (1 * 24 * 60 * 60 * 1000); // 1 day
}
