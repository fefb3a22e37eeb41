package com.melnedex.pbdsmguiyw;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every screen in the manifest, run through the app on the host: it opens with its title and rows
 * (an expandable list through its manager, and again on refresh); a tapped row plays; next, pause
 * and stop change the player bar; track info of the live stream shows the local status page, and
 * that of the remote file its album tag; the
 * asset becomes the notification sound and the live stream is refused; shuffle redraws the list
 * and a tapped row plays the title it shows; shuffle and repeat are kept; share sends the
 * "Listening to" text; a state broadcast without a state is ignored; the screen is recreated while
 * an asset's track info is read.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	private static final String PACKAGE = "com.melnedex.pbdsmguiyw.";
	private static final String STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
	private static final String RINGTONE_SET = PACKAGE + "SetRingtoneService.RINGTONE_SET";
	private static final long TIMEOUT = 10000;

	/**
	 * The screens the manifest declares. JUnit asks for them before Robolectric's application
	 * exists, so they are read from the manifest that Robolectric's PackageManager is built from.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> screens() throws Exception {
		Properties config = new Properties();
		config.load(ScreensTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
		NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(config.getProperty("android_merged_manifest"))).getElementsByTagName("activity");
		List<String> screens = new ArrayList<>();
		for (int i = 0; i < activities.getLength(); i++) {
			String name = ((Element) activities.item(i)).getAttribute("android:name");
			name = name.substring(name.lastIndexOf('.') + 1);
			if (name.matches("Audio291\\d{3}")) {
				screens.add(name);
			}
		}
		return screens;
	}

	private final String screen;
	private ActivityController<? extends Activity> controller;
	private AppCompatActivity activity;
	private AppHost.Broadcasts broadcasts;

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	@Test
	public void screenDoesItsJobs() throws Exception {
		AppHost.start();
		String expanded = PACKAGE + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		broadcasts = new AppHost.Broadcasts(STATE_CHANGED, RINGTONE_SET, expanded);
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(Class.forName(PACKAGE + screen).asSubclass(Activity.class)).setup().visible();
		activity = (AppCompatActivity) controller.get();

		List<String> rows = rows();
		AppHost.await("rows", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows.size(), TIMEOUT);
		assertEquals(string("_activity_title"), activity.getSupportActionBar().getTitle().toString());
		for (int i = 0; i < rows.size(); i++) {
			assertTrue(rows.get(i), texts(row(i)).contains(rows.get(i)));
		}
		if (Playlist.isExpandable(activity, id("_track_types", "array"), id("_track_files", "array"))) {
			broadcasts.await(expanded, 0);
			shadowOf(activity).clickMenuItem(R.id.refresh);
			broadcasts.await(expanded, TIMEOUT);
		}

		play(() -> row(0).performClick(), "Playing", rows.get(0));
		play(() -> click(R.id.next), "Playing", rows.get(1));
		// A state broadcast without its state extra is ignored.
		activity.sendBroadcast(new Intent(STATE_CHANGED));
		play(() -> click(R.id.pause), "Paused", rows.get(1));
		play(() -> shadowOf(activity).clickMenuItem(R.id.stop), "Stopped", null);

		contextMenu(2, R.string.audio_context_menu_track_info);
		AppHost.await("track info", () -> dialogText(R.id.shoutcast_text).length() > 0, TIMEOUT);
		assertTrue(dialogText(R.id.title_text).contains("Local Song"));
		for (String line : Arrays.asList(activity.getString(R.string.metadata_current_listeners, 3, 5),
				activity.getString(R.string.metadata_peak_listeners, 7), activity.getString(R.string.metadata_max_listeners, 100),
				activity.getString(R.string.metadata_bitrate, 128))) {
			assertTrue(line, dialogText(R.id.shoutcast_text).contains(line));
		}
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric prepares a managed dialog only when it creates it; a device does on every show.
		activity.removeDialog(2);
		// 291199's tag listener also shows the file's own title, not the last stream's.
		ShadowMediaMetadataRetriever.addMetadata(AppHost.url("/track.wav"), METADATA_KEY_ALBUM, "Local Album");
		contextMenu(1, R.string.audio_context_menu_track_info);
		AppHost.await("file tags", () -> dialogText(R.id.album_text).contains("Local Album")
				&& (!screen.equals("Audio291199") || dialogText(R.id.title_text).equals(rows.get(1))), TIMEOUT);
		ShadowDialog.getLatestDialog().dismiss();

		contextMenu(0, R.string.audio_context_menu_notification_sound);
		broadcasts.await(RINGTONE_SET, TIMEOUT);
		contextMenu(2, R.string.audio_context_menu_notification_sound);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.unable_to_set_live_stream,
				activity.getString(R.string.notification_sound))));

		click(R.id.indicator_shuffle);
		// The list is redrawn in its new order (shuffled again until row 1 moved), so a tapped row
		// plays the title it shows.
		for (int i = 0; i < 20 && rowTitle(1).equals(rows.get(1)); i++) {
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		}
		String shuffled = rowTitle(1);
		assertTrue(shuffled, !shuffled.equals(rows.get(1)));
		play(() -> row(1).performClick(), "Playing", shuffled);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", activity.getSharedPreferences(PACKAGE + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", activity.getSharedPreferences(PACKAGE + "AudioActivity", 0).getString("REPEAT_MODE", null));

		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "")));

		// Recreated, as on rotation, while the asset's track info is being read: the restored
		// progress dialog asks for it again before an expandable list is back from its manager.
		int asset = 0;
		while (!rowTitle(asset).equals(rows.get(0))) {
			asset++;
		}
		pickFromContextMenu(asset, R.string.audio_context_menu_track_info);
		controller.recreate();
		activity = (AppCompatActivity) controller.get();
		// A device restores the open progress dialog (3) here; Robolectric saves no managed dialogs.
		activity.showDialog(3);
		AppHost.await("rows after recreation", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows.size(), TIMEOUT);
	}

	/** The titles the list shows: the screen's own, with each podcast feed as the served episodes. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		String[] titles = activity.getResources().getStringArray(id("_track_titles", "array"));
		String[] types = activity.getResources().getStringArray(id("_track_types", "array"));
		for (int i = 0; i < titles.length; i++) {
			rows.addAll("PODCAST".equals(types[i]) ? Arrays.asList("Episode 1", "Episode 2") : Arrays.asList(titles[i]));
		}
		return rows;
	}

	/** Does the action, waits for the service to report the state and checks the player bar. */
	private void play(Runnable action, String state, String title) {
		broadcasts.intents.clear();
		action.run();
		String reported;
		do {
			reported = broadcasts.await(STATE_CHANGED, TIMEOUT).getStringExtra(PACKAGE + "extra.STATE");
		} while (!state.equals(reported));
		AppHost.pump();
		boolean playing = state.equals("Playing");
		assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		if (title != null) {
			assertTrue(text(R.id.track_title), text(R.id.track_title).contains(title));
		} else {
			assertEquals("0:00", text(R.id.time_current));
		}
	}

	/** Picks the entry from the row's context menu and lets the app act on it. */
	private void contextMenu(int position, int title) {
		pickFromContextMenu(position, title);
		AppHost.pump();
	}

	/** Long-presses the row and picks the entry with that title from the menu the screen builds. */
	private void pickFromContextMenu(int position, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getString(title).contentEquals(item.getTitle())) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu entry " + activity.getString(title));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		RecyclerView list = list();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}

	/** Every text shown in the view and its children. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	private int id(String suffix, String type) {
		return activity.getResources().getIdentifier(screen + suffix, type, activity.getPackageName());
	}

	private String string(String suffix) {
		return activity.getString(id(suffix, "string"));
	}
}
