/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every step records its progress through setStatus, both
 * in the status field and in private SharedPreferences, so other components can poll it through
 * the static getStatus, isLoading, isExpanding and isSaving helpers. The loaded or expanded
 * playlist lives in a static field: expand and save read whatever it holds, so a load or
 * setCurrentPlaylist call must come first. A cancel is acted on in onStartCommand on the main
 * thread, which marks the loader and expander cancelled while onHandleIntent is still busy.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291195_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so they carry the reason set by the step that just ran.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so once set it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader fileHandler = null;
	/**
	 * Static so the playlist outlives this service instance; expand and save read it, and load and
	 * expand replace it.
	 */
	private static Playlist currentPlaylist = null;

	public static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PREFERENCES_NAME = "com.melnedex.pbdsmguiyw.Audio291195.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";
	
	// 24 hours
	private final long maxPlaylistAge = 24 * 60 * 60 * 1000;

	public Audio291195_PlaylistManager() {
		super("Audio291195_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise it parses the stored enum name, which
	 * setStatus always writes with name(), so the string maps back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus answer = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFERENCE_STATUS)) {
			answer = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return answer;
	}
	
	/**
	 * EXPANDING counts as loading as well, so this is true while either a load or an expand is
	 * under way.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus answer = getStatus(context);
		return (answer == PlaylistStatus.LOADING || answer == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus answer = getStatus(context);
		// Expanding counts as saving too, since an expanded playlist may be saved afterwards.
		return (answer == PlaylistStatus.SAVING || answer == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
	 * exceeds maxAge, so the status becomes STALE and null is returned. A cancelled or failed load
	 * without an exception also returns null and leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand or onDestroy can cancel the load while it runs.
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before the load, so the time spent loading does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, fileName);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					long age = now - fileHandler.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = fileHandler.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}	
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes only when both the playlist and a non-empty name are given. Success broadcasts SAVED
	 * with the file name; any other outcome, including an IOException, ends as ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Saves the playlist to a file.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but onDestroy does not cancel it while the status is SAVING.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);	
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status is the error reason; file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load unless a save is in progress, and cancels a pending or
	 * running expansion, before the service goes away.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null) {
				if (fileHandler.isRunning() || fileHandler.isPending()) {
					// The loader is cancelled by setting its state directly.
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy with an earlier request. The cancel intent is still passed to super,
	 * so it is queued and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop the fileHandler and expander if there are any.
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the name is checked, so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the caller gives no maximum age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxPlaylistAge);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// The load counts as cancelled if the cancel flag is set or the loader reports
					// cancellation. The expander field still holds the object from the last
					// expand, so its cancelled state marks this load as cancelled too.
					boolean success = !cancelled;
					if (success) {
						if (fileHandler != null) {
							if (fileHandler.isCancelled()) {
								success = false;
							}
						}
						if (success && expander != null) {
							if (expander.isCancelled()) {
								success = false;
							}
						}
					}
					// We only want to send these (success/failure) broadcasts if a cancellation of the overall loading task wasn't requested.
					// Otherwise an error broadcast is sent.
					if (success) {
						// Without a playlist, the status set by loadPlaylist (STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING for a quiet failure) goes out as the reason.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					// A null or empty file name ends the request without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING also makes isLoading and isSaving report true until expansion and any
				// save are over.
				setStatus(PlaylistStatus.EXPANDING);
				// Playlist to expand must already be in currentPlaylist.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					// Captured so the error broadcast can name the playlist even when no new one
					// is built.
					String newPlaylistId = inputPlaylist.id;
					// Each of these four extras must name a string-array resource;
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int fileDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String closeFile = intent.getStringExtra(EXTRA_FILENAME);
					boolean closeFileOK = !"".equals(closeFile);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A cancel that arrives before expansion starts ends the request with no
					// expander created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel from the main thread can stop the
							// expansion; the new expander takes the input's id and name.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] trackTitles = resources.getStringArray(trackTitlesResId);
								String[] fileDescriptions = resources.getStringArray(fileDescriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the original playlist's details to the expander.
								expander.description = inputPlaylist.description;
								expander.title = inputPlaylist.title;
								expander.author = inputPlaylist.author;
								expander.category = inputPlaylist.category;
								newPlaylist = expander.expand(fileNames, trackTitles, fileDescriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as an error
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// A cancelled expansion is neither broadcast nor saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast,
						// which carries only its id.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(broadcastIntent);
						// The save runs inside this same request, moving the status from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding && closeFileOK) {
							savePlaylist(newPlaylist, closeFile);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				}
				else {
					// No current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; a null playlist
				// or name goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
