/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and keeps the result in
 * a static current playlist that other components read. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so callers can poll progress through
 * readStatus and the isXxx helpers. Results go out as broadcasts carrying filename, status or
 * playlist id extras. EXPAND works on the playlist left by an earlier LOAD and can chain a save.
 * CANCEL is acted on in onStartCommand on the main thread, while queued intents are handled one at
 * a time in onHandleIntent.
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

public class Audio291147_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile; nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can reach the loader
	 * or expander currently at work.
	 */
	private volatile Playlist.PlaylistLoader ml;
	private volatile Playlist.PlaylistExpander me;
	/**
	 * Static so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist without one.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio291147_PlaylistManager() {
		super("Audio291147_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the load ends neither cancelled nor failed and the stored timestamp is
	 * fresh; e.g. with maxAge 86400000 and a timestamp 25 hours old, age is 90000000, so the
	 * status becomes STALE and null is returned. A future timestamp (negative age) is also stale,
	 * and maxAge of 0 or less skips the age check. A silent cancel or failure leaves the caller's
	 * LOADING status in place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		ml = new Playlist.PlaylistLoader();
		if (ml != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				ml.load(this, filename);
				if (!ml.isCancelled() && !ml.hasFailed()) {
					long age = now - ml.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = ml.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				// Caught ahead of IOException because FileNotFoundException is a subclass and
				// needs its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come from setStatus, which
	 * writes enum names that valueOf can parse back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager", 
															   Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; success returns early so that tail is skipped.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null 					&& 
			filename != null 			&& 
			!("".equals(filename))) {		
			setStatus(PlaylistStatus.SAVING);
			ml = new Playlist.PlaylistLoader(p);	
			if (ml == null) {
				return;
			}
			try {
				ml.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a reader in another component sees the new status as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
			getSharedPreferences("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	/**
	 * Reads the status field for the STATUS extra, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; an active expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (ml != null) {
				if (ml.isRunning() || ml.isPending()) {
					ml.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (me != null && (me.isRunning() || me.isPending())) {
			me.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = 
					intent.getLongExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null 			&&
					!("".equals(filename))) {	
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over any loaded result.
					if (cancelled 							|| 
						(ml != null && ml.isCancelled())			|| 
						(me != null && me.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = p;
							i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader stopped without an exception.
						i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist p = null;
				// Expansion needs a playlist from an earlier LOAD or EXPAND; without one the outer
				// else reports ERROR_EXPANDING with a null id.
				Playlist original = currentPlaylist;
				if (original != null) {
					playlistId = original.id;
					final int filesResId = 
						intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = 
						intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = 
						intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = 
						intent.getIntExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME");
	
					// A missing filename still passes this test, and savePlaylist then ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
						(!("".equals(filename)) && 
						 intent.getBooleanExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before expansion started returns without touching the
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						p = null;
						return;
					} else if (original != null) {
	                    Resources r = getResources();
						if (r != null) {
							me = new Playlist.PlaylistExpander(original.id,
															   original.name);
							if (me != null) {
		                		String[] files = r.getStringArray(filesResId);
		                		String[] titles = r.getStringArray(titlesResId);
		                		String[] desc = r.getStringArray(descResId);
		                		String[] trackT = r.getStringArray(trackTypesResId);
		                		me.title	= original.title;
		                		me.author	= original.author;
		                		me.description 	= original.description;
		                		me.category 		= original.category;
		                		// The four arrays are passed to the expander together, and build
		                		// yields a new playlist that keeps the original id and name.
		                		p = me.expand(files, titles, desc, trackT).build();
							}
						}
					}
					if (me != null && me.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = p;
							i.putExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);				
				}
			} else if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.melnedex.pbdsmguiyw.PlaylistManager.extra.FILENAME"));
			} else if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if ("com.melnedex.pbdsmguiyw.Audio291147.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (ml != null) {
					ml.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (me != null) {
					me.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
