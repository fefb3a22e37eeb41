package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio291160_PlaylistManager extends IntentService {

	// Persistable constants
	private static final String PREFS_NAME = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.action.CANCEL";
	public static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = "com.melnedex.pbdsmguiyw.Audio291160.PlaylistManager.broadcast.ERROR";

	// Receivable constants
	private static final boolean ON = true;

	// Data (persisted and state) members
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Operational (state) members
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile boolean cancelled = !ON;


	public Audio291160_PlaylistManager() {
		super("Audio291160_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is marked
		// cancelled. An expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistStore &&
					(playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Handles the cancel action as soon as it arrives: marks the service as
	 * cancelled, cancels any running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy. The cancel intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never cleared here, so later loads and expansions on this instance
				// report as cancelled.
				cancelled = ON;
				if (null != playlistStore) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Dispatches the load, expand and save actions on the worker thread and
	 * broadcasts their results.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000
				// ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loadPlaylist returns, so a load cancelled
					// mid-way reports CANCELLED_LOADING instead of loaded or not-loaded.
					if (!cancelled &&
							(null == playlistStore || false == playlistStore.isCancelled()) &&
							(null == playlistExpander || false == playlistExpander.isCancelled())) {
						if (null != playlist) {
							broadcastLoaded(playlist, filename);
						} else {
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the shared static once, so a concurrent setCurrentPlaylist cannot change
				// the playlist during this expansion.
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					final String playlistId = playlist.id;
					// Each resource id extra defaults to 0, which is not a valid resource id, so
					// all four must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != playlistExpander) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a finished expansion. The result is then neither
					// broadcast nor saved.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist) {
							broadcastExpanded(expandedPlaylist);
						}
						// Saving comes after broadcastExpanded, which has already replaced
						// currentPlaylist with the expanded one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand, which also stops
				// the IntentService.
			}
		}
	}


	/**
	 * Loads the playlist from the given file, unless it is older than the allowed age.
	 *
	 * @param filename  playlist filename
	 * @param maxAgeMilliSecs  the allowed maximum age of the playlist in milliseconds
	 *
	 * @return the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// A new loader per call, kept in the field so onStartCommand and onDestroy can cancel the
		// one now running.
		playlistStore = new Playlist.PlaylistLoader();
		if (null != playlistStore) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				final long currentMilliSecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller last
				// set it.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long playlistMilliSecs = playlistStore.timestamp;
					final long ageMilliSecs = currentMilliSecs - playlistMilliSecs;
					// A maxAge of 0 or less disables the age check. A timestamp in the future,
					// giving a negative age, counts as stale. Example: maxAge 86,400,000 with a
					// file saved 90,000,000 ms ago gives STALE.
					if (0 < maxAgeMilliSecs && (0 > ageMilliSecs || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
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


	/**
	 * Saves the passed in Playlist object to the file with the given name.
	 *
	 * @param playlist  the playlist to be saved
	 * @param filename  playlist filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null input, an empty filename or an IOException all fall through to the ERROR_SAVING
		// broadcast below.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null != playlistStore) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error path after a successful save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Determines whether the current playlist is loading.
	 *
	 * Use this method to coordinate when to load the next playlist.
	 * If it is loading, do not initiate any more loading.
	 *
	 * @return true if the status was LOADING (or EXPANDING) as was recorded by the last
	 * call to the setter
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}


	/**
	 * Determines whether the current playlist is expanding.
	 *
	 * @return true if the status was EXPANDING as was recorded by the last call to the
	 * setter
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.EXPANDING == status;
	}


	/**
	 * Determines whether the current playlist is saving.
	 *
	 * Use this method to coordinate the occurrence of playlist saving with other
	 * operations.
	 *
	 * @return true if the status was SAVING (or EXPANDING) as was recorded by the last
	 * call to the setter
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expansion may be followed by a save.
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}


	/**
	 * Reads the last persisted PlaylistStatus from shared preferences.
	 *
	 * @return the status as read, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(KEY_STATUS)) {
				// The stored string must be the name of a PlaylistStatus constant, or valueOf
				// throws IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	/**
	 * Sets the current status and persists it to shared preferences, using an
	 * internally defined preference key
	 *
	 * @param status  the status to be saved to shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = Audio291160_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so a receiver calling readStatus after the
				// broadcast already sees this status.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts an intent indicating that the new playlist file has been loaded.
	 *
	 * @param playlist  the loaded playlist
	 * @param filename  the name of the file the playlist was loaded from
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Persist the current playlist ONLY after having successfully loaded it
		currentPlaylist = playlist;
		sendBroadcast(intent);
	}


	/**
	 * Broadcasts an intent indicating that the playlist file could not be loaded.
	 *
	 * @param filename  the name of the playlist file
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}


	/**
	 * Broadcasts an intent indicating that the new playlist file has been saved.
	 *
	 * @param filename  the name of the file to which the playlist was saved
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}


	/** 
	 * Broadcasts an intent indicating that the expanded playlist is available.
	 *
	 * @param playlist  the new and returned playlist
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Persist the current playlist ONLY after having successfully expanded it
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		sendBroadcast(intent);
	}

	
	/**
	 * Broadcasts ERROR with the current status. The filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}


}
