/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Each request moves a PlaylistStatus through setStatus, which
 * mirrors it into a private SharedPreferences file, so the static getStatus, isLoading, isSaving
 * and isExpanding work from any ContextWrapper. A loaded or expanded playlist is kept in a static
 * field that getCurrentPlaylist and setCurrentPlaylist share. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the current loader or expander and stops the
 * service, and the worker checks those flags once each step returns.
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

/**
 * Playlist management handled in a separate thread. 
 * @see android.app.IntentService
 */
public class Audio291136_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its intent
	 * queue is empty; getCurrentPlaylist and setCurrentPlaylist share it.
	 */
	private static Playlist mPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load or save, so it always refers to the most recent one. onStartCommand
	 * and onDestroy set its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	/**
	 * Set only by EXPAND and never cleared, so a later LOAD in the same instance also checks
	 * whether this expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Once true it stays true for this instance, so every later LOAD reports CANCELLED_LOADING and
	 * every later EXPAND reports CANCELLED_EXPANDING. SAVE does not check it.
	 */
	private volatile boolean cancelled; 

	public Audio291136_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio291136_PlaylistManager");
	}

	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}
	/**
	 * Returns null when the file is missing, unreadable, stale, or when open reports cancelled or
	 * failed. In that last case no status is set, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		// A new loader is made for each call and kept in the field, so a CANCEL on the main thread
		// can reach it while load runs.
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader != null) {
			try {
				// Taken before load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				mPlaylistLoader.load(this, filename);
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
					long ts = mPlaylistLoader.timestamp;
					long age = (now - ts);
					// A maxAge of zero or less turns the age check off. A negative age means the
					// timestamp is in the future and counts as stale. Example: with 86400000 ms
					// (24 h), a file modified 25 h ago has age 90000000, so it is STALE and is not
					// read.
					if (maxAgeInMillisecs > 0L && (age < 0L || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a Playlist. STALE leaves playlist null,
						// so the caller sends PLAYLIST_NOT_LOADED.
						playlist = mPlaylistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own status and prints no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status, so callers without a reference to the service can query it.
	 * Returns UNKNOWN when nothing is stored. The stored text must name a PlaylistStatus constant,
	 * because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		// This must be the same preferences file and key that setStatus writes, or the status read
		// here never changes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND and SAVE requests work on.
		mPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty filename, skips the write. It then ends as ERROR_SAVING
	 * with an error broadcast, the same as an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This loader replaces mPlaylistLoader, so a CANCEL arriving during the save sets this
			// loader's state.
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.save(this, filename);
					// ok turns true only after save returns without throwing. Any IOException
					// leaves it false and falls through to ERROR_SAVING.
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here, and it is then left out of the error broadcast.
			broadcastError(filename, null);
		}
	}
	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The volatile field is written first so onDestroy on the main thread sees the new status
		// even if the preferences cannot be opened.
		mStatus = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends mStatus, so callers must call setStatus first. The filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name sent here is the one the caller just set, for example CANCELLED_LOADING
		// or ERROR_SAVING.
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null) {
			intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Only the persisted value is read, so this reports the last status any instance wrote,
		// even after the service has stopped.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// An in-progress save is left running. Only in other states is the loader marked
		// cancelled.
		switch (mStatus) {
		default:
			if (mPlaylistLoader != null && (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending())) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			break;
		case SAVING:
		}
		// The expander is cancelled in every status, including SAVING, when it is still running or
		// pending.
		if (mPlaylistExpander != null) {
			if (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()) {
				mPlaylistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * LOAD - extras.filename, maxAgeMillisecs
	 * EXPAND - extras.filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding
	 * SAVE - extras.filename
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time. A null intent or an unknown action does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so even a request with no
				// filename passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours.
				long maxAgeInMillisecs = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// mPlaylistLoader is replaced inside this call, so the cancel check below
					// looks at this request's loader.
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Checked after the load returns, so a CANCEL that arrived during the load is
					// reported instead of a result.
					if (cancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
							(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// No LOADED status is written here, so the persisted status stays
								// FRESH, which loadPlaylist set.
								Intent broadcast = new Intent();
								broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist changes only on success. A stale, missing or
								// failed load keeps the previous one.
								mPlaylist = playlist;
								broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							// The status extra tells receivers why nothing loaded: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING if load was cancelled or
							// failed.
							Intent broadcast = new Intent();
							broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", mStatus.name());
							broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					// A missing or empty filename ends as ERROR_LOADING without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs an existing playlist. Without one it ends as ERROR_EXPANDING
				// with no ids.
				Playlist oldPlaylist = mPlaylist;
				if (oldPlaylist != null) {
					// The id is captured before expansion so the error broadcasts below still name
					// the playlist that was being expanded.
					String oldId = oldPlaylist.id;
					// All four resource ids must be supplied. 0 is not a valid id, and
					// getStringArray throws Resources.NotFoundException for it.
					int playlistRemoteFilesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 
							0);
					int playlistTitlesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int playlistFileDescsResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					int trackTypesResId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean shouldSave = !"".equals(filename) && 
					intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This catches a cancel before expansion starts. A cancel during expansion is
					// caught by isCancelled below.
					boolean cancelledBeforeExpand = cancelled;
					if (cancelledBeforeExpand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored before the arrays are read, so from here on a
							// CANCEL reaches it.
							mPlaylistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (mPlaylistExpander != null) {
								// If any of these lookups throws, the request ends with EXPANDING
								// still stored and no broadcast is sent.
								String[] remote_files = resources.getStringArray(playlistRemoteFilesResId);
								String[] titles = resources.getStringArray(playlistTitlesResId);
								String[] descs = resources.getStringArray(playlistFileDescsResId);
								String[] track_types = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the old metadata. Id and path go
								// through the constructor.
								mPlaylistExpander.title = oldPlaylist.title;
								mPlaylistExpander.description = oldPlaylist.description;
								mPlaylistExpander.author = oldPlaylist.author;
								mPlaylistExpander.category = oldPlaylist.category;
								// build() runs even if the expander was cancelled partway. The
								// isCancelled check after this block decides whether its result is
								// used.
								playlist = mPlaylistExpander.expand(remote_files, titles, descs, track_types).build();
							}
						}
					}
					// There are three outcomes here: success, ERROR_EXPANDING when no playlist was
					// built, or CANCELLED_EXPANDING when the expander was cancelled. A cancel seen
					// before expanding was already reported, so it is excluded.
					if (!cancelledBeforeExpand && (mPlaylistExpander == null || !mPlaylistExpander.isCancelled())) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// As with LOAD, the static playlist is replaced only when
								// expansion produced a result.
								mPlaylist = playlist;
								// This broadcast carries the new playlist's id rather than a
								// filename.
								broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (shouldSave) {
								// The same filename extra that the request supplied is used as the
								// save target.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					} else if (!cancelledBeforeExpand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is written here and again inside savePlaylist when the playlist and
				// filename are valid. Otherwise the status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Saves the current static playlist. If it is null, the result is ERROR_SAVING.
				savePlaylist(mPlaylist, intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
			} else if ("com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before queuing, so CANCEL takes effect while the worker is
		// still busy. The flag is never reset for this instance.
		if (intent != null && "com.melnedex.pbdsmguiyw.Audio291136.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The flag is set before the loader and expander are touched, so the worker sees the
			// cancel even if neither object exists yet.
			cancelled = true;
			if (mPlaylistLoader != null) {
				// The loader's state is written directly, because the loader is given no cancel
				// call.
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mPlaylistExpander != null) {
				// An expander left from an earlier EXPAND is cancelled too, even when it has
				// already finished.
				mPlaylistExpander.cancel();
			}
			// stopSelf() with no startId stops the service whatever requests are still queued.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
