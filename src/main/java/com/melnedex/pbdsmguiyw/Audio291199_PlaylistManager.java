/*
 * Runs playlist loading, saving and expansion as a background IntentService driven by LOAD, SAVE,
 * EXPAND and CANCEL intent actions, and reports each outcome through broadcasts. onHandleIntent
 * handles queued actions one at a time on the worker thread. onStartCommand intercepts CANCEL on
 * the calling thread so it can flag and cancel a loader or expander that is already running. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, which lets other
 * components poll it through the static getStatus helpers. The loaded or expanded playlist is held
 * in a static field, so SAVE and EXPAND work on whatever the last successful LOAD or EXPAND left
 * there, and broadcasts carry only a filename or id.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291199_PlaylistManager
extends IntentService 
{
	/**
	 * Set only by a CANCEL intent and checked by the worker after loading and before expanding;
	 * volatile because it is written on the thread that calls onStartCommand and read on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the action in progress are kept in fields so onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander; 
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value written by setStatus; the error and PLAYLIST_NOT_LOADED broadcasts
	 * read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio291199_PlaylistManager()
	{
		super("Audio291199_PlaylistManager");
	}
	
	/**
	 * Reads the status persisted by setStatus, so callers outside the service can poll it, and
	 * gives UNKNOWN when nothing is stored yet. The stored text must be a PlaylistStatus constant
	 * name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so while an expansion runs isLoading and
	 * isSaving are both true.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate()
	{
		super.onCreate(); 
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish: the loader is cancelled only when the status is
		// not SAVING, while a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) 		
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it, and
	 * SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pls)
	{
		currentPlaylist = pls;
	}
	
	private Playlist loadPlaylist(String filename, long plsMaxAge)
	{
		Playlist pls = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		try 
		{
			// The time is taken before loading, so the file's age is measured from when this
			// request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If load already left the loader cancelled or failed, nothing is read, pls stays null and
			// the status stays LOADING.
			if (!loader.isCancelled() && !loader.hasFailed())
			{			
				// With the default limit of 86,400,000 ms, a file stamped two hours ago gives
				// fileAge 7,200,000, which is within the limit, so it is FRESH. A file stamped two
				// days ago, or one with a future timestamp (negative age), is STALE. A plsMaxAge
				// of zero or less turns the age check off.
				long fileAge = now - loader.timestamp;
				if (plsMaxAge <= 0 || (fileAge >= 0 && fileAge <= plsMaxAge))
				{
					pls = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					// A stale file yields no playlist, so onHandleIntent reports it through
					// PLAYLIST_NOT_LOADED with status STALE.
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
		
		return pls;			
	}
	
	private void savePlaylist(Playlist pls, String filename)
	{
		// A null playlist (for example, SAVE before any LOAD) or a null or empty filename skips
		// the save and falls through to ERROR_SAVING.
		if (pls != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is replaced here too, so onDestroy sees this loader and, because
			// the status is SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(pls);
			if (loader == null)
				return;
			
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Reached on invalid input or an IOException; the success path returns before this line.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast, and getStatus callers see the states in order.
				editor.commit();
			}
		}		
	}
	
	/**
	 * The STATUS extra comes from the status field, so setStatus must be called first for the
	 * right outcome to be reported; a null filename or plsId leaves that extra out.
	 */
	private void broadcastError(String filename, String plsId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		if (plsId != null)
			broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", plsId);					
		
		sendBroadcast(broadcast);		
	}
	
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.LOAD".equals(action)) 
			{
				// LOADING is stored before validation, so even a request without a filename passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// Discard Playlist file older than this (in milliseconds)
				final long plsMaxAge = intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist pls = null;
				if (filename != null && !"".equals(filename))
				{
					pls = loadPlaylist(filename, plsMaxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If cancelled while loading, only report the cancellation
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// This check runs after loadPlaylist, so a cancellation overrides whatever
					// status loading set, including FRESH with a playlist already read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					return;
				}
				
				if (pls != null)
				{					
					if (pls != null)
					{
						// The broadcast carries only the filename; receivers reach the playlist
						// through getCurrentPlaylist, which is assigned before sendBroadcast.
						Intent broadcast = new Intent();
						broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Cache current Playlist
						currentPlaylist = pls;
						// Then, just tell which file it comes from
						broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// Status value set while loading
					{
						// The STATUS extra gives the reason: NOT_FOUND, ERROR_LOADING or STALE
						// from loadPlaylist, or still LOADING when the loader ended failed without
						// throwing.
						Intent errorBcast = new Intent();
						
						errorBcast.setAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorBcast.addCategory(Intent.CATEGORY_DEFAULT);
						errorBcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
						errorBcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(errorBcast);
					}
				}
			}
			else
			if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the cached playlist; with none cached, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
			}
			else 
			if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;
				String plsId = null;
				
				final Playlist pls = currentPlaylist; 
				if (pls != null)
				{
					plsId = pls.id;
				
					// The intent is to replace the current Playlist with the expanded version
					
					int filesResId  		= intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);	
					// Each ID is passed to getStringArray below, so each must name a string-array
					// resource; missing extras default to 0.
					int titlesResId 		= intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);	
					int descriptionsResId 	= intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);	
					int trackTypesResId 	= intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	
					
					String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
					// Saving also needs the SAVE_AFTER_EXPANDING extra. An empty filename turns it
					// off, while a null filename passes this check and later ends in ERROR_SAVING
					// from savePlaylist.
					final boolean saveExpandedPlaylist = 
						!"".equals(filename) && 
						intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, pls.id);
						return;
					}
					else
					if (pls != null)
					{			
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expand runs, so a CANCEL through
							// onStartCommand or onDestroy can reach this expander mid-expansion.
							expander = new Playlist.PlaylistExpander(pls.id, pls.name);
							if (expander != null)
							{
								String[] files 			= resources.getStringArray(filesResId);
								String[] titles 		= resources.getStringArray(titlesResId);
								String[] descriptions 	= resources.getStringArray(descriptionsResId);
								String[] trackTypes 	= resources.getStringArray(trackTypesResId);
				
								// These settings are copied so the expanded playlist keeps the
								// original's title, author, description and category.
								expander.title = pls.title;
								expander.author = pls.author;
								expander.description = pls.description;
								expander.category = pls.category;
								expanded = expander.expand(files, titles, descriptions, trackTypes).
									build();
							}
						}					
					}
					
					// If cancelled while expanding, only report the cancellation
					if (expander != null && expander.isCancelled())
					{
						// Checked after expand returns, so a result finished after a cancel is
						// discarded and the cached playlist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, plsId);
						return;
					}
					
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
										
						if (expanded != null)
						{
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Cache current Playlist
								currentPlaylist = expanded;
								broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(broadcast);
							}						
						}
						// If successful and needed, save to file
						if (saveExpandedPlaylist)
						{
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING, each with its own broadcast.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plsId);
					}
				}
				else
				{
					// There is no cached playlist to expand, so the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291199.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// onStartCommand runs before the intent reaches the worker queue, so CANCEL takes
				// effect while a LOAD or EXPAND is still running rather than waiting its turn.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// stopSelf ends the service and leads to onDestroy. The intent is still passed to
				// super and queued, where onHandleIntent ignores CANCEL.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
