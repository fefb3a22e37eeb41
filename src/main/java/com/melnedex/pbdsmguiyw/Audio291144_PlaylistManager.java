/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. The working playlist lives in a static field
 * shared by every instance in the process. A load or an earlier expansion must fill it before
 * EXPAND or SAVE can act on it. onStartCommand runs on the main thread before queuing, so a CANCEL
 * intent can flag the loader and expander that the worker is still using. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static helpers.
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

public class Audio291144_PlaylistManager extends IntentService {
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio291144_PlaylistManager() {
        super("Audio291144_PlaylistManager");
    }
	
	/**
	 * Replaced on each load or save. It is volatile because onDestroy and onStartCommand read it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Shared by all instances and kept after the service is destroyed, as long as the process
	 * lives. The worker replaces it only after a successful load or expansion.
	 */
	private static Playlist playlist = null;	
	static Playlist getLoadedPlaylist() { return playlist; }
	static void setLoadedPlaylist(Playlist p) { playlist = p; }	
	
	/**
	 * Holds the last value passed to setStatus. Error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only CANCEL sets this, and nothing in this class clears it, so every later load or expand on
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
     	
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// While a save is in progress the loader is left alone, so destroying the service does not
    	// mark that save as cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	    	}
    	}
	    	
    	if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
    	}

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    		    	
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because IntentService queues intents in order. Handled in
            // onHandleIntent, it would wait until the running load or expansion had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (playlistExpander != null) { playlistExpander.cancel(); }
                
                // Stopping the service leads to onDestroy, which checks the same loader and
                // expander again. The super call below still queues the CANCEL intent, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
       	
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {            	
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms. This fits in
                // an int before it is widened to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                
                // A missing or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {	        	            	
	            	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

	                // The load succeeds only if neither the flag, the loader nor the expander
	                // reports cancellation. A cancelled expander left over from an earlier EXPAND
	                // on this instance also makes this load count as cancelled.
	                if (!cancelled && (playlistLoader == null || playlistLoader.isCancelled() == false) && (playlistExpander == null || playlistExpander.isCancelled() == false)) {
	                	if (loadedPlaylist != null) {
		                	if (loadedPlaylist != null) {
			                	Intent broadcast = new Intent();
			                	
			                	broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                	broadcast.addCategory("android.intent.category.DEFAULT");
			                	
			                	// The static playlist is set before the broadcast goes out, so a
			                	// receiver that calls getLoadedPlaylist sees the new one.
			                	playlist = loadedPlaylist;
			                	
			                	broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
			
			                	sendBroadcast(broadcast);
		                	}
	                	} else {
	                	    // A null result carries the status that loadPlaylist left: STALE,
	                	    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader itself was
	                	    // cancelled or failed.
	                	    Intent broadcast = new Intent();
	                        broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        broadcast.addCategory("android.intent.category.DEFAULT");
	                        broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
	                        broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
	                                          
	                        sendBroadcast(broadcast);
	                	}
	                } else {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once into a local, so a concurrent setLoadedPlaylist
                // cannot swap it out partway through the expansion.
                Playlist playlistToExpand = playlist;
                
                if (playlistToExpand != null) {
                	        		
            		String expandedPlaylistId = playlistToExpand.id;
            		
                	// Each array resource id is 0 when its extra is absent. The caller must supply
                	// all four ids for getStringArray below to find the arrays.
                	int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                        
                    Playlist expandedPlaylist = null;
                    
                    if (!cancelled) {
	            		if (playlistToExpand != null) {
	            			Resources res = getResources();
	            			
	            			if (res != null) {
	            				
		            			// A fresh expander is built for every request. Assigning it to the
		            			// field lets CANCEL and onDestroy reach it while expand runs.
		            			playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
		            			
		                            			
		            			if (playlistExpander != null) {
		            				String[] files = res.getStringArray(fileArrayResId);
		                            String[] titles = res.getStringArray(titleArrayResId);
		                            String[] descriptions = res.getStringArray(descriptionArrayResId);
		                            String[] types = res.getStringArray(typeArrayResId);
	                            
		                        	// The loaded playlist's metadata is copied onto the expander
		                        	// so that the built playlist keeps it.
		                        	playlistExpander.description = playlistToExpand.description;
		                        	playlistExpander.category = playlistToExpand.category;
		                        	playlistExpander.author = playlistToExpand.author;
		                        	playlistExpander.title = playlistToExpand.title;
		            				
		            				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
		                        }
	            			}
	            		}
                    } else {
                    	// A cancel flagged before the expansion starts returns at once, skipping
                    	// the result checks below.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistToExpand.id);
                    	return;
                    }

                    // A cancel that arrives during expand shows up through the expander's own
                    // flag. The request is then reported as CANCELLED_EXPANDING even if a playlist
                    // was built.
                    if (playlistExpander == null || playlistExpander.isCancelled() == false) {
                    	if (expandedPlaylist != null) {
                        	setStatus(PlaylistStatus.EXPANDED);
                        	
                        	if (expandedPlaylist != null) {
	                        	Intent broadcast = new Intent();
	                        	
	                        	broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        	broadcast.addCategory("android.intent.category.DEFAULT");
	                        	
	                        	// Replaced before broadcasting, as with loading. This broadcast
	                        	// carries only the playlist id.
	                        	playlist = expandedPlaylist;
	                        	
	                        	broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        	
	                            sendBroadcast(broadcast);
                        	}
                        	
                            // Saving comes after the broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                            	savePlaylist(expandedPlaylist, filename);
                            }
	                    } else {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, expandedPlaylistId);
	                    }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, expandedPlaylistId);
                    }
                    
                } else {
                	// With no playlist loaded, the error broadcast carries neither a filename nor
                	// a playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is currently loaded. savePlaylist checks it and the
                // filename.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlistToSave = playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Checks its inputs, wraps the playlist in a new loader and writes it. The loader is stored in
     * the field, but onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	
    	if (playlistToSave == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		
    		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    		
    		if (playlistLoader == null) { return; }
            
            try
            {
                // Only an IOException is turned into ERROR_SAVING and an error broadcast. Any
                // other exception propagates out of onHandleIntent.
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra(EXTRA_FILENAME, filename);
            	
            	sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    	}
    }
    
    /**
     * Returns the playlist only when it loaded and is fresh. Otherwise it returns null and leaves
     * the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist loadedPlaylist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	
		if (playlistLoader != null) {
			try {
	    		// The time is read before load, so the age is measured from the start of the load.
	    		long now = System.currentTimeMillis();
	    		
	    		playlistLoader.load(this, filename);

	    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	    			return null;
	    		}
	    		    		
	    		// Example: with now = 100,000,000 and a timestamp of 10,000,000, the age is
	    		// 90,000,000. That exceeds the default 86,400,000, so the playlist is STALE and no
	    		// Playlist is built.
	    		long ageMillis = now - playlistLoader.timestamp;
	    		
	    		// A timestamp later than now gives a negative age, which also counts as stale. A
	    		// maxAgeMillis of zero or less turns off the age check, so any playlist that loads
	    		// counts as fresh.
	    		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) { //Playlist is stale.
		   			setStatus(PlaylistStatus.STALE);
	    		} else { //Playlist is fresh.
	    			loadedPlaylist = playlistLoader.toPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    		}
			} catch (FileNotFoundException e) { //Playlist has not been saved.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) { //Error trying to load playlist.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
    }
    
    
    /**
     * commit() writes the preferences synchronously, so the new status is stored by the time this
     * method returns.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	
		SharedPreferences playlistManagerPrefs = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager", Context.MODE_PRIVATE);
        
        if (playlistManagerPrefs == null) { return; }
        
        SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();

        if (playlistManagerPrefsEditor == null) { return; }

        playlistManagerPrefsEditor.putString("STATUS", s.name());
        
        playlistManagerPrefsEditor.commit();
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet. A stored name must match a
     * PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager", Context.MODE_PRIVATE);
        
        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains("STATUS")) {
            	status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
    	
    	return status;
    }
    
    /**
     * These read the persisted value, so any component with a Context can check progress without
     * holding a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStoredStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStoredStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStoredStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Always carries the current status. Load and save errors add the filename, and expand errors
     * add the playlist id, so receivers can tell the cases apart.
     */
    private void broadcastError(String filename, String expandedPlaylistId ) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (expandedPlaylistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
    	}
    	
    	sendBroadcast(intent);
    }
	
	/**
	 * Only these two broadcast actions are public constants. The loaded, not-loaded and expanded
	 * actions are written as literal strings where they are sent.
	 */
	public static final String BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
	private static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291144.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";

}
