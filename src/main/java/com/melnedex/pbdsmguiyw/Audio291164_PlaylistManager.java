/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file, each reporting its outcome by broadcast. Progress goes both into the status
 * field and, through setStatus, into a private SharedPreferences entry, so static helpers such as
 * isLoading can read it from any ContextWrapper. A loaded or expanded playlist lands in a static
 * field that callers read with getCurrentPlaylist. CANCEL is acted on in onStartCommand before
 * queueing, setting flags the running handler checks.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291164_PlaylistManager
	extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	public Audio291164_PlaylistManager() {
		super("Audio291164_PlaylistManager");
	} // ctor
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and is young enough;
	 * otherwise null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged on
	 * cancel or failure.
	 */
	private Playlist loadPlaylist(String _filename, long _maxAge) {
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the time spent reading does not count toward the age.
			long timeNow = System.currentTimeMillis();
			loader.load(this, _filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// cancelled or failed
				return null;
			} // if
			else {
				long ageMilliSeconds = timeNow - loader.timestamp;
				// A maxAge of 0 or less turns the check off, and a timestamp in the future counts
				// as stale; with maxAge 86400000 and a file saved 25 hours ago, age is 90000000,
				// so STALE.
				if (_maxAge > 0 && (ageMilliSeconds < 0 || ageMilliSeconds > _maxAge)) {
					// older than specified maximum age
					setStatus(PlaylistStatus.STALE);
				} // if
				else {
					Playlist pl = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return pl;
				} // else
			} // else
		} // try
		catch (FileNotFoundException fnfx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} // catch
		catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // catch		
		return null;
	} // loadPlaylist
	
	/**
	 * Reads the status persisted by setStatus; with no entry the result is UNKNOWN, and a stored
	 * string that names no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper _context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			_context.getSharedPreferences(
				"com.melnedex.pbdsmguiyw" +
					".Audio291164.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statBuf =
				prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statBuf);
		} // if
		return result;
	} // getStatus
	
	static void setCurrentPlaylist(Playlist _pl) {
		currentPlaylist = _pl;
	} // setCurrentPlaylist

	private void savePlaylist(Playlist _pl, String _file) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast, as does an IOException.
		if (_pl != null && _file != null && !"".equals(_file)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(_pl);
			if (loader == null)
				return;
			try {
				loader.save(this, _file);
				setStatus(PlaylistStatus.SAVED);
				Intent plSavedIntent =
					new Intent();
				plSavedIntent.setAction(
					"com.melnedex.pbdsmguiyw" +
						".Audio291164.PlaylistManager" +
						".broadcast.PLAYLIST_SAVED");
				plSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				plSavedIntent.putExtra(
					"com.melnedex.pbdsmguiyw" +
						".PlaylistManager.extra.FILENAME", _file);
				sendBroadcast(plSavedIntent);
				// Returning here keeps a successful save out of the error path below.
				return;
			} // try
			catch (IOException x) {
				x.printStackTrace();
			} // catch
		} // if
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(_file, null);
	} // savePlaylist
	
	/**
	 * commit writes synchronously, so getStatus called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.melnedex.pbdsmguiyw" +
					".Audio291164.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			} // if
		} // if
	} // setStatus
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String _file, String _plId) {
		Intent errIntent = new Intent();
		errIntent.setAction(
			"com.melnedex.pbdsmguiyw" +
				".Audio291164.PlaylistManager" +
				".broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(
			"com.melnedex.pbdsmguiyw" +
				".PlaylistManager.extra.STATUS", status.name());
		if (_file != null)
			errIntent.putExtra(
				"com.melnedex.pbdsmguiyw" +
					".PlaylistManager.extra.FILENAME", _file);
		if (_plId != null)
			errIntent.putExtra(
				"com.melnedex.pbdsmguiyw" +
					".PlaylistManager.extra.PLAYLIST_ID", _plId);
		sendBroadcast(errIntent);
	} // broadcastError
	
	static boolean isExpanding(ContextWrapper _context) {
		return (getStatus(_context) == PlaylistStatus.EXPANDING);
	} // isExpanding
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, since an expand may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper _context) {
		PlaylistStatus stat = getStatus(_context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	} // isLoading
	
	static boolean isSaving(ContextWrapper _context) {
		PlaylistStatus stat = getStatus(_context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	} // isSaving
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // onCreate
	
	@Override
	public void onDestroy() {
		// A save in progress is left running; only a pending or running loader or expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // if
		} // if
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		} // if
		super.onDestroy();
	} // onDestroy
	
	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent != null) {
			final String action = _intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291164.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String file =
					_intent.getStringExtra(
					"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"
					);
				// Defaults to 24 hours, 24 × 3600 × 1000 = 86400000 ms.
				long maxAge = _intent.getLongExtra(
					"com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L * 3600L * 1000L);
				if (file != null && !"".equals(file)) {
					Playlist pl = loadPlaylist(file, maxAge);
					// Cancellation is checked once the load returns, so a cancelled load gets
					// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
						return;
					} // if
					if (pl != null) {
						if (pl != null) {
							Intent loadedIntent =
								new Intent();
							loadedIntent.setAction(
								"com.melnedex.pbdsmguiyw" +
									".Audio291164.PlaylistManager" +
									".broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = pl;
							loadedIntent.putExtra(
								"com.melnedex.pbdsmguiyw" +
									".PlaylistManager.extra.FILENAME", file);
							sendBroadcast(loadedIntent);
						} // if
					} // if
					else {
						// The status extra carries the reason set by loadPlaylist, or LOADING if
						// the loader failed without setting one.
						Intent errIntent = new Intent();
						errIntent.setAction(
							"com.melnedex.pbdsmguiyw" +
								".Audio291164.PlaylistManager" +
								".broadcast.PLAYLIST_NOT_LOADED");
						errIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errIntent.putExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.STATUS", status.name());
						errIntent.putExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.FILENAME", file);
						sendBroadcast(errIntent);
					} // else
				} // if
				else {
					// A missing or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} // else
			} // if
			else if ("com.melnedex.pbdsmguiyw.Audio291164.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String plId = null;
				Playlist pl = null;
				Resources resources = null;
				// EXPAND needs a current playlist; without one it goes straight to ERROR_EXPANDING
				// with no id.
				Playlist current = currentPlaylist;
				if (current != null) {
					plId = current.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId =
						_intent.getIntExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId =
						_intent.getIntExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descrResId =
						_intent.getIntExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypeResId =
						_intent.getIntExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String fileName =
						_intent.getStringExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Only an empty filename skips reading the flag; a null one still reads it,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName))
						save = _intent.getBooleanExtra(
							"com.melnedex.pbdsmguiyw" +
								".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} // if
					else if (current != null) {
						resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(
									current.id,
									current.name);
							if (expander != null) {
								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descrResId);
								String[] trackTypes =
									resources.getStringArray(
										trackTypeResId);
								// The expanded playlist takes over the current playlist's
								// metadata; only its tracks come from the resources.
								expander.description = current.description;
								expander.category = current.category;
								expander.author = current.author;
								expander.title = current.title;
								pl =
									expander.expand(files,
										titles,
										descriptions,
										trackTypes).build();
							} // if
						} // if
					} // else if
					// The expander can be cancelled from onStartCommand while expand runs, so its
					// result is discarded here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					} // if
					if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent plExpIntent =
								new Intent();
							plExpIntent.setAction(
								"com.melnedex.pbdsmguiyw" +
									".Audio291164.PlaylistManager" +
									".broadcast.PLAYLIST_EXPANDED");
							plExpIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded playlist
							// through getCurrentPlaylist.
							currentPlaylist = pl;
							plExpIntent.putExtra(
								"com.melnedex.pbdsmguiyw" +
									".PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(plExpIntent);
						} // if
						// Saving runs after the EXPANDED broadcast, moving status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(pl, fileName);
						} // if
					} // if
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					} // else
				} // if
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // else					
			} // else if
			else if ("com.melnedex.pbdsmguiyw.Audio291164.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName =
					_intent.getStringExtra(
						"com.melnedex.pbdsmguiyw" +
							".PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} // else if
			else if ("com.melnedex.pbdsmguiyw.Audio291164.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			} // else if				
		} // if
	} // onHandleIntent

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a job still being
	 * handled; the intent still goes to super, so it is also queued and reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(Intent _intent,
		int _flags,
		int _startId) {
		if (_intent != null) {
			String action = _intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291164.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if					
				if (expander != null)
					expander.cancel();
				stopSelf();
			} // if
		} // if
		return super.onStartCommand(_intent, _flags, _startId);
	} // onStartCommand

} // class Audio291164_PlaylistManager
