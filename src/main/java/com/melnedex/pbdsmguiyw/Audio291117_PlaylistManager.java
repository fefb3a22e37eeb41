/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the result in a
 * static field that other code reads through getCurrentPlaylist. onHandleIntent dispatches on the
 * intent action: LOAD reads a file through PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from four string-array resources through PlaylistExpander, and SAVE writes the current
 * playlist to a file. Each step records its status in shared preferences through setStatus, which
 * the static readStatus, isLoading, isSaving and isExpanding helpers read back, and reports its
 * outcome by broadcast. CANCEL arrives through onStartCommand on the main thread and sets flags
 * that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio291117_PlaylistManager extends IntentService {
    /**
     * Static, so it lives beyond one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio291117_PlaylistManager() {
        super("Audio291117_PlaylistManager");
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name, which cannot happen for values written by
     * setStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxWrap) {
	 	PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
	  	SharedPreferences prefs = ctxWrap.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager", MODE_PRIVATE);
		
	   	if (prefs != null && prefs.contains("STATUS")) {
		   aStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	   	} 
		
	   	return aStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio291117_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isLoading(final ContextWrapper ctxWrap) {
		boolean isLoading = false;
		PlaylistStatus aStatus = readStatus(ctxWrap);
		
		// EXPANDING counts as loading here and as saving in isSaving.
		if (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		
		return isLoading;
	}
	
	static boolean isSaving(final ContextWrapper ctxWrap) {
		boolean isSaving = false;
		PlaylistStatus aStatus = readStatus(ctxWrap);
		
		if (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		
		return isSaving;
	}
	
	static boolean isExpanding(final ContextWrapper ctxWrap) {
		return readStatus(ctxWrap) == PlaylistStatus.EXPANDING;
	}
	
	/** Load a serialized playlist from a file, return a playlist or null. */
	private Playlist loadPlaylist(final String filename, final long expiryMilliSecs) {
		Playlist result = null;
		// The loader is kept in a field so that a CANCEL handled in onStartCommand, or onDestroy,
		// can mark it cancelled while load runs.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				// Status is left unchanged here, so it stays LOADING and the caller's not-loaded
				// broadcast reports that value.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Loading did not complete; no playlist is returned
				} else {
					long age = now - this.loader.timestamp;

					// An expiry of zero or less turns off the age check, and a negative age (a
					// timestamp later than now) counts as stale; e.g. with the default 86,400,000
					// ms, a file 90,000,000 ms old becomes STALE and null is returned.
					if (expiryMilliSecs > 0 && (age < 0 || age > expiryMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/** Save a serialized playlist to a file, and broadcast status update. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null filename is passed on, so the error broadcast carries no FILENAME extra.
			this.broadcastError(filename, null);
		} else {
			// While status is SAVING, onDestroy leaves the loader running instead of cancelling
			// it.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(savedIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	/** Update status and store in shared prefs. */
	private void setStatus(final PlaylistStatus newStatus) {
		// commit writes synchronously, so a readStatus call that follows sees the new value.
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/** Broadcast generic error. */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so callers call setStatus before this to report
		// the right reason.
		errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null) {
			errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(errorIntent);
	}

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
    }
    
    @Override 
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (this.status != PlaylistStatus.SAVING) {
	        if (this.loader != null) {
		        if (this.loader.isRunning() || this.loader.isPending()) {
			        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
	        }
        }

        if (this.expander != null) {
		    if (this.expander.isRunning() || this.expander.isPending()) {
	        	this.expander.cancel();
	    	}
		}        
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
	            // Defaults to 86,400,000 ms, which is 24 hours.
	            final long expiryMs = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            Playlist result = null;
				
	            if (filename == null || "".equals(filename)) {
		            this.setStatus(PlaylistStatus.ERROR_LOADING);
		            this.broadcastError(filename, null);
	            } else {
		            result = this.loadPlaylist(filename, expiryMs);
		        	// loaderActive and expanderActive hold whether each helper reports itself
		        	// cancelled; an expander left from an earlier EXPAND in this instance still
		        	// counts, and any of these or the cancelled flag discards a playlist that was
		        	// read.
		        	boolean isLoader = (this.loader != null);
		        	boolean loaderActive = false;
					
		        	if (isLoader) {
			        	loaderActive = this.loader.isCancelled();
		        	}
		        	
		        	boolean isExpander = (this.expander != null);
		        	boolean expanderActive = false;
					
		        	if (isExpander) {
			        	expanderActive = this.expander.isCancelled();
		        	}
		        	
		        	if (this.cancelled || loaderActive || expanderActive) {
			            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			            this.broadcastError(filename, null);
		        	} else {
			            if (result != null) {
							
							if (result != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can fetch the playlist
								// with getCurrentPlaylist.
								Audio291117_PlaylistManager.currentPlaylist = result;
								loadedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		
								sendBroadcast(loadedIntent);
							}
			        	} else {
						    // The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND,
						    // ERROR_LOADING, or LOADING when the loader was cancelled or failed.
						    Intent notLoadedIntent = new Intent();
						    notLoadedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    notLoadedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", this.status.name());
						    notLoadedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);

						    this.sendBroadcast(notLoadedIntent);
			            }
		        	}
	            }
            }  else if ("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.action.EXPAND".equals(action)) {
		            // Expanding works on the current playlist, so a LOAD or earlier EXPAND must
		            // have set it first.
		            this.setStatus(PlaylistStatus.EXPANDING);
		            Playlist result = null;
		            Playlist current = currentPlaylist;
		
		            if (current == null) {
			            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			            this.broadcastError(null, null);
		            } else {
			            String playlistId = current.id;
			            // A missing resource id defaults to 0, which getStringArray cannot
			            // resolve, so it throws Resources.NotFoundException.
			            int filesId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
			            int titlesId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
			            int descriptionsId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			            int trackTypesId = intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			            String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
			            // A null filename passes this check because "".equals(null) is false;
			            // savePlaylist then reports ERROR_SAVING.
			            boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			            // A CANCEL seen before expansion starts ends the request here without
			            // building anything.
			            if (this.cancelled) {
				            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				            this.broadcastError(null, current.id);
				            return;
			            }  else if (current != null) {
							Resources res = this.getResources();
							
							if (res != null) {
								// The new expander takes id and name from the current playlist,
								// and the lines below copy its other metadata, so the expanded
								// playlist keeps them.
								this.expander = new Playlist.PlaylistExpander(current.id, current.name);
								
								if (this.expander != null) {
									String[] files, titles, descriptions, trackTypes;
									files = res.getStringArray(filesId);
							        titles = res.getStringArray(titlesId);
							        descriptions = res.getStringArray(descriptionsId);
							        trackTypes = res.getStringArray(trackTypesId);
							        this.expander.category = current.category;
							        this.expander.author = current.author;
							        this.expander.description = current.description;
							        this.expander.title = current.title;
							        result = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
			            }  
		
		            	boolean isExpander = (this.expander != null);
		            	boolean expanderActive = false;
					
		            	if (isExpander) {
			            	expanderActive = this.expander.isCancelled();
		            	}
					
			            // A cancelled expansion takes precedence, even if expand returned a
			            // playlist.
			            if (expanderActive) {
				            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				            this.broadcastError(null, playlistId);
			            } else if (result != null) {
				            this.setStatus(PlaylistStatus.EXPANDED);
				            
				            if (result != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast and before any save.
								Audio291117_PlaylistManager.currentPlaylist = result;
								expandedIntent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", result.id);
			
								sendBroadcast(expandedIntent);
							}
				            
				            if (save) {
					            // Saving moves the status on from EXPANDED to SAVING, then SAVED
					            // or ERROR_SAVING.
					            this.savePlaylist(result, filename);
				            }
			            } else {
				            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				            this.broadcastError(null, playlistId);
			            }
		            }
            } else if ("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.action.SAVE".equals(action)) {
		            this.setStatus(PlaylistStatus.SAVING);
		            // With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts
		            // an error.
		            this.savePlaylist(Audio291117_PlaylistManager.currentPlaylist, 
		            	intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
            } else if ("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.action.CANCEL".equals(action)) {
	            // Cancelling is handled in onStartCommand
            }
        }
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread and can run while onHandleIntent is still
		// handling an earlier intent, so CANCEL takes effect here by setting flags the worker
		// reads.
		if (intent != null) {
            final String action = intent.getAction();
		    
		    if ("com.melnedex.pbdsmguiyw.Audio291117.PlaylistManager.action.CANCEL".equals(action)) {
		        // Stop loading or expanding
	            this.cancelled = true;
	            
				if (this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	
				if (this.expander != null) {
            		this.expander.cancel();
				}
	            
	        	this.stopSelf();
		    }
		}

		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
