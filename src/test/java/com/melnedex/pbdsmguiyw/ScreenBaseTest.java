/*
 * Robolectric tests of two pieces of screen plumbing: the Up navigation that AndromoActivity
 * builds from a screen's parent class names, and the way PlaylistAdapter binds and marks rows. The
 * nested Screen reads its parents from a static field, so each test must set that field before
 * building an activity. up() drives one screen through setup, checks the Up option, presses home
 * and hands back whatever was started. The adapter test builds a three-track playlist from
 * resources and attaches the adapter to the screen's own recycler.
 */
package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	/** The smallest screen: its parents are whatever the test sets. */
	public static class Screen extends AndromoActivity {
		/**
		 * Shared by every Screen instance and read while setup() runs, because the Up option is
		 * already checked right after setup; a value left from an earlier test would leak into the
		 * next one.
		 */
		static String[] parents;

		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override public String[] getParentClassNamesArray() { return parents; }
		@Override protected boolean isDetailActivity() { return false; }
		/**
		 * Up is offered only when ParentChecker finds a reachable parent. The tests below expect a
		 * class that cannot be loaded, and the screen's own class, both to count as unreachable.
		 */
		@Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
		@Override protected boolean isToolbarEnabled() { return true; }
	}

	/**
	 * A loadable activity class for Up to target; the test only inspects the intent that names it,
	 * so no body is needed.
	 */
	public static class Parent extends Activity {
	}

	/** Opens the screen with these parents, presses Up and returns what Up started (or null). */
	private Intent up(boolean reachable, String... parents) {
		Screen.parents = parents;
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		ActionBar bar = screen.getSupportActionBar();
		// Masks one bit out of the options, e.g. SHOW_TITLE|HOME_AS_UP is 8|4 = 12, and 12 & 4 =
		// 4, which is non-zero, so the Up arrow is shown.
		assertEquals(reachable, (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		// Pressing Up finishes the screen only when it navigates; when no parent is reachable the
		// screen stays open.
		assertEquals(reachable, screen.isFinishing());
		// Returns null when Up started nothing, which the unreachable cases assert.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void upLeadsToTheFirstParentThatExistsAndIsNotTheScreenItself() {
		// The first name cannot be loaded, so Up has to fall through to the second. CLEAR_TOP then
		// brings an existing Parent forward instead of stacking a new one.
		Intent intent = up(true, "com.melnedex.pbdsmguiyw.NoSuchScreen", Parent.class.getName());
		assertEquals(Parent.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		assertNull(up(false, "com.melnedex.pbdsmguiyw.NoSuchScreen"));
		// A screen that lists only itself gets no Up at all, so it can never navigate to itself.
		assertNull(up(false, Screen.class.getName()));
	}

	@Test
	public void adapterShowsTheTracksMarksTheCurrentOneAndPassesTapsAndLongPresses() {
		Playlist playlist = new Playlist.PlaylistExpander(AppHost.app()).withResources(AppHost.app(),
				R.array.Audio291120_track_files, R.array.Audio291120_track_titles,
				R.array.Audio291120_track_descriptions, R.array.Audio291120_track_types).build();
		// Track 1 is current and paused, so only row 1 may show the state icon, and it shows the
		// pause drawable.
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		Screen.parents = new String[0];
		Screen screen = Robolectric.buildActivity(Screen.class).setup().visible().get();
		List<String> heard = new ArrayList<>();
		PlaylistAdapter adapter = new PlaylistAdapter(screen, position -> heard.add("tap " + position),
				(menu, position) -> heard.add("menu " + position), playlist, R.layout.audio_list_row);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(screen));
		list.setAdapter(adapter);
		// Runs the layout work the RecyclerView posted, so the children exist before they are
		// counted.
		shadowOf(screen.getMainLooper()).idle();

		assertEquals(3, list.getChildCount());
		String[] titles = screen.getResources().getStringArray(R.array.Audio291120_track_titles);
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.row_state).getVisibility());
		}
		assertEquals(R.drawable.ic_pause_black_24dp, mark(list));
		playlist.playbackState = AudioService.PlaybackState.Playing;
		// After playbackState changes, the playlist is handed back so the rows are bound again;
		// idling the looper lets the new binding finish before the icon is read.
		adapter.setPlaylist(playlist);
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(R.drawable.ic_play_arrow_black_24dp, mark(list));

		list.getChildAt(2).performClick();
		list.getChildAt(0).performLongClick();
		assertEquals(List.of("tap 2", "menu 0"), heard);
	}

	/**
	 * Reads the resource id that row 1's state icon was inflated from. Row 1 is used because it is
	 * the current track.
	 */
	private static int mark(RecyclerView list) {
		return shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.row_state)).getDrawable())
				.getCreatedFromResId();
	}
}
