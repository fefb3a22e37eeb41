/*
 * Runs playlist LOAD, EXPAND, SAVE and CANCEL requests sent as intents, one at a time on the
 * IntentService worker thread, and reports each outcome by broadcast. A loaded or expanded
 * playlist becomes the shared static current playlist, which SAVE writes out and EXPAND builds
 * from. Each step stores its status in a volatile field, used for broadcast extras, and in private
 * SharedPreferences, which other components read through the static getters. CANCEL is handled in
 * onStartCommand on the main thread: it sets a flag and marks the loader or expander cancelled,
 * and the worker checks for this after each task returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio291129_PlaylistManager extends IntentService {

	/**
	 * Shared by all callers in the process; it is replaced only after a successful load or
	 * expansion, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the loader for the current load and also for the current save, since savePlaylist
	 * stores its writer here; onDestroy and CANCEL reach it from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset, so afterwards every LOAD with a filename ends as
	 * CANCELLED_LOADING, and every EXPAND with a current playlist ends as CANCELLED_EXPANDING, for
	 * the life of this instance.
	 */
	private volatile boolean cancelled;


	public Audio291129_PlaylistManager() {
		super("Audio291129_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the value persisted by setStatus, so it shows the last step of any instance, even one
	 * already destroyed. No stored value gives UNKNOWN, and a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences
			("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString
				("STATUS", PlaylistStatus.UNKNOWN.name());
			res = PlaylistStatus.valueOf(statusName);
		}
		return res;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers see both as busy
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the in-memory copy first, then writes synchronously with commit, so a getStatus call
	 * made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences
			("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	/**
	 * The STATUS extra is whatever status was set just before the call, such as ERROR_SAVING or
	 * CANCELLED_EXPANDING, which tells receivers which stage failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist res = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before the load, so age runs from the start of loading. With the default
				// maxAge of 86400000 ms, a playlist stamped 25 hours earlier has age 90000000 and
				// is STALE. A maxAge of 0 or less turns the check off; otherwise a future
				// timestamp is also stale.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancelled or failed load sets no status here, so LOADING from onHandleIntent
				// stays, and null is returned.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.timestamp;
					// A playlist older than maxAge is marked stale and not read
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						res = loadTask.toPlaylist(this);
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
		return res;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved;
		// A null playlist, or a null or empty filename, skips writing and ends as ERROR_SAVING
		// with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			} else {
				try {
					loadTask.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running load, and any
		// expansion, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra
					("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra
					("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist res = loadPlaylist(filename, maxAge);
					// Cancellation from the flag or from either task is checked before the result,
					// so a playlist read just before a CANCEL is discarded.
					if (cancelled
						|| (loadTask != null && loadTask.isCancelled())
						|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (res != null) {
							if (res != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio291129_PlaylistManager.setCurrentPlaylist(res);
								outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(outIntent);
							}
						} else {
							// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed load still
							// at LOADING; the STATUS extra tells which.
							Intent outIntent = new Intent();
							outIntent.setAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
							outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(outIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot swap
				// it during expansion; its id is kept as key for error broadcasts.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String key = playlist.id;
					final int filesId = intent.getIntExtra
						("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra
						("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra
						("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra
						("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING with no filename
					// still calls savePlaylist, which then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist res = null;
					boolean cancelled = this.cancelled;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander
								(playlist.id, playlist.name);
							if (expandTask != null) {
								// Four parallel string arrays, named by resource ids in the intent
								// (0 when absent), feed the expander along with metadata copied
								// from the original playlist.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expandTask.author = playlist.author;
								expandTask.description = playlist.description;
								expandTask.title = playlist.title;
								expandTask.category = playlist.category;
								Playlist.PlaylistExpander pb = expandTask
									.expand(files, titles, descriptions, trackTypes);
								res = pb.build();
							}
						}
					}
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, key);
					} else {
						if (res != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (res != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio291129_PlaylistManager.setCurrentPlaylist(res);
								outIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", res.id);
								sendBroadcast(outIntent);
							}
							// Saving runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
							if (savePlaylist) {
								savePlaylist(res, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, key);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
			} else if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent joins the worker queue, so it reaches a
			// task the worker is busy with; super still queues the intent, and onHandleIntent then
			// ignores it.
			if ("com.melnedex.pbdsmguiyw.Audio291129.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
