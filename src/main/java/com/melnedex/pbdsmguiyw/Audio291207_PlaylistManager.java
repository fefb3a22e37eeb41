/*
 * Runs playlist work on the IntentService worker thread: loading from a file, saving to a file,
 * and expanding the current playlist from four resource string arrays. onHandleIntent picks the
 * branch by action and reports each outcome with a broadcast carrying CATEGORY_DEFAULT. Each step
 * records a PlaylistStatus through updateStatus, both in a field and in private shared
 * preferences, so the static readStatus helpers can query progress from other components. The last
 * loaded or expanded playlist sits in a static field that save and expand read, so one of them or
 * setCurrentPlaylist must come first. Cancel requests arrive through onStartCommand on the main
 * thread and set flags that the worker checks once its load or expand returns.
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
 * Used for loading playlists as Java objects from local files, on a worker
 * thread. Does other operations as well on a worker thread, such as creating a
 * playlist from a resource string array.
 */
public class Audio291207_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
	 * the main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any single service instance; set by a successful load or expand, or
	 * by setCurrentPlaylist, and may be null.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so for the rest of this instance every
	 * later load or expand reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status; broadcastError and the not-loaded broadcast copy its
	 * name, so it must be updated before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the shared preferences file that holds STATUS_PREF.
	 */
	private static final String PLAYLIST_MANAGER_STATUS = "com.melnedex.pbdsmguiyw.Audio291207.PlaylistManager";
	/**
	 * Preference for the current {@link PlaylistStatus}.
	 */
	static final String STATUS_PREF = "STATUS";

	public Audio291207_PlaylistManager() {
		super("Audio291207_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is fresh; otherwise it returns null. When the loader reports cancelled or failed
	 * without throwing, status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Captured before load, so time spent reading the file does not count toward the
				// file's age.
				long curTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Treat the file as stale if it is older than maxAge
					long fileAge = curTime - loader.timestamp;
					// A maxAge of zero or less turns off the age check, and a negative age
					// (timestamp in the future) counts as stale. Example: maxAge 86,400,000 with a
					// timestamp 90,000,000 ms before curTime gives fileAge 90,000,000, so the
					// status is STALE and null is returned.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Check the status of this service.
	 * 
	 * @param context
	 *          Used to get the shared preferences.
	 * @return the status, as a {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the
		// stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PLAYLIST_MANAGER_STATUS, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. On success it broadcasts PLAYLIST_SAVED with the filename; an IOException becomes
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Store the status of this service, in memory and in the shared preferences.
	 * 
	 * @param newStatus the status
	 */
	private void updateStatus(PlaylistStatus newStatus){
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_STATUS,
				MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows, and readStatus in a receiver sees it.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status extra is always present.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playListId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		sendBroadcast(intent);
	}
	
	/**
	 * Check whether or not this service is actively expanding a playlist.
	 * 
	 * @param context Used to get the shared preferences.
	 * @return <code>true</code> if it is actively expanding, <code>false</code>
	 *         if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether or not this service is actively loading a
	 * playlist, or is expanding.
	 * 
	 * @param context
	 *          Used to get the shared preferences.
	 * @return <code>true</code> if it is actively loading, <code>false</code>
	 *         if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check whether or not this service is actively saving a playlist, or is
	 * expanding.
	 * 
	 * @param context Used to get the shared preferences.
	 * @return <code>true</code> if it is actively saving, <code>false</code>
	 *         if not.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Clean up any loading / saving that was going on
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {	    
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default age limit when the extra is absent: 24*60*60*1000 = 86,400,000 ms.
				final long MILLISECS_IN_DAY = 24*60*60*1000;
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after loading returns and wins even when a playlist
					// was read, in which case currentPlaylist is not replaced.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())){
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// Carries the status, such as STALE, NOT_FOUND or ERROR_LOADING, so
						// receivers can tell why no playlist arrived.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; cancelling is handled in onStartCommand().
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String mPlayListId;
				Playlist playlist, mPlayList;
				// Expansion starts from the static current playlist; with none, the status becomes
				// ERROR_EXPANDING and the error broadcast has no id.
				mPlayList = currentPlaylist;
				if (mPlayList != null) {
					mPlayListId = mPlayList.id;
					
					// Missing resource-id extras default to 0.
					int mFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int mTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int mDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int mTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving follows only when the flag is set and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) saveAfterExpanding = true;
					
					// An earlier cancel returns before any resource is read or expander created.
					if (cancelled){
						playlist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mPlayList.id);
						return;
					} else {
						if (mPlayList != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(mPlayList.id, mPlayList.name);
								if (expander != null){
									String[] filesArray = res.getStringArray(mFilesResId);
									String[] titlesArray = res.getStringArray(mTitlesResId);
									String[] descriptionsArray = res.getStringArray(mDescriptionsResId);
									String[] trackTypesArray = res.getStringArray(mTrackTypesResId);
									
									// Carry the current playlist's settings over to the expanded one
									expander.description = mPlayList.description;
									expander.title = mPlayList.title;
									expander.author = mPlayList.author;
									expander.category = mPlayList.category;
									
									playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								} else
									playlist = null;
							} else
								playlist = null;
						} else
							playlist = null;
					}
					
					// A cancelled expander wins over any built playlist, which is then discarded.
					if (expander != null && expander.isCancelled()){
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mPlayListId);
					} else if (playlist != null){
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting and before the
							// optional save, which saves this same object.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						
						// Runs after the EXPANDED broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, mPlayListId);
					}					
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist is; savePlaylist sets SAVING again
				// and handles a null playlist.
				updateStatus(PlaylistStatus.SAVING);
				String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a busy worker at once instead of waiting behind queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
	   
		// The cancel intent is still passed on and queued, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
