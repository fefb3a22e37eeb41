/*
 * Handles LOAD, EXPAND, SAVE and CANCEL intents for a playlist, keeping the latest result in the
 * static currentPlaylist so other code can read it after this service stops. IntentService runs
 * queued intents one at a time on its worker thread. Each phase change goes through setStatus,
 * which stores the status in a volatile field and commits it to private SharedPreferences, so the
 * static is* helpers can read it from any ContextWrapper. Results go out as broadcasts carrying a
 * filename or playlist id. EXPAND works on currentPlaylist, so a successful LOAD or
 * setCurrentPlaylist must come first.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maintains a separate thread running in background to perform intensive
 * actions associated with playlist management; these include reading a
 * playlist from file, writing a playlist to file like-wise,
 * and expanding a playlist after loading.
 *
 */
public class Audio291205_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcasts also copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the in-flight job so onStartCommand and onDestroy can cancel it from the main thread;
	 * savePlaylist reuses the loader field for its save job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only set to true, by a CANCEL intent, so any later LOAD or EXPAND handled by the same
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	public Audio291205_PlaylistManager() {
		super("Audio291205_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN if no status was ever committed; the stored string must be an enum constant
	 * name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Checks if the playlist manager service is busy expanding a playlist.
	 * @param context
	 * @return True, if busy expanding.
	 */
	static boolean isExpanding (final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist manager service is either busy loading or
	 * expanding a playlist.
	 * @param context
	 * @return True, if busy doing one of these features.
	 */
	static boolean isLoadingOrExpanding (final ContextWrapper context) {
		// The status is read from preferences, so after a finished job it is, for example,
		// EXPANDED or SAVED, and this returns false.
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist manager is either currently saving to file
	 * or expanding.
	 * @param context
	 * @return true, if busy saving to file or expanding the current playlist.
	 */
	static boolean isSavingOrExpanding (final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so a save in progress
		// keeps its loader state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//Default to max-age of 1 day.
				String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// A value of 0 or less disables the age check in loadPlaylist.
				long maxAgeMilliseconds = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING through the
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any cancellation wins over a loaded result; the expander is checked as well
					// because it may remain from an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							loadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadIntent);
						}
					} else {
						// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						final Intent notLoadIntent = new Intent();
						notLoadIntent.setAction("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
						notLoadIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// Each resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so the caller must supply all four.
					final int filesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// Only "" counts as empty; with a null filename and SAVE_AFTER_EXPANDING set,
					// savePlaylist still runs, rejects the null and reports ERROR_SAVING.
					final boolean emptyFilename = "".equals(filename);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the current playlist's id and name, then its
							// author, title, description and category, so the expanded playlist
							// keeps them.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] urls = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlistToExpand.author;
								expander.title = playlistToExpand.title;
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;
								// The four arrays are passed in the order urls, titles,
								// descriptions, trackTypes; build() then produces the new
								// Playlist.
								playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A CANCEL arriving during expand reaches this check through expander.cancel()
					// in onStartCommand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandIntent);
						}

						// The save runs only after the EXPANDED broadcast, so status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (!emptyFilename && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever is current; a null playlist or missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
			} else if ("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.action.CANCEL".equals(action)) {
				//Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here because onStartCommand runs on the main thread at once,
			// while onHandleIntent would only see this intent after the current job finishes.
			if ("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// super still queues every intent, CANCEL included, and onHandleIntent ignores the queued
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh;
	 * otherwise returns null and sets the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long timenow = System.currentTimeMillis();
				loader.load(this, filename);
				final boolean loadCancelled = loader.isCancelled(),
							loadFailed = loader.hasFailed();
						if (!loadCancelled && !loadFailed) {
									final long age = timenow - loader.timestamp;
									// With maxAge 86400000 and a timestamp two days old, age is
									// 172800000, which is larger, so the file is STALE and null is
									// returned; a timestamp in the future gives a negative age,
									// which also counts as stale.
									if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) { //Stale file.
										setStatus(PlaylistStatus.STALE);
									} else { //fresh file.
										playlist = loader.toPlaylist(this);
										setStatus(PlaylistStatus.FRESH);
									}
						}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this save job, which is the case onDestroy checks for
			// through the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent saveIntent = new Intent();
				saveIntent.setAction("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saveIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or a failed save; either way it sets ERROR_SAVING and sends the
		// error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus (final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus called from elsewhere right after
				// setStatus already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError (final String filename, final String playlist_id) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.melnedex.pbdsmguiyw.Audio291205.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status field as it is, so callers set the status before broadcasting the
		// error.
		errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(errorIntent);
	}

	
}
