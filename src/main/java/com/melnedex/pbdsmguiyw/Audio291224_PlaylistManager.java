package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.melnedex.pbdsmguiyw.Playlist.PlaylistExpander;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistLoader;
import com.melnedex.pbdsmguiyw.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome by broadcast. Progress is kept in SharedPreferences so other components can query
 * it through the static methods without holding an instance.
 */
public class Audio291224_PlaylistManager extends IntentService
{
	//Private constants:
	
	private static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.action.CANCEL";
		
	static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
    
    static final String BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager.broadcast.ERROR";
    
    private static final String PREFS_NAME = "com.melnedex.pbdsmguiyw.Audio291224.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
        
	//Attributes:
	
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to saveStatus. broadcastError and the NOT_LOADED broadcast
	 * report this field, so saveStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistExpander expander;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which stops once
	 * its queue is empty. ACTION_EXPAND and ACTION_SAVE work on whatever is cached here.
	 */
	private static Playlist currentPlaylist;
		
	//Constructors/factories/builders:
	
	public Audio291224_PlaylistManager() {
		super("Audio291224_PlaylistManager");
	}
	
    //Private methods:
	
	/**
	 * Load a {@link Playlist} from file.
	 * @param filename
	 * @param maxAgeMillisecs : If > 0, only use files that are younger than this time span in milliseconds.
	 * @return The loaded playlist, or null if errors.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		fileLoader = new PlaylistLoader();
        if (fileLoader != null)
        {
            // FileNotFoundException is caught before IOException because it is a subclass. With
            // the order swapped, Java rejects the unreachable catch.
            try {
            	// Taken before reading, so the age is measured from when the request started.
            	long currentTimeMillisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                	long ageMillisecs = currentTimeMillisecs - fileLoader.timestamp;
                	// With the default max age of 86,400,000 ms, a file modified 25 hours earlier
                	// has an age of 90,000,000 and is STALE. A modification time in the future
                	// gives a negative age and is also STALE. A max age of 0 or less turns the
                	// check off.
                	if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) { //File too old, or file date invalid:
                		playlist = null;
                		saveStatus(PlaylistStatus.STALE);
                	}
                	else { //File not too old, use it:
                		playlist = fileLoader.toPlaylist(this);
                		saveStatus(PlaylistStatus.FRESH);
                	}
                }
            } catch (FileNotFoundException e) {
            	saveStatus(PlaylistStatus.NOT_FOUND);
            	playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                // The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED carrying this
                // status.
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        } //Plalist loader created.
		return playlist;
	}
		
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Get the current (cached) playlist.
	 * @return The current playlist, or null if none.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Set the current playlist when finished loading or expanding.
     * The playlist is kept in a static attribute shared by all instances of {@link Audio291224_PlaylistManager}.
     * @param playlist
     */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist; //Cache current playlist.		
	}

	/**
	 * Save a {@link Playlist} to file.
	 * On failure, the error status is saved and broadcast.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A failed precondition or a failed write falls through to the shared error path at the
		// end. Only success returns early.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			saveStatus(PlaylistStatus.SAVING);
            fileLoader = new PlaylistLoader(playlist);
            if (fileLoader != null)
            {
                try {
                    fileLoader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } //Plalist loader created.
		} //Parameters ok.
		saveStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError then leaves out the filename extra.
		broadcastError(filename, null);
	}

	private void saveStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so a status query from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
	}
		
	//Status queries:
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Check whether the playlist service is loading or expanding, for a specific {@link ContextWrapper}. status is stored in {@link SharedPreferences}.
     * @param context
     * @return True if the status is one of (LOADING, EXPANDING).
     */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
    /**
     * Check whether the playlist service is saving or expanding, for a specific {@link ContextWrapper}. status is stored in {@link SharedPreferences}.
     * @param context
     * @return True if the status is one of (SAVING, EXPANDING).
     */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	//Overridden methods:

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
		
	@Override
	public void onDestroy()
	{			
		// A cancel here would leave a half-written playlist file.
		if (status != PlaylistStatus.SAVING) //While saving, keep the file writer working.
		{
			if ((fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
				fileLoader.state = LoaderState.CANCELLED; //Stop the file loader work (if any).
			}
		}
			
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); //Stop the expander.
		}
					
		super.onDestroy();		
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{				
				saveStatus(PlaylistStatus.LOADING);
				
				//Get extras from the intent:
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //default max age = 1 day.

				if ((filename != null) && (!"".equals(filename)))
				{	
					//Load and set the current playlist:
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a cancel can arrive through onStartCommand
					// while this worker is blocked in loadPlaylist.
					if ((cancelled) || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}//Cancelled
		            else
					{
						if (p != null)
						{
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Cached before the broadcast so that receivers calling
								// getPlaylist() get this playlist.
								currentPlaylist = p; //Cache current playlist.
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} //Loader not cancelled.
				} //filename parameter ok
				else { //Filename parameter not ok:
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} //Action = Load
			else if (ACTION_EXPAND.equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);

				// Local copy, so a setPlaylist call from another thread cannot swap the playlist
				// during expansion.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
											
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist p = null; //Expanded playlist
					
					if (cancelled) { //Cancelled before expanding:
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}//Cancelled
					else { //Not cancelled so far:			        	
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null) //res != null
							{
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if (expander!= null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									expander.category = playlist.category;
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									p = expander.expand(files, titles, descriptions, types).build();
								} //Expander created
							} //res != null
						} //Playlist loaded.					
					} //Not cancelled so far.
						
					// A cancel can land while expand/build runs, so it is checked before the
					// result is published.
					if ((expander != null) && expander.isCancelled()) { //Cancelled after expanding:
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null)
					{	
						saveStatus(PlaylistStatus.EXPANDED);
						if (p != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Cached before the broadcast so that receivers calling getPlaylist()
							// see the expanded playlist.
							currentPlaylist = p; //Cache current playlist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(broadcastIntent);
						}
											
						//Save playlist upon complete expansion, then send second broadcast to confirm save:
						if (saveAfterExpanding && (p != null))
						{
							// Runs after the EXPANDED broadcast, so receivers get that first and
							// PLAYLIST_SAVED or ERROR second.
							savePlaylist(p, filename);
						}
						
					} //Playlist not cancelled and expanded.
					else { //Playlist not cancelled but failed.
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} //Playlist loaded.
				else { //No current playlist to expand:
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} //Action = Expand
			else if (ACTION_SAVE.equals(action))
			{				
				saveStatus(PlaylistStatus.SAVING);
							
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist is null if nothing has been loaded or expanded yet; savePlaylist
				// then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} //Action = Save
			else if (ACTION_CANCEL.equals(action))
			{				
			} //Action = Cancel
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel is handled here, on the main thread, because onHandleIntent takes intents one
			// at a time. A cancel queued behind running work would only be seen after that work
			// had finished.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (fileLoader != null) {
					fileLoader.state = LoaderState.CANCELLED; //Stop the file loader work (if any).
				}
				if (expander != null) {
					expander.cancel(); //Stop the expander work (if any).
				}
				
				// stopSelf() without a start id stops the service even with intents still queued.
				// onDestroy then stops any remaining loader or expander work.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
