/*
 * Runs one scenario against each screen's manager class, named Audio<number>_PlaylistManager and
 * found by reflection, with actions and broadcasts under a prefix built from the screen name. The
 * steps depend on their order: a missing file, a seeded save, then an EXPAND with save. A reload
 * is checked through the manager's static accessors, then an age check and two cancel races
 * follow. Each step awaits its broadcast before the next, and manager must be set before intent()
 * is first called.
 */
package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each playlist manager's own intents as a screen sends them: LOAD, EXPAND (with its save), the age
 * check and CANCEL, with the status broadcasts that answer them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys are shared by all managers, while actions and broadcasts carry the screen's own
	 * prefix held in base.
	 */
	private static final String EXTRA = "com.melnedex.pbdsmguiyw.PlaylistManager.extra.";
	private static final long WAIT = 10000;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		// One case per screen number; the runner names each case by its screen, e.g. Audio291120.
		for (String n : ("291110 291117 291120 291122 291124 291126 291129 291130 291132 291136 291137 291138 291139 291141 "
				+ "291142 291143 291144 291147 291148 291151 291155 291156 291157 291159 291160 291161 291164 291165 291167 "
				+ "291169 291191 291195 291197 291199 291200 291201 291202 291204 291205 291207 291209 291211 291212 291214 "
				+ "291215 291224").split(" ")) {
			screens.add(new Object[] {"Audio" + n});
		}
		return screens;
	}

	private final String screen;
	private final String base;
	private final String file;
	/**
	 * Set in the test body after AppHost.start; intent() uses it as the target component, so it
	 * must be assigned first.
	 */
	private Class<?> manager;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		base = "com.melnedex.pbdsmguiyw." + screen + ".PlaylistManager.";
		file = screen + "_playlist.json";
	}

	private Intent intent(String action, String filename) {
		// A null filename, as CANCEL sends, still puts the extra, with a null value.
		return new Intent(base + "action." + action, null, AppHost.app(), manager).putExtra(EXTRA + "FILENAME", filename);
	}

	private void send(Intent intent) {
		AppHost.app().startService(intent);
	}

	/** Sends EXPAND with Audio291110's arrays, which hold a podcast feed entry. */
	private void expand() {
		send(intent("EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio291110_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio291110_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio291110_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio291110_track_types));
	}

	/** Calls the manager's one static method with the given result and parameter types. */
	private Object call(Class<?> result, Class<?>[] parameters, Object... args) throws Exception {
		// Methods are matched by exact return and parameter types, not by name, and the first
		// static match is invoked; none matching throws AssertionError.
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == result
					&& java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
				return method.invoke(null, args);
			}
		}
		throw new AssertionError("no such static method in " + manager);
	}

	@Test
	public void managerLoadsExpandsSavesAndCancels() throws Exception {
		AppHost.start();
		manager = Class.forName("com.melnedex.pbdsmguiyw." + screen + "_PlaylistManager");
		AppHost.Broadcasts broadcasts = new AppHost.Broadcasts(base + "broadcast.PLAYLIST_LOADED",
				base + "broadcast.PLAYLIST_NOT_LOADED", base + "broadcast.PLAYLIST_EXPANDED",
				base + "broadcast.PLAYLIST_SAVED", base + "broadcast.ERROR");

		send(intent("LOAD", "missing.json"));
		// A file that doesn't exist answers PLAYLIST_NOT_LOADED with status NOT_FOUND, not an
		// ERROR broadcast.
		assertEquals("NOT_FOUND", broadcasts.await(base + "broadcast.PLAYLIST_NOT_LOADED", WAIT).getStringExtra(EXTRA + "STATUS"));

		// The seed a screen hands over: its id and no tracks yet.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(AppHost.app());
		seed.id = screen + "/playlist";
		// The seed is written with the loader into the file the manager reads, so LOAD finds it.
		new Playlist.PlaylistLoader(seed.build()).save(AppHost.app(), file);
		send(intent("LOAD", file));
		broadcasts.await(base + "broadcast.PLAYLIST_LOADED", WAIT);

		expand();
		broadcasts.await(base + "broadcast.PLAYLIST_EXPANDED", WAIT);
		broadcasts.await(base + "broadcast.PLAYLIST_SAVED", WAIT);
		send(intent("LOAD", file));
		broadcasts.await(base + "broadcast.PLAYLIST_LOADED", WAIT);
		// After the reload, the status accessor taking a ContextWrapper reports FRESH and the
		// no-argument accessor returns the loaded playlist with the seed's id.
		assertEquals(PlaylistStatus.FRESH, call(PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, AppHost.app()));
		Playlist loaded = (Playlist) call(Playlist.class, new Class<?>[0]);
		assertEquals(screen + "/playlist", loaded.id);
		// The Audio291110 arrays expand into 5 items, the last being the feed episode served at
		// /track.wav?2.
		assertEquals(5, loaded.size());
		assertEquals(AppHost.url("/track.wav?2"), loaded.getUri(4));

		// Sleeping 5 ms makes the saved file older than 1 ms, so a MAX_AGE_MILLISECS of 1 must
		// report STALE.
		Thread.sleep(5);
		send(intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", broadcasts.await(base + "broadcast.PLAYLIST_NOT_LOADED", WAIT).getStringExtra(EXTRA + "STATUS"));

		// The local server answers no request while this lock is held, so the feed fetch is still
		// under way when CANCEL arrives.
		synchronized (AppHost.serverLock()) {
			// EXPAND and CANCEL are sent while the lock blocks the feed request, and the pump
			// delivers them.
			expand();
			send(intent("CANCEL", null));
			AppHost.pump();
		}
		// The lock is released before this wait, so the fetch can finish and the manager reports
		// CANCELLED_EXPANDING.
		assertEquals("CANCELLED_EXPANDING", broadcasts.await(base + "broadcast.ERROR", WAIT).getStringExtra(EXTRA + "STATUS"));

		// CANCEL and then EXPAND for the same instance: the EXPAND ends as cancelled, with one error
		// broadcast. Idling the worker's looper waits until the intents before it are handled.
		Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
		looperField.setAccessible(true);
		Looper worker = (Looper) looperField.get(AppHost.service(manager.asSubclass(Service.class)));
		shadowOf(worker).idle();
		AppHost.pump();
		// Clearing the collected intents lets the count below see only this second race's
		// broadcasts.
		broadcasts.intents.clear();
		send(intent("CANCEL", null));
		AppHost.pump();
		expand();
		AppHost.pump();
		shadowOf(worker).idle();
		AppHost.pump();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, AppHost.app()));
		// The count filters by action because other broadcasts from this run are collected in the
		// same list.
		assertEquals(1, broadcasts.intents.stream().filter(i -> (base + "broadcast.ERROR").equals(i.getAction())).count());
	}
}
