package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291137_PlaylistManager extends IntentService {

	/*	This Service manages loading, expanding and saving Playlists.
		Intent extras are used to pass data for these requests.
		The static currentPlaylist field is used to hold the playlist that was most recently
		loaded or expanded.
	
		Broadcasts are sent to notify the client when a loaded or expanded playlist is ready
		to be used.
		
		Load Intent:
			filename - name of file to read from.
			maxAgeMillis - the maximum age, in milliseconds, that an existing file can be before it will
			be regarded as 'stale', meaning that it will not be loaded.
			
		Expand Intent:
			files - resource id of a String array which will be substituted into the expanded playlist
			titles - resource id of a String array which will be substituted into the expanded playlist
			descriptions - resource id of a String array which will be substituted into the expanded playlist
			trackTypes - resource id of a String array which will be substituted into the expanded playlist
			saveAfterExpanding - flag indicating whether the expanded playlist should be saved as well as
			just expanded
			filename - if saveAfterExpanding is true, this is the name of the file to save to.
		
		Save Intent:
			filename - name of the file to save the currentPlaylist to.
			
		Cancel Intent:
			cancels any loads and expansions that are in progress. This is done via the cancelled flag and
			also by cancelling the loader and the expander.
		
	*/

	public static final String PARAM_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME";
	public static final String PARAM_FILES_RESID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RESID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RESID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACKTYPES_RESID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = 
										"com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PARAM_PLAYLIST_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS";
	public static final String PARAM_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE= "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PREFS_NAME = "com.melnedex.pbdsmguiyw.Audio291137.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	//  this volatile flag is true if a cancel has been requested.
	//	it is set by onStartCommand() which receives the Cancel intent and checked
	//	during the loading of or expanding of a Playlist.
	private volatile boolean cancelled;
	
	//  this volatile field is used to ensure that writes to the status field are not reordered.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	//  the currently loaded or most recently expanded playlist
	private static Playlist currentPlaylist = null;

	//  the loader and expander are stored in fields so that they can be cancelled.
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


	public Audio291137_PlaylistManager() {
		super("Audio291137_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer created in savePlaylist, so it is not
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		//	onStartCommand() will set cancelled if a cancel has been requested.
		
		if (intent != null) {
			String action = intent.getAction();
			//	LOAD
			//	status should be set immediately
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports LOADING to other components for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				//	load the intent parameter values. make sure they are valid.
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// The default max age of 86400000 ms is 24 hours.
				long maxage = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					//	do the load
					Playlist p = loadPlaylist(filename, maxage);
					//	if the load was cancelled, or the loader or expander report it,
                    //  send an error broadcast instead of the result.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
					}
					else {
						if (p != null) {
							//	if loaded handle it
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on success, so a failed or
								// cancelled load keeps the previous playlist for EXPAND and SAVE.
								currentPlaylist = p;
								broadcastIntent.putExtra(PARAM_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							//	load failed
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is the one left by loadPlaylist, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so the receiver can tell why nothing was loaded.
							broadcastIntent.putExtra(PARAM_PLAYLIST_STATUS, status.name());
							broadcastIntent.putExtra(PARAM_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					//	bad intent parameters
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist last loaded or expanded. With none, the error
				// broadcast carries neither a filename nor an id.
				Playlist original = getCurrentPlaylist();
				if (original != null) {
	                //	the playlistId of the original playlist is sent with error broadcasts.
					String playlistId = original.id;
					//	local variables to hold the Intent parameter values.
					int files_resid = 0;
					int titles_resid = 0;
					int descriptions_resid = 0;
					int tracktypes_resid = 0;
					String filename = null;
					boolean save = false;
					Playlist p = null;
					// An absent extra reads as 0, so all four resource ids need to be supplied.
					files_resid = intent.getIntExtra(PARAM_FILES_RESID, 0);
					titles_resid = intent.getIntExtra(PARAM_TITLES_RESID, 0);
					descriptions_resid = intent.getIntExtra(PARAM_DESCRIPTIONS_RESID, 0);
					tracktypes_resid = intent.getIntExtra(PARAM_TRACKTYPES_RESID, 0);
					filename = intent.getStringExtra(PARAM_FILENAME);
					// A missing filename still reads the save flag. savePlaylist then rejects the
					// null name and broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					}

					//	expand the playlist with the supplied parameters
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, original.id);
						return;
	                }
	                else if (original != null) {
						Resources res = getResources();
						if (res != null) {
	                        // Kept in a field so a CANCEL handled in onStartCommand can cancel
	                        // this expansion while expand() runs.
	                        expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								String[] files = res.getStringArray(files_resid);
								String[] titles = res.getStringArray(titles_resid);
								String[] descriptions = res.getStringArray(descriptions_resid);
								String[] tracktypes = res.getStringArray(tracktypes_resid);
	                            // The descriptive fields come from the original playlist. Only the
	                            // track data comes from the four resource arrays.
	                            expander.description = original.description;
	                            expander.title = original.title;
	                            expander.author = original.author;
	                            expander.category = original.category;
								p = expander.expand(files, titles, 
	                                   descriptions, tracktypes).build();
							}
						}
					}
					//	if expansion was cancelled:
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
	                else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						//	send broadcast and save to file.
						//	if expanded handle it
						if (p != null) {
							//	create and send PLAYLIST_EXPANDED broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later EXPAND or SAVE works on this
							// expanded result rather than the loaded one.
							currentPlaylist = p;
							broadcastIntent.putExtra(PARAM_PLAYLIST_ID, p.id);
							sendBroadcast(broadcastIntent);
						}
						//  the playlist has been expanded. if the save flag is set, save it
						//  to the filename from the intent.
						if (save) {
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(p, filename);
						}	
					}
	                else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					//	there is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				//	filename parameter is mandatory.
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING from
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//	the cancel flag is set in onStartCommand()
			}
		}
	}


	//	The user has asked to cancel loading or expansion
	//	set cancelled flag. also cancel the loader and the expander.
	//	make sure the service stops.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			//	if the expansion is underway, it will report CANCELLED_EXPANDING.
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent runs on the worker thread,
				// which is why the flag and the loader and expander fields are volatile.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (expander != null) {
                	expander.cancel();
                }
				stopSelf();
			}
		}
		// Every intent is passed on and queued for onHandleIntent, so a CANCEL also arrives there
		// later and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//	load the playlist from the given file unless the file is older than max_age_millisecs.
	//	returns null if the playlist wasn't loaded.
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist p = null;
		// Stored in the field before load() so a cancel from onStartCommand can mark it
		// CANCELLED while the file is being read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				//  prepare the loader, then work out how old the file is.
				//  If it's too old, don't load it.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					//  if max_age_millisecs > 0 then check that the file is
					//  not older than the max age. If it is, the status becomes STALE.
					if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) {
						// p stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						//	read it
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				//  there is no file to load
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	//  this is a static method which helps other classes to read the current status of the
	//	PlaylistManager.
	//  the status is stored in the shared preferences file associated with
	//	PREFS_NAME
	//  if it can't be found, the method returns PlaylistStatus.UNKNOWN.
	static PlaylistStatus readStatus(ContextWrapper context) {
		//	set default return value - unknown.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		//	get shared prefs file
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		//	if no status has been stored, return UNKNOWN
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
			// Stored names must match PlaylistStatus constants. Renaming a constant makes valueOf
			// throw for a value saved earlier.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	//	save the specified playlist
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			//	create loader
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			//	save it
			try {
				loader.save(this, filename);
				//	done
				setStatus(PlaylistStatus.SAVED);
				//	broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PARAM_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write. The success
		// path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//	update the status of the manager, and the shared preferences file
	private void setStatus(PlaylistStatus s) {
		// The field is set before the preference so broadcasts built next carry it. commit()
		// writes synchronously, so readStatus in another component sees the new value once this
		// returns.
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, s.name());
				editor.commit();
			}
		}
	}

	//	send error broadcasts.
	//	any parameters set to null will not get added to the intent
	private void broadcastError(String filename, String playlistId) {
		//	create and send ACTION_ERROR broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the receiver gets the reason for the error.
		broadcastIntent.putExtra(PARAM_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so other components can call
	 * them with only a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	//	return true if manager is loading or expanding.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	//	return true if manager is saving or expanding.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	//	replace the current playlist
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
}
