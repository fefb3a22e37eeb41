/*
 * Runs playlist load, expand and save requests one intent at a time on the background worker
 * thread of an IntentService, and reports each outcome by broadcast. A loaded or expanded playlist
 * is kept in a static field, so it outlives the service instance and feeds later EXPAND and SAVE
 * requests; EXPAND reports an error unless an earlier load or expansion has set it, and SAVE
 * reports an error unless one has. Each status change is written to private SharedPreferences, so
 * other components read it through the static query methods. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running task and stops the service.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291200_PlaylistManager extends IntentService
{
	// volatiles shared across threads
	private static Playlist loadedPlaylist=null;
	/**
	 * Current load or save task; onStartCommand and onDestroy cancel it from the main thread while
	 * the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader fileTask=null;
	private volatile Playlist.PlaylistExpander expandTask=null;
	/**
	 * In-memory copy of the status last passed to setStatus; the error and not-loaded broadcasts
	 * report it, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand; the worker checks it after a load returns and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled=false;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist( Playlist loadedPlaylist )
	{
		Audio291200_PlaylistManager.loadedPlaylist=loadedPlaylist;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
	}		// static boolean isLoadingOrExpanding( ContextWrapper context )

	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
	}		// static boolean isSavingOrExpanding( ContextWrapper context )

	static boolean isExpanding( final ContextWrapper context )
	{
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}		// static boolean isExpanding( ContextWrapper context )

	/**
	 * Reads the status that setStatus stored in the same preferences file, so any component with a
	 * context can query it; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context )
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs=context.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager",MODE_PRIVATE);

		if ( (prefs!=null) && prefs.contains("STATUS") )
			status=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));

		return status;
	}		// static PlaylistStatus readStatus( ContextWrapper context )

	public Audio291200_PlaylistManager() { super("Audio291200_PlaylistManager"); }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Updates the field and then stores the name with a synchronous commit, so a readStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus( final PlaylistStatus status )
	{
		this.status=status;

		final SharedPreferences prefs=getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager",MODE_PRIVATE);
		if ( prefs!=null )
		{
			final SharedPreferences.Editor prefsEditor=prefs.edit();
			if ( prefsEditor!=null )
			{
				prefsEditor.putString("STATUS",status.name());
				prefsEditor.commit();
			}
		}
	}		// private void setStatus( PlaylistStatus status )

	/**
	 * The status name tells receivers which operation failed; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		final Intent intent=new Intent();
		intent.setAction("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",status.name());
		if ( filename!=null ) intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",filename);
		if ( playlistId!=null ) intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		sendBroadcast(intent);
	}		// private void broadcastError( String filename, String playlistId )

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh, otherwise null; a stale file, a missing file and other I/O errors set STALE,
	 * NOT_FOUND and ERROR_LOADING, while a cancelled or failed load leaves the status unchanged.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
	{
		Playlist result=null;

		fileTask=new Playlist.PlaylistLoader();

		if ( fileTask!=null )
		{
			try
			{
				// set the expiration check reference time
				final long now=System.currentTimeMillis();
				// The reference time is taken before loading, so the time spent reading the file
				// does not count toward its age.
				fileTask.load(this,filename);

				if ( !fileTask.isCancelled() && !fileTask.hasFailed() )
				{
					boolean haveFreshPlaylist=true;

					// if maxAgeMillisecs>0, check whether the file is stale
					if ( maxAgeMillisecs>0 )
					{
						// Example: with the default limit of 86400000 ms, a file stamped 25 hours
						// before now is 90000000 ms old and stale; a timestamp later than now
						// gives a negative age and is also treated as stale.
						final long staleMillisecs=now-fileTask.timestamp;
						if ( (staleMillisecs<0) || (staleMillisecs>maxAgeMillisecs) )
						{
							haveFreshPlaylist=false;
							setStatus(PlaylistStatus.STALE);
						}		// if ( (staleMillisecs<0) || (staleMillisecs>maxAgeMillisecs) )
					}		// if ( maxAgeMillisecs>0 )

					if ( haveFreshPlaylist )
					{
						result=fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}		// if ( haveFreshPlaylist )
				}		// if ( !fileTask.isCancelled() && !fileTask.hasFailed() )
			}		// try
			catch ( java.io.FileNotFoundException e )
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch ( java.io.IOException e )
			{
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// every other I/O error lands here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		// catch ( java.io.IOException e )
		}		// if ( fileTask!=null )

		return result;
	}		// private Playlist loadPlaylist( String filename, long maxAgeMillisecs )

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and the error
	 * broadcast without creating a task.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if ( (playlist==null) || (filename==null) || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}		// if ( (playlist==null) || (filename==null) || "".equals(filename) )
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileTask while status is SAVING, which makes onDestroy leave it alone so a
			// save in progress is not cut short.
			fileTask=new Playlist.PlaylistLoader(playlist);

			if ( fileTask!=null )
			{
				try
				{
					fileTask.save(this,filename);

					setStatus(PlaylistStatus.SAVED);

					// broadcast save finished
					final Intent intent=new Intent();
					intent.setAction("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",filename);
					sendBroadcast(intent);
				}		// try
				catch ( java.io.IOException e )
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}		// catch ( java.io.IOException e )
			}		// if ( fileTask!=null )
		}		// else
	}		// private void savePlaylist( Playlist playlist, String filename )

	@Override
	public void onDestroy()
	{
		// A save in progress is skipped; a pending or running load is cancelled by setting its
		// state directly.
		if ( (status!=PlaylistStatus.SAVING) && (fileTask!=null) && (fileTask.isPending() || fileTask.isRunning()) )
			fileTask.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ( (expandTask!=null) && (expandTask.isPending() || expandTask.isRunning()) )
			expandTask.cancel();

		super.onDestroy();
	}		// public void onDestroy()

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		// IntentService delivers intents here one at a time on its worker thread, so load, expand
		// and save never overlap within this service.
		if ( intent!=null )
		{
			final String action=intent.getAction();

			if ( "com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.LOAD".equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename=intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to 86400000 ms, one day; zero or a negative
				// value skips the freshness check in loadPlaylist.
				final long maxAgeMillisecs=intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);

				if ( (filename==null) || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}		// if ( (filename==null) || "".equals(filename) )
				else
				{
					final Playlist loadedPlaylist=loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation is checked after the load returns. It can arrive from
					// onStartCommand while load runs.
					if ( cancelled || (fileTask!=null && fileTask.isCancelled()) || (expandTask!=null && expandTask.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}		// if ( cancelled || (fileTask!=null && fileTask.isCancelled()) || (expandTask!=null && expandTask.isCancelled()) )
					else if ( loadedPlaylist!=null )
					{
						setLoadedPlaylist(loadedPlaylist);

						// broadcast load finished
						if ( loadedPlaylist!=null )
						{
							final Intent broadcast=new Intent();
							broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",filename);
							sendBroadcast(broadcast);
						}		// if ( loadedPlaylist!=null )
					}		// else if ( loadedPlaylist!=null )
					else
					{
						// broadcast load failed
						final Intent broadcast=new Intent();
						// Reached for a stale, missing, unreadable or failed load; the status name
						// lets receivers tell these cases apart.
						broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",status.name());
						broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",filename);
						sendBroadcast(broadcast);
					}		// else
				}		// else
			}		// if LOAD action
			else if ( "com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.EXPAND".equals(action) )
			{
				// Set before the loaded playlist is checked, so the status stays EXPANDING until
				// one of the outcomes below replaces it.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist originalPlaylist=getLoadedPlaylist();

				if ( originalPlaylist==null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}		// if ( originalPlaylist==null )
				else
				{
					// The id is captured here because the cancellation and failure broadcasts need
					// it even when no expanded playlist is produced.
					final String originalPlaylistId=originalPlaylist.id;
					// Each of these extras names a string-array resource; an absent extra gives 0.
					final int filesResId=intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResId=intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId=intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId=intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

					final String filename=intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, so a save can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding=(!"".equals(filename) && intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

					Playlist expandedPlaylist=null;

					// Exits early when a CANCEL arrived before expansion started, leaving the
					// loaded playlist unchanged.
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylist.id);
						return;
					}		// if ( cancelled )
					else if ( originalPlaylist!=null )
					{
						final Resources resources=getResources();
						if ( resources!=null )
						{
							// The expander starts from the original id and name, and the lines
							// below copy description, title, category and author, so the built
							// playlist keeps these fields.
							expandTask=new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.name);

							if ( expandTask!=null )
							{
								final String[] files=resources.getStringArray(filesResId);
								final String[] titles=resources.getStringArray(titlesResId);
								final String[] descriptions=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);

								expandTask.description=originalPlaylist.description;
								expandTask.title=originalPlaylist.title;
								expandTask.category=originalPlaylist.category;
								expandTask.author=originalPlaylist.author;

								expandedPlaylist=expandTask.expand(files,titles,descriptions,trackTypes).build();
							}		// if ( expandTask!=null )
						}		// if ( resources!=null )
					}		// else if ( originalPlaylist!=null )

					// Checked after expand returns, because onStartCommand or onDestroy can cancel
					// expandTask while it runs.
					if ( (expandTask!=null) && expandTask.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylistId);
					}		// if ( (expandTask!=null) && expandTask.isCancelled() )
					else if ( expandedPlaylist!=null )
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Replaces the shared playlist, so a later SAVE request writes the
						// expanded version.
						setLoadedPlaylist(expandedPlaylist);

						// broadcast expansion finished
						if ( expandedPlaylist!=null )
						{
							final Intent broadcast=new Intent();
							broadcast.setAction("com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
							sendBroadcast(broadcast);
						}		// if ( expandedPlaylist!=null )

						// The save runs on the same worker thread after the broadcast, moving the
						// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding )
							savePlaylist(expandedPlaylist,filename);
					}		// if ( expandedPlaylist!=null )
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalPlaylistId);
					}		// else
				}		// else
			}		// else if EXPAND action
			else if ( "com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.SAVE".equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again and validates both arguments itself; with no
				// playlist loaded it reports ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(),intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
			}		// else if SAVE action
			else if ( "com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.CANCEL".equals(action) )
			{
			}		// else if CANCEL action
		}		// if ( intent!=null )
	}		// protected void onHandleIntent( Intent intent )

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// Runs on the main thread when the intent arrives, so a CANCEL reaches the running task at
		// once instead of waiting in the queue behind it.
		if ( (intent!=null) && "com.melnedex.pbdsmguiyw.Audio291200.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
		{
			cancelled=true;

			if ( fileTask!=null )
				fileTask.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if ( expandTask!=null )
				expandTask.cancel();

			// stopSelf leads to onDestroy, which repeats the cancellation of any pending or
			// running task; the intent is still handed to the superclass below.
			stopSelf();
		}		// if CANCEL action

		return super.onStartCommand(intent,flags,startId);
	}		// public int onStartCommand( Intent intent, int flags, int startId )

}		// public class Audio291200_PlaylistManager extends IntentService
