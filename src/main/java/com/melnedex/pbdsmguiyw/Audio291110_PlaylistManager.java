/*
 * An IntentService that, on its worker thread, loads a playlist from a file, expands the current
 * playlist from string-array resources, or saves it to a file, and announces each outcome with a
 * broadcast. The result of a load or expansion is kept in the static currentPlaylist, which the
 * next expand or save reads. An expand or save therefore needs an earlier successful load or
 * expansion in the same process. Each step writes a PlaylistStatus both to a field and to a
 * private preferences file, and readStatus and the is... helpers read that file back. A cancel
 * intent acts on the main thread in onStartCommand, so it can reach work already running on the
 * worker thread.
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
 * Loads, expands and saves playlists in the background and reports
 * the results through broadcasts.
 */
public class Audio291110_PlaylistManager extends IntentService {
	
	/*
	 * The playlist most recently loaded or expanded.
	 */
	static private Playlist currentPlaylist;

	/*
	 * Loader used by the most recent load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/*
	 * Expander used by the most recent expansion.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/*
	 * Set when a cancel action is received.
	 */
	private volatile boolean cancelled;

	
	/*
	 * Actions handled by this service.
	 */
	public static final String ACTION_LOAD_PLAYLIST =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PROCESS =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME and EXPANDED
	 * carries EXTRA_PLAYLIST_ID. NOT_LOADED and ERROR carry EXTRA_STATUS plus whichever of the
	 * filename or the playlist id is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager.broadcast.ERROR";

	/*
	 * A file to load can be supplied through an extra identified with
	 * the EXTRA_FILENAME flag.
	 */
	public static final String EXTRA_FILENAME =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
	/**
	 * These are resource ids of string arrays used by an expansion; each defaults to 0 when
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";

	
	/**
	 * Name of the preferences file in which the status of the playlist
	 * manager is saved.
	 */
	private static final String STATUS_PREFERENCES_NAME =
			"com.melnedex.pbdsmguiyw.Audio291110.PlaylistManager";
	
