package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves a {@link Playlist} on a worker
 * thread and reports the results back through broadcasts.
 */
public class Audio291167_PlaylistManager extends IntentService {

	/** The playlist last loaded or expanded by this service */
	private static Playlist currentPlaylist;
	
	/** If this class has a playlist being loaded it is stored here */
	private volatile Playlist.PlaylistLoader playlistFile;
	/** If this class has a playlist being expanded it is stored here */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Set when a cancel action has been received */
	private volatile boolean cancelled;

	/** current status of this ManagerService - any thread can look it up
	 * with getStatus(ContextWrapper) */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread; every intent is
	 * handled one at a time on that thread.
	 */
	public Audio291167_PlaylistManager() {
		super("Audio291167_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio291167_PlaylistManager.currentPlaylist;
	}

	/**
	 * Loads a Playlist from filePath<br>
	 * Assumes that is it safe to call on a worker thread
	 * @param filePath
	 * @param maxAge maximum age of the stored playlist in milliseconds, 0 or less for no limit
	 * @return Playlist object or null if error
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		// Returns null without changing status when the loader reports cancelled or failed, so the
		// status stays whatever the caller set.
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// The time is read before loading, so time spent reading the file does not count
				// toward its age.
				final long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, filePath);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					final long fileAge = currentTime - this.playlistFile.timestamp; 
					// A timestamp in the future (negative age) is also stale. For example, with
					// maxAge 86,400,000 a file saved 90,000,000 ms ago is STALE and no playlist is
					// built.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** reads PlaylistManager setting from SharedPreferences with context 
	 * @return the PlaylistStatus stored in SharedPreferences for
	 * PlaylistManager status. PlaylistStatus.UNKNOWN if SharedPreferences
	 * object does not contain setting
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the same preferences file and key that setStatus writes, so both names must stay
		// in step. The stored string must be a PlaylistStatus name, or valueOf throws
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio291167_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		// A null or empty path, or no playlist, ends in ERROR_SAVING. With a null path the error
		// broadcast has no FILENAME extra.
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader still held from an earlier load. onDestroy leaves it alone
			// while status is SAVING.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filePath);
					// SAVED is committed before the broadcast, so a receiver that calls getStatus
					// sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filePath);
					sendBroadcast(broadcastIntent);
					// Skips the error path below; an IOException falls through to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Sets a PlaylistManager setting in SharedPreferences with context 
	 * @param status PlaylistStatus that PlaylistManager is currently in
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() writes before
		// returning, so any broadcast sent afterwards is seen with this status.
		this.status = status;
		// set status in SharedPreferences
		SharedPreferences prefs = getSharedPreferences(
				"com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the error broadcast back to Audio291167 with
	 * extras when there is an error
	 * @param filePath If loading or saving, the path to the Playlist file
	 * @param playlistId the id of the Playlist being expanded
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers must call setStatus before this.
		broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null)
			broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Checks if PlaylistManager is currently expanding a Playlist
	 * @param context ContextWrapper to check result against
	 * @return true iff status has been checked in SharedPreferences and is 
	 * EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if PlaylistManager is currently loading or expanding a Playlist
	 * @param context ContextWrapper to check result against
	 * @return true iff PlaylistManager status has been checked in 
	 * SharedPreferences and is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus current = getStatus(context);
		if (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING)				
			result = true;
		return result;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus current = getStatus(context);
		// EXPANDING also counts as saving, since an EXPAND request can save its result afterwards.
		if (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING)				
			result = true;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel pending or running work, unless a playlist is being saved
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions supplied to startService
	 * and passes the resulting 'Playlist' object back using broadcasts
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and the status is left unchanged.
		if (intent != null) {
			final String action = intent.getAction();
			// load
			if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxFileAge = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist;
				if (filePath != null && !"".equals(filePath)) {
					playlist = loadPlaylist(filePath, maxFileAge);
					// Cancellation wins over a loaded playlist, which is then dropped. The flag is
					// set from onStartCommand on the main thread while this runs on the worker
					// thread.
					if (this.cancelled || 
							(this.playlistFile != null && this.playlistFile.isCancelled()) || 
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// send a broadcast of what was loaded back to Audio
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filePath);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// send a not loaded broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader fails without an exception.
						broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filePath);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
				// expand
			} else if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field, so a later change does not affect this
				// run.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlistToExpand.id;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int fileList = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleList = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionList = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeList = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePath = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// A null path passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// report an error to Audio if unable to expand a playlist referenced by a particular id
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {					
						final Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(fileList);
								final String[] titles = resources.getStringArray(titleList);
								final String[] descriptions = resources.getStringArray(descriptionList);
								final String[] type = resources.getStringArray(typeList);
								this.playlistExpander.title = playlistToExpand.title;
								this.playlistExpander.author = playlistToExpand.author;
								this.playlistExpander.description = playlistToExpand.description;
								this.playlistExpander.category = playlistToExpand.category;
								// expand the Playlist
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, type).build();
							}						
						}
					}	
					// broadcast a cancel or an error if unable to expand or 
					// broadcast the expandedPlaylist
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED); 
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast. A following save
							// moves status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, and sends a second broadcast.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// save the newly expanded list
							savePlaylist(expandedPlaylist, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				// save
			} else if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// save using the currently loaded playlist (if any) to the file specified by filePath
				savePlaylist(currentPlaylist, filePath);
			} else if ("com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker is busy instead
		// of waiting in the queue. stopSelf() without an id stops the service even if start
		// requests are still queued.
		if (intent != null && "com.melnedex.pbdsmguiyw.Audio291167.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true; 
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
