package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager used to load, expand and save playlists.
 */
public class Audio291201_PlaylistManager extends IntentService 
{
	/**
	 * Shared by every instance of this service. LOAD and EXPAND replace it before their
	 * broadcasts, and EXPAND and SAVE read it, so EXPAND and SAVE act on whatever the last
	 * successful load or expand left here.
	 */
	private static Playlist currentPlaylist;
	
	// set when the user cancels, checked before any result is reported
	private volatile boolean cancelled;
	// these are volatile because they are accessed concurrently from different threads
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	private volatile PlaylistStatus status;	

	/**
	 * Reads the status persisted by setStatus, or UNKNOWN if none has been stored yet. The stored
	 * string must be a PlaylistStatus name, because valueOf rejects anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager", MODE_PRIVATE);
		if( prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * The field is updated for this instance, and commit() writes the preference synchronously.
	 * Once this returns, getStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// the status is also persisted so other components can query it
		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager", MODE_PRIVATE);
		if( prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}	
	
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) 
    {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) 
    {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.EXPANDING;
    }
 
    /**
     * EXPANDING is reported as saving as well as loading.
     */
    static boolean isSaving(ContextWrapper cw) 
    {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio291201_PlaylistManager() 
	{
		super("Audio291201_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent;
		
		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	

	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null and leaves the status at
	 * STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadTimeMilliSecs)
	{
		Playlist result = null;
		
		// instantiate a new loader with the given filename
		store = new Playlist.PlaylistLoader();
		if( store != null)
		{
			// load the file
			try
			{
				// Taken before load(), so time spent loading is not counted in the playlist's age.
				long now = System.currentTimeMillis();	
				store.load(this, filename);
				if( !store.isCancelled() &&	!store.hasFailed() )
				{
					// Example: with the default limit of 86400000 and a timestamp two hours old,
					// delta is 7200000, so the playlist is fresh. A negative delta (timestamp in
					// the future) counts as stale unless the check is off.
					long delta = now - store.timestamp;
					
            		// if check is switched off or the stored playlist timestamp is valid
					if( maxLoadTimeMilliSecs <= 0 || (delta >= 0 && delta <= maxLoadTimeMilliSecs) )
					{
						// read the stored playlist
						result = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);						
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// set status first so UI thread can clearly see this
		setStatus(PlaylistStatus.SAVING);

		// instantiate a new storer for the given playlist instance
		store = new Playlist.PlaylistLoader(playlist);
		if( store != null)
		{
			try
			{
				// name it with the given filename
				store.save(this, filename);					
				// SAVED is persisted before the broadcast, so a receiver querying getStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				// the filename will be read by the receiver to find the saved playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
		
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{ 
		if(status != PlaylistStatus.SAVING)
		{	
			if(store != null 
					&& (store.isRunning() || store.isPending())) 
				// we only want to force a cancel where we're not actually
				// saving a playlist
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if(expander != null 
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	/**
	 * IntentService runs this on one worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);				
				String fileName = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, that is 24 hours. Zero or a negative
				// value disables the age check.
				long maxLoadTimeMilliSecs = 
					intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
				
				if(fileName != null && !"".equals(fileName))
				{
					// we just load the playlist from the given file name
					Playlist loaded = loadPlaylist(fileName, maxLoadTimeMilliSecs);
					
					// the manager, the loader and the expander each carry their own
					// cancelled state, all of which are checked here
					if( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) 
					{
						// A cancel takes precedence over a loaded result: the playlist is dropped
						// and currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(loaded != null)
					{
						// we loaded ok, now we broadcast the fact so that whoever
						// wants the playlist knows how to get hold of it
						if(loaded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver can fetch it with
							// getCurrentPlaylist.
							Audio291201_PlaylistManager.currentPlaylist = loaded;
							broadcastIntent.putExtra(
									"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// nothing was loaded, so report that
						Intent broadcastIntent = new Intent();
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure.
						broadcastIntent.setAction("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// use last status value to indicate the reason why
						broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier load; without one it ends in
				// ERROR_EXPANDING.
				Playlist playlist = Audio291201_PlaylistManager.currentPlaylist;
				String id = null;
				if(playlist != null)
				{
					id = playlist.id; // important for reporting status
					// Each id must name a string-array resource, so callers pass all four.
					int filesId = intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(
							"com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. If SAVE_AFTER_EXPANDING is set,
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) ? 
							intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
								false;
					Playlist expanded = null;
					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null)
							{
								String[] fileNames = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descsId);
								String[] trackTypes = res.getStringArray(typesId);
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expanded = expander.expand(fileNames, titles, 
										descriptions, trackTypes).
											build();
							}
						}
					}
					// Checked after build, so a cancel arriving while expanding discards the
					// result.
					if( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if( expanded != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if(expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers read the expanded playlist
							// through getCurrentPlaylist.
							Audio291201_PlaylistManager.currentPlaylist = expanded;
							// pass the playlist id to the receiver
							broadcastIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", 
									expanded.id);
							sendBroadcast(broadcastIntent);
						}
						
						// optionally save the expanded playlist
						if(saveAfter)
						{
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// Reached when no playlist has been loaded yet; the id stays null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio291201_PlaylistManager.currentPlaylist, fileName);
			}
			else if ("com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy with
	 * an earlier one. Setting the flags here lets a cancel reach work already in progress. The
	 * cancelled flag is never cleared for this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Ensure that the general cancelled flag is set before the loading and / or expanding work
		// is handled
		if(intent != null && "com.melnedex.pbdsmguiyw.Audio291201.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(store != null)
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
