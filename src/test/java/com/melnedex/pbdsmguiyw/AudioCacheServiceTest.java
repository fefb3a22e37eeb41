/*
 * Drives AudioCacheService only through its start intents and reads its answers from broadcasts.
 * The steps run in order: load a cache map, download a served track, download it again, refuse an
 * HTML page, save the map, reload it in a new instance, then delete. Each step awaits its
 * broadcast before the next, since the service answers asynchronously. The running instance is
 * also queried directly for paths and states.
 */
package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String ACTION = "com.melnedex.pbdsmguiyw.AudioCache.action.";
	private static final String BROADCAST = "com.melnedex.pbdsmguiyw.AudioCache.broadcast.";
	private static final String EXTRA = "com.melnedex.pbdsmguiyw.extra.";

	/**
	 * Every command carries its single argument in one string extra under the shared prefix, e.g.
	 * DOWNLOAD with FROM_URI set to the track's URL.
	 */
	private static void send(String action, String extra, String value) {
		AppHost.app().startService(new Intent(ACTION + action, null, AppHost.app(), AudioCacheService.class)
				.putExtra(EXTRA + extra, value));
	}

	@Test
	public void downloadsIntoTheCacheDeletesAndKeepsItsMap() throws Exception {
		AppHost.start();
		// Listening starts before any command is sent, so the answer to the first LOAD_CACHE can
		// be caught.
		AppHost.Broadcasts seen = new AppHost.Broadcasts(BROADCAST + "LOADED", BROADCAST + "DOWNLOADED",
				BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "DELETED");
		String track = AppHost.url("/track.wav");
		send("LOAD_CACHE", "FILENAME", "test_cache.dat");
		seen.await(BROADCAST + "LOADED", 5000);

		send("DOWNLOAD", "FROM_URI", track);
		String path = seen.await(BROADCAST + "DOWNLOADED", 5000).getStringExtra(EXTRA + "TO_PATH");
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		// The downloaded file must sit directly in the service's cache directory and have the
		// served track's 8044-byte length.
		assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
		assertEquals(8044, new File(path).length());
		// A second download of the same uri answers ALREADY_IN_CACHE with the same path rather
		// than DOWNLOADED, and is given a shorter 1-second wait.
		send("DOWNLOAD", "FROM_URI", track);
		assertEquals(path, seen.await(BROADCAST + "ALREADY_IN_CACHE", 1000).getStringExtra(EXTRA + "TO_PATH"));

		// A web page served in place of audio is refused and leaves no file.
		AppHost.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
		send("DOWNLOAD", "FROM_URI", AppHost.url("/page"));
		seen.await(BROADCAST + "ERROR", 5000);
		// The refused uri keeps a map entry in ERROR state, and the path the map holds for it has
		// no file.
		assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(AppHost.url("/page")));
		assertFalse(new File(cache.getItemPath(AppHost.url("/page"))).exists());

		send("SAVE_CACHE", "FILENAME", "test_cache.dat");
		seen.await(BROADCAST + "SAVED", 5000);
		AppHost.start(); // a new service instance, as after a restart
		send("LOAD_CACHE", "FILENAME", "test_cache.dat");
		seen.await(BROADCAST + "LOADED", 5000);
		// The new instance knows the track only through the map it just reloaded from the saved
		// file.
		assertTrue(AppHost.service(AudioCacheService.class).isCached(track));

		// The loaded map still knows the file, so DELETE removes it.
		send("DELETE", "FROM_URI", track);
		assertEquals(path, seen.await(BROADCAST + "DELETED", 5000).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
	}
}
