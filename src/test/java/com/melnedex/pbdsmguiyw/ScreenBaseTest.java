package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	/** The smallest screen: its parents are whatever the test sets. */
	public static class Screen extends AndromoActivity {
		static String[] parents;

		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override public String[] getParentClassNamesArray() { return parents; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
		@Override protected boolean isToolbarEnabled() { return true; }
	}

	public static class Parent extends Activity {
	}

	/** Opens the screen with these parents, presses Up and returns what Up started (or null). */
	private Intent up(boolean reachable, String... parents) {
		Screen.parents = parents;
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		ActionBar bar = screen.getSupportActionBar();
		assertEquals(reachable, (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(reachable, screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void upLeadsToTheFirstParentThatExistsAndIsNotTheScreenItself() {
		Intent intent = up(true, "com.melnedex.pbdsmguiyw.NoSuchScreen", Parent.class.getName());
		assertEquals(Parent.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		assertNull(up(false, "com.melnedex.pbdsmguiyw.NoSuchScreen"));
		assertNull(up(false, Screen.class.getName()));
	}
}