	/**
	 * The default maximum age for a load is one day: 24*60*60*1000 = 86,400,000 ms, used when the
	 * intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	static final int LOAD_PLAYLIST_MAX_AGE_MILLISECS	= 24*60*60*1000;
	
	/**
	 * Returns the last saved playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c)
	{
		// Starting from UNKNOWN means a missing key or preferences object yields UNKNOWN. valueOf
		// needs the stored text to be an exact constant name, which is the form setStatus writes.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences status =
				c.getSharedPreferences(STATUS_PREFERENCES_NAME,
									   Context.MODE_PRIVATE);
		if ((status != null) && status.contains("STATUS"))
				s = PlaylistStatus.valueOf(
						status.getString("STATUS",
										 PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	public Audio291110_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio291110_PlaylistManager");
	}
	
	/**
	 * @return the playlist loaded from the file, or null if it was not
	 * found, is stale, was cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// A new loader is made for each call and stored in the field, so onStartCommand and
		// onDestroy can cancel it while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try
			{
				final long sysCurrentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null without changing the status, which stays
				// LOADING as set by the caller.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					; // cancelled or not found
				else
				{
					// Example with the one-day default: a timestamp 25 hours old gives 90,000,000
					// ms, which is above 86,400,000, so the status is STALE and null is returned.
					// A future timestamp gives a negative age and is also STALE.
					final long fileAgeMillisecs =
							sysCurrentTimeMillis - playlistLoader.timestamp;
					/*
					 * If maxAgeMillisecs is negative or zero, no expiry mechanism is in place.
					 */
					if ((maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) ||
												 (fileAgeMillisecs > maxAgeMillisecs)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Exceptions stop here, so the caller sees only a null playlist and reads the
				// reason from status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	/**
	 * Sets the status in memory and in a preferences file.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The in-memory copy feeds broadcast extras. commit() writes synchronously, so the stored
		// copy read by readStatus is current before the next step.
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(STATUS_PREFERENCES_NAME,
														 			 Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				// The status is stored under the key STATUS as the enum name, which readStatus
				// parses back.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Being static, the playlist outlives this service instance and is shared with callers in the
	 * same process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * This field is what broadcasts report. It is volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These checks read the stored status rather than the field, so they work from any
	 * ContextWrapper without a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.LOADING) || 
			   (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING) || 
			   (s == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wrapping the playlist goes into the field, and onDestroy leaves it
			// running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// NOTIFY LISTENERS
				Intent br = new Intent();
				br.setAction(BROADCAST_PLAYLIST_SAVED);
				br.addCategory(Intent.CATEGORY_DEFAULT);
				br.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(br);
				// Returning here keeps a successful save off the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// This is reached when the playlist or filename is missing or empty, or when save threw
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast reports the current status field, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// NOTIFY LISTENERS
		Intent br = new Intent();
		br.setAction(BROADCAST_ERROR);
		br.addCategory(Intent.CATEGORY_DEFAULT);
		br.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			br.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			br.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(br);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled unless a save is under way. A running or
		// pending expansion is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) &&
				(playlistLoader != null))
			if (playlistLoader.isRunning() ||
				playlistLoader.isPending())
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) &&
					(playlistExpander.isRunning() ||
					 playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a load or expansion already running in onHandleIntent instead of waiting behind
		// it.
		if ((intent != null) &&
			ACTION_CANCEL_PROCESS.equals(intent.getAction()))
		{
			// The flag stays true for the rest of this service instance, so later load or expand
			// requests on it report cancellation.
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) { 
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																 LOAD_PLAYLIST_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist =
							loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
						 (playlistLoader != null && playlistLoader.isCancelled()) ||
						 (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
						/*
						 * The current playlist is kept when loading fails.
						 */
					{
						// NOTIFY LISTENERS
						Intent br = new Intent();
						br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						br.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						br.putExtra(EXTRA_STATUS, status.name());
						br.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(br);
					}
					else if (playlist != null)
					{
						// NOTIFY LISTENERS
						Intent br = new Intent();
						br.setAction(BROADCAST_PLAYLIST_LOADED);
						br.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, and before the
						// broadcast, so receivers calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						br.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(br);
					}
				} else {
					// A null or empty filename is an error, and no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					final int	filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int	titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int	descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int	trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedPlaylistFilename =
							intent.getStringExtra(EXTRA_FILENAME);
					// getStringExtra gives null when the extra is absent, and !"".equals(null) is
					// true. So the flag with no filename still calls savePlaylist, which then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(savedPlaylistFilename)
							&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
												   false);
					Playlist expandedPlaylist = null;
					// A cancel seen before expansion starts returns CANCELLED_EXPANDING before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander =
									new Playlist.PlaylistExpander(playlist.id,
														 playlist.name);
							if (playlistExpander != null)
							{
								// All four ids must name string arrays, including the default 0;
								// otherwise getStringArray throws Resources.NotFoundException.
								final String[] files =
										resources
										.getStringArray(filesResId);
								final String[] titles =
										resources
										.getStringArray(titlesResId);
								final String[] descriptions =
										resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										resources
										.getStringArray(trackTypesResId);
								// Author, title, description and category are copied from the
								// current playlist onto the expander before expand and build.
								playlistExpander.author = playlist.author;
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								expandedPlaylist =
										playlistExpander
										.expand(files, titles,
												  descriptions,
												  trackTypes)
										.build();
							}
						}
					}
					if ((playlistExpander != null) &&
						 playlistExpander.isCancelled())
					{ // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// NOTIFY LISTENERS
						Intent br = new Intent();
						br.setAction(BROADCAST_PLAYLIST_EXPANDED);
						br.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						br.putExtra(EXTRA_PLAYLIST_ID,
								   expandedPlaylist.id);
						sendBroadcast(br);
						// Saving runs in the same worker call after the EXPANDED broadcast, moving
						// the status on to SAVING and sending its own SAVED or ERROR broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist,
										 savedPlaylistFilename);
						}
					}
					else
					{ // == null => error_expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{ // playlist == null => error_expanding
					// With no current playlist the request ends in ERROR_EXPANDING, and the error
					// broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Whatever is current is saved; a null current playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String savedPlaylistFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, savedPlaylistFilename);
			}
			else if (ACTION_CANCEL_PROCESS.equals(action))
			{ ; } // cancelling is handled in onStartCommand()
		}
	}
}
