/*
 * Loads, expands and saves one Playlist in the background, keeping the result in a static field
 * that activities read through getLoadedPlaylist. Each intent first passes through onStartCommand
 * on the main thread, which acts on CANCEL at once, and then reaches onHandleIntent in turn. LOAD
 * reads a saved file through a PlaylistLoader and publishes it if it is fresh. EXPAND builds a
 * fuller playlist from string-array resources with a PlaylistExpander and may then save it, while
 * SAVE writes the static playlist. Every outcome ends in a broadcast whose action names it, for
 * successes and errors alike.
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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Each status change is also written to shared preferences, so the static helpers below can read
 * it without a service instance.
 */
public class Audio291197_PlaylistManager
extends IntentService
{
	/**
	 * Static so the loaded or expanded playlist outlives this service instance and stays readable
	 * after the service stops. LOAD and EXPAND replace it only on success.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * The loader, expander and cancelled flag are volatile because onStartCommand writes them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status written by setStatus. Error broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Returns null before any successful LOAD or EXPAND, or after setLoadedPlaylist(null); during
	 * an EXPAND it still returns the source playlist until just before the PLAYLIST_EXPANDED
	 * broadcast.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null when the read is cancelled or failed, the file is missing, the file is stale,
	 * or an IOException occurs; each of these sets its own status. A maxAgeMillis of zero or less
	 * turns the freshness check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Local result only; the static field with the same name is set by the caller in
		// onHandleIntent, never here.
		Playlist loadedPlaylist = null;

		// Load playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time the read takes does not count toward the
				// playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				// The loader is already in the field when the read starts, so onStartCommand can
				// set its state to CANCELLED while the read is still running.
				loader.load(this, filename);
				// A cancelled or failed read sets no status here and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Challenge freshness of saved playlist.
					long timeSinceLastUpdateMillis = currentTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0) {
						// A negative age, meaning a saved time in the future, also counts as
						// stale. Example: with the default maxAgeMillis of 86400000, a file saved
						// 25 hours ago is rejected.
						boolean isPlaylistStale =
							((timeSinceLastUpdateMillis < 0)
							 || (timeSinceLastUpdateMillis > maxAgeMillis));
						if (isPlaylistStale) {
							// Reject stale saved playlist.
							setStatus(PlaylistStatus.STALE);
						} else {
							loadedPlaylist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						// With the freshness check off, any file that was read is accepted
						// whatever its timestamp.
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of IOException, so a missing file gives NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus from any component's context; the preferences
	 * name and the STATUS key must match those in setStatus exactly.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		String statusString = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
				"com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager",
				MODE_PRIVATE);
		// With no stored value the result is UNKNOWN. Otherwise valueOf throws
		// IllegalArgumentException for any string that is not a PlaylistStatus constant name.
		if ((prefs == null) || !prefs.contains("STATUS")) {
			return status;
		} else {
			// The default here applies only if the key is removed between the contains check and
			// this read.
			statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
			return status;
		}
	}

	/**
	 * Lets other components replace or clear the shared playlist; a later SAVE writes whatever is
	 * set here, and a later EXPAND expands it.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}


	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio291197_PlaylistManager() {
		super("Audio291197_PlaylistManager");
	}


	/**
	 * A null or empty filename, or a failed write, ends in ERROR_SAVING and an error broadcast. A
	 * successful write ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist
		if ((playlist != null)
			&& (filename != null) && !"".equals(filename)) {
			// SAVING is set only once the arguments pass; with bad arguments the status goes
			// straight to ERROR_SAVING. When EXPAND calls this, SAVING replaces EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing and replaces any loader from an earlier LOAD;
			// onDestroy leaves the loader alone while the status is SAVING, so the write is not
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Send a broadcast to tell other components
					// that the loaded playlist has been saved.
					Intent broadcast =
						new Intent();
					broadcast.setAction(
						"com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
						filename);
					sendBroadcast(broadcast);
					
					// Returning here keeps the error status and error broadcast below for failures
					// only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the playlist or filename is missing or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory copy is updated first, so a broadcastError called right after reports this
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status, so callers set the status first; filename and playlistId
	 * are added only when non-null, and receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error condition.
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",
										status.name());
		if (filename != null) {
			broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
											filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",
											playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * The stored status changes only through setStatus, so LOADING or EXPANDING stays stored until
	 * a later intent sets another status.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				  || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an EXPAND with SAVE_AFTER_EXPANDING goes on to
		// call savePlaylist.
		return ((status == PlaylistStatus.SAVING)
				  || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * Stops work that is still running when the service is destroyed, whether after a CANCEL or
	 * after the queue empties.
	 */
	@Override
	public void onDestroy() {
		// Ensure that we insist that the loader and expander shut down,
		// if it is safe to do so.
		if ((status != PlaylistStatus.SAVING)
			&& (loader != null)
			&& (loader.isRunning() || loader.isPending())) {
			// Marks the loader cancelled through its state, as the CANCEL handling in
			// onStartCommand does.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Retrieve action from the intent.
		if (intent != null) {
			// An intent with a null or unknown action does nothing.
			String action = intent.getAction();

			if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.LOAD"
			    .equals(action)) {
				// LOADING is stored before any step can fail, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				// Retrieve the name of the saved playlist file to look for.
				String filename =
					intent.getStringExtra(
						"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");

				// Retrieve the maximum age in milliseconds to be permitted of a saved playlist file, before deeming it stale; defaulting to 86400000 (1 day).
				long maxAgeMillis =
					intent.getLongExtra(
						"com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);

				// An empty or missing filename fails before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the read returns, so a CANCEL that arrives during loading
					// discards the result and leaves the static playlist unchanged.
					if (cancelled
						 || (loader != null) && loader.isCancelled()
						 || (expander != null) && expander.isCancelled()) {
						// Cancel loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means the file was missing, stale or unreadable, or the
						// read failed or was cancelled; the static playlist is then left as it
						// was.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Send a broadcast to tell any activities
								// that the loaded playlist is in place for them
								Intent broadcast =
									new Intent();
								broadcast.setAction(
									"com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The local variable shadows the static field, hence the qualified
								// name. The field is set before the broadcast so receivers find
								// the playlist already in place.
								Audio291197_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcast.putExtra(
									"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
									filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Broadcast that playlist was not loaded
							Intent broadcast = new Intent();
							broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND.
							// If the loader failed or was cancelled without throwing, the status
							// is still LOADING.
							broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",
															status.name());
							broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
															filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.EXPAND"
				         .equals(action)) {
				// EXPANDING is stored at once, so isLoading and isSaving both report true until an
				// outcome is set.
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last successful LOAD or EXPAND left in place. With none,
				// the result is ERROR_EXPANDING.
				Playlist nascentPlaylist = loadedPlaylist;
				String playlistId = null;
				if (nascentPlaylist != null) {
					// Kept apart from nascentPlaylist, which later becomes null or the expanded
					// playlist, so the error broadcasts below still name the source playlist.
					playlistId = nascentPlaylist.id;
					// Extract params from the intent.
					int filesResId =
						intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId =
						intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId =
						intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId =
						intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename =
						intent.getStringExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						"".equals(filename) ?
							false
						:
							intent.getBooleanExtra(
								"com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

					// cancelled is never cleared in this instance, so every intent still queued
					// after a CANCEL ends as cancelled.
					if (cancelled) {
						// Cancel expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nascentPlaylist.id);
						nascentPlaylist = null;
						// Returns before any expander is created, so the static playlist keeps the
						// source.
						return;
					} else if (nascentPlaylist != null) {
						String[] files, titles, descriptions;
						String[] trackTypeNames;
						// A null Resources leaves nascentPlaylist null, which ends in
						// ERROR_EXPANDING below.
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so a CANCEL in
							// onStartCommand can call cancel on it while it works.
							expander =
								new Playlist.PlaylistExpander(
									nascentPlaylist.id,
									nascentPlaylist.name);
							if (expander != null) {
								// An id of 0, the default for a missing extra, names no resource,
								// and getStringArray then throws Resources.NotFoundException.
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypeNames = res.getStringArray(trackTypesResId);

								// Copy the playlist's details into the expander before expanding.
								expander.title = nascentPlaylist.title;
								expander.source = nascentPlaylist.source;
								expander.description = nascentPlaylist.description;
								expander.category = nascentPlaylist.category;

								// The object returned by expand builds the new Playlist, which
								// replaces the source in nascentPlaylist while playlistId still
								// holds the source id.
								nascentPlaylist =
									expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						} else {
							nascentPlaylist = null;
						}
					} else {
						nascentPlaylist = null;
					}

					// A cancel seen by the expander discards any playlist it already built.
					if ((expander != null) && expander.isCancelled()) {
						// Cancel expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (nascentPlaylist != null) {
						// Expansion succeeded

						setStatus(PlaylistStatus.EXPANDED);
						
						if (nascentPlaylist != null) {
							// Send a broadcast to tell any activities
							// that an expanded playlist is in place for them
							Intent broadcast =
								new Intent();
							broadcast.setAction(
								"com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = nascentPlaylist;
							broadcast.putExtra(
								"com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",
								nascentPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast. The status then moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the newly expanded playlist
							savePlaylist(nascentPlaylist, filename);
						}
					} else {
						// Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Reached when no playlist was loaded; playlistId is still null, so the
					// broadcast carries only the status.
					broadcastError(null, playlistId);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.SAVE"
				         .equals(action)) {
				// Saves the static playlist. If it is null, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// A missing FILENAME extra gives null, which savePlaylist turns into ERROR_SAVING
				// with no filename in the broadcast.
				savePlaylist(
					loadedPlaylist,
					intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
			} else if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.CANCEL"
			  .equals(action)) {
				; // Do nothing; we are handling the cancel in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every intent before it is queued, so it is the only place
		// where a CANCEL can act while another intent is being handled.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291197.PlaylistManager.action.CANCEL"
					  .equals(action)) {
				// Handle the cancel in onStartCommand because Android queues up Intents sent to a running IntentService,
				// so that the cancellation request would not be processed until any queued actions complete.
				cancelled = true;
				// Either object is null until a request creates it; cancelled is set first, so a
				// LOAD handled afterwards by this instance still runs its read but reports
				// CANCELLED_LOADING.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopping, onDestroy runs and again cancels any loader or expander that is
				// still running.
				stopSelf();
			}
		}
		// The CANCEL intent still reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
