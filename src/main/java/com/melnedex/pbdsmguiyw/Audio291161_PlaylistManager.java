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
 * Loads and saves playlists and expands the current playlist. This is an {@link IntentService}
 * subclass. It performs each requested task on its worker thread using the
 * {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander} classes.
 */
public class Audio291161_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance and is shared across the process;
	 * LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The volatile fields are written on the worker thread and read or changed by onStartCommand()
	 * and onDestroy() on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Once set, this is never cleared in this instance, so any later LOAD or EXPAND queued to it
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a {@link Playlist} from a file.
	 * 
	 * @param filename the name of the playlist file to be loaded.
	 * @param maxAgeMillis the maximum age of the file in milliseconds; not checked if not positive.
	 * @return the playlist that is loaded from the playlist file specified by <code>filename</code>;
	 * <code>null</code> if the playlist could not be loaded from that file or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// If now() - created > maxAgeMillis,
			// filename cannot be loaded.
			try {
				// The age is measured from when the read started, not when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Status stays LOADING here and null is returned; the caller detects the
				// cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or stopped: nothing to return.
				}
				else {
					long millisSinceCreated = now - loader.timestamp;
					// A non-positive maxAgeMillis disables the check. A negative age (created in
					// the future) also counts as stale. With maxAgeMillis 86400000 (24 h), a file
					// created 25 h ago gives STALE and null.
					if (maxAgeMillis > 0 && (millisSinceCreated < 0 || millisSinceCreated > maxAgeMillis)) {
						// filename cannot be loaded.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ieo) {
				ieo.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The status is kept in SharedPreferences so other components can read it without a handle to
	 * the service. It is UNKNOWN until the first write. valueOf() throws if the stored name is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager",
																	Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == (PlaylistStatus.LOADING) || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == (PlaylistStatus.SAVING) || s == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Creates the service and names its worker thread.
	 */
	public Audio291161_PlaylistManager() {
		super("Audio291161_PlaylistManager");
	}

	/**
	 * Saves {@link Playlist} objects to a file.
	 *
	 * @param playlist the playlist to be saved.
	 * @param filename the name of the playlist file to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty values are rejected before any file access.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call getStatus() see
					// it.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}
	
	/**
	 * commit() writes before it returns, so the stored status is current before any broadcast that
	 * follows. The field also feeds broadcastError() and onDestroy().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager",
																		Context.MODE_PRIVATE);
		if (sp != null) {
	        SharedPreferences.Editor sped = sp.edit();
	        if (sped != null) {
	        	sped.putString("STATUS", (status).name());
	        	sped.commit();
	        }
		}
	}
	
	/**
	 * Sends a broadcast intent that indicates an error occurred.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.ERROR");
		// This carries the last status that was set, so callers must call setStatus() first.
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", (status).name());
		if (filename != null)
			intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}
	
	/**
	 * Only calls the superclass.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Stops a running loader or expander before the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never interrupted. Only a load that is loading or waiting is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If we are not saving (unstoppable), stop loading stage, since we are killed.
			if (loader != null && (loader.isRunning() || loader.isPending()))
				// regardless of whether loading or waiting
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles load, expand and save requests on the worker thread.
	 *
	 * @param intent the {@link Intent} describing the request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
																															86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled load reports an error instead of a result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							Intent i = new Intent();
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_LOADED");
							// The playlist is published before the broadcast, so receivers get it
							// through getCurrentPlaylist().
							currentPlaylist = playlist;
							i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);		
							sendBroadcast(i);
						}
						else {
							Intent i = new Intent();
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							// At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING if the loader stopped.
							i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", (status).name());
							i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);		
							sendBroadcast(i);
						}
					}
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				String[] mp3Files = null,
						 mp3Titles = null,
						 mp3Descriptions = null,
						 mp3TrackTypes = null;
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				String expandedPlaylistFilename = null;
				playlist = Audio291161_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlist_id = playlist.id;
					// All four array IDs default to 0, which is not a valid resource ID, so the
					// caller must supply each one.
					int mp3FilesResID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0),
					    mp3TitlesResID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0),
					    mp3DescriptionsResID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
					    mp3TrackTypeResID = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					expandedPlaylistFilename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test. The save then fails in savePlaylist()
					// with ERROR_SAVING.
					if (!"".equals(expandedPlaylistFilename)) {
						saveAfter = intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// This check runs before any resources are read, so a cancel that is already
					// set skips the work.
					if (cancelled)	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								mp3Files = res.getStringArray(mp3FilesResID);
								mp3Titles = res.getStringArray(mp3TitlesResID);
								mp3Descriptions = res.getStringArray(mp3DescriptionsResID);
								mp3TrackTypes = res.getStringArray(mp3TrackTypeResID);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The header fields are copied so the expanded playlist keeps the
								// title, author, description and category.
								playlistExpander.title = playlist.title;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.expand(mp3Files, mp3Titles, mp3Descriptions, mp3TrackTypes)
												   .build();
							}
						}
				 	}
					// Cancellation takes precedence over a null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else   {
						setStatus(PlaylistStatus.EXPANDED);
				        if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.setAction("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							// The playlist is published before the broadcast, so receivers see the
							// expanded one.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						// This moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}	

	/**
	 * Handles a cancel request as soon as it arrives, then passes the <code>Intent</code>
	 * on to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work that
		// is already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291161.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel.
				cancelled = true;
				// Stop any running loader or expander.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent() then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
