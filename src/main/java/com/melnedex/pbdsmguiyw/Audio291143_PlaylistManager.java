/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. It can load a
 * playlist file under an age limit, expand the current playlist from four string-array resources,
 * and save a playlist to a file. Results go out as broadcasts with CATEGORY_DEFAULT. A loaded or
 * expanded playlist is kept in a static field that receivers read through getCurrentPlaylist. Each
 * status change is also written to private SharedPreferences, so any ContextWrapper can query
 * progress through the static getStatus and is* helpers. Cancel intents are intercepted in
 * onStartCommand on the main thread, which flags the live loader and expander so a running job can
 * stop.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291143_PlaylistManager extends IntentService
{
	// Intent actions
	static final String       ACTION_LOAD = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.action.CANCEL";

	// Extra keys
	static final String       EXTRA_FILENAME = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME",
			EXTRA_STATUS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS",
			EXTRA_FILES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_PLAYLIST_ID = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions
	static final String       BROADCAST_PLAYLIST_NOT_LOADED = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_LOADED = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives the service instance and is shared with every component in the
	 * process; onHandleIntent sets it before broadcasting LOADED or EXPANDED.
	 */
	private static Playlist            currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	/**
	 * Volatile because these are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean                   cancelled;
	/**
	 * In-memory copy of the last status, used for the EXTRA_STATUS value in broadcasts; setStatus
	 * keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME = "com.melnedex.pbdsmguiyw.Audio291143.PlaylistManager";

	public Audio291143_PlaylistManager(){ super( "Audio291143_PlaylistManager" ); }

	/**
	 * commit() writes synchronously on the worker thread, so the stored status is already updated
	 * when the following broadcast is sent.
	 */
	private void setStatus( final PlaylistStatus newStatus )
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if( editor != null )
			{
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( final ContextWrapper contextWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences( Audio291143_PlaylistManager.PREFS_NAME, MODE_PRIVATE );

		if( prefs != null && prefs.contains( "STATUS" ) ){ result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) ); }

		return result;
	}

	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading( final ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( final ContextWrapper contextWrapper ){ return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING; }

	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving( final ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Carries the current status name so receivers can tell which stage ended, e.g. ERROR_SAVING
	 * or CANCELLED_EXPANDING; filename and id are added only when non-null.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );

		if( filename != null ){ broadcastIntent.putExtra( EXTRA_FILENAME, filename ); }

		if( playlistId != null ){ broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId ); }

		sendBroadcast( broadcastIntent );
	}

	/**
	 * Returns null on cancel, loader failure, a stale file, a missing file or an IOException;
	 * status records which. On cancel or failure the status is left as the caller set it. Example:
	 * maxAge 86,400,000 and a timestamp two hours old gives timediff 7,200,000, so the playlist is
	 * FRESH. A timestamp in the future gives a negative timediff and STALE. A maxAge of 0 or less
	 * disables the limit.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMilliseconds )
	{
		Playlist result = null;

		// Kept in the field so onStartCommand can mark it CANCELLED while load() is running.
		loader = new Playlist.PlaylistLoader();

		if( loader != null )
		{
			try
			{
				// The time is taken before load() so the age is measured from when the request
				// started.
				long currentTimeMilliseconds = System.currentTimeMillis();

				loader.load( this, filename );

				if( loader.isCancelled() || loader.hasFailed() ){ result = null; }
				else
				{
					long timediff = currentTimeMilliseconds - loader.timestamp;

					if( maxAgeMilliseconds <= 0 || ( timediff >= 0 && timediff <= maxAgeMilliseconds ) )
					{
						// Maximum age unlimited or file not too old

						result = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else{ setStatus( PlaylistStatus.STALE ); } // Playlist is too old
				}
			}
			catch( FileNotFoundException fnfe ){ setStatus( PlaylistStatus.NOT_FOUND ); }
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus an
	 * error broadcast. A successful save sets SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist( final Playlist p, final String filename )
	{
		boolean success = false;

		if( p != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Replaces the loader field; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader( p );

			if( loader != null )
			{
				try
				{
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( broadcastIntent );
					success = true;
				}
				catch( IOException e ){ e.printStackTrace(); }
			}
			else{ return; }
		}

		if( ! success )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	@Override public void onCreate(){ super.onCreate(); }

	@Override protected void onHandleIntent( final Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( ACTION_LOAD.equals( action ) )
			{
				// Load a playlist

				setStatus( PlaylistStatus.LOADING );

				Playlist loadedPlaylist = null;
				String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );

				// Default limit is 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000 );

				if( playlistFilename == null || "".equals( playlistFilename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistFilename, null );
				}
				else
				{
					loadedPlaylist = loadPlaylist( playlistFilename, maxAge );

					// The expander field can still hold one from an earlier EXPAND handled by this
					// service instance, so its cancelled state also counts here.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( playlistFilename, null );
					}
					else if( loadedPlaylist == null ) // Not loaded
					{
						// EXTRA_STATUS here is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when
						// the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, playlistFilename );
						sendBroadcast( broadcastIntent );
					}
					else if( loadedPlaylist != null ) // Playlist loaded
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The playlist is stored before broadcasting, so receivers can read it
						// through getCurrentPlaylist.
						setCurrentPlaylist( loadedPlaylist );
						broadcastIntent.putExtra( EXTRA_FILENAME, playlistFilename );
						sendBroadcast( broadcastIntent );
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				// Expand the current playlist

				setStatus( PlaylistStatus.EXPANDING );
				// Expansion works on the static current playlist, so a successful LOAD or a
				// setCurrentPlaylist call must come first; otherwise it ends in ERROR_EXPANDING.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				String unexpandedPlaylistId = unexpandedPlaylist != null ? unexpandedPlaylist.id : null;
				Playlist expandedPlaylist = null;

				// Each id defaults to 0, and getStringArray(0) throws Resources.NotFoundException,
				// so callers need to supply all four ids.
				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ),
						titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ),
						descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ),
						trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

				String expandedPlaylistFilename = intent.getStringExtra( EXTRA_FILENAME );

				// A null filename passes this test when the flag is true; savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean saveExpandedPlaylist = ! ( "".equals( expandedPlaylistFilename ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				if( unexpandedPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				else
				{
					// A cancel that arrived before expansion starts returns at once, without
					// building anything.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, unexpandedPlaylist.id );
						return;
					}
					else
					{
						Resources res = getResources();

						if( res != null )
						{
							expander = new Playlist.PlaylistExpander( unexpandedPlaylist.id, unexpandedPlaylist.name );

							if( expander != null )
							{
								String[] playlistFilenames = res.getStringArray( filesResId ),
										playlistTitles = res.getStringArray( titlesResId ),
										playlistDescriptions = res.getStringArray( descriptionsResId ),
										playlistTrackTypes = res.getStringArray( trackTypesResId );

								// Metadata is copied onto the expander before expand() so the
								// built playlist keeps it.
								expander.title = unexpandedPlaylist.title;
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;

								// The four arrays are passed in parallel, in the order files,
								// titles, descriptions, track types.
								expandedPlaylist = expander.expand( playlistFilenames, playlistTitles, playlistDescriptions, playlistTrackTypes ).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, unexpandedPlaylistId );
					}
					else if( expandedPlaylist == null )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, unexpandedPlaylistId );
					}
					else // Playlist expanded
					{
						setStatus( PlaylistStatus.EXPANDED );

						if( expandedPlaylist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Swapped in before the broadcast so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							setCurrentPlaylist( expandedPlaylist );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							sendBroadcast( broadcastIntent );
						}

						// Saving runs after the EXPANDED broadcast, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if( saveExpandedPlaylist ){ savePlaylist( expandedPlaylist, expandedPlaylistFilename ); }
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// Published here too, so a null playlist or filename still passes through SAVING
				// before ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );

				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) ){}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued, which is what lets
	 * CANCEL reach a job already running on the worker thread. The cancelled flag stays set for
	 * the rest of this instance's life. The CANCEL intent itself is still passed on, and
	 * onHandleIntent treats it as a no-op.
	 */
	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;

			if( loader != null ){ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

			if( expander != null ){ expander.cancel(); }

			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * The loader is not cancelled while status is SAVING, so a save in progress is not marked
	 * CANCELLED by teardown.
	 */
	@Override public void onDestroy()
	{
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ){ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

		if( expander != null && ( expander.isPending() || expander.isRunning() ) ){ expander.cancel(); }

		super.onDestroy();
	}
}
