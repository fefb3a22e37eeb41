/*
 * Checks the Playlist and AudioItem model without a screen or service: cursor moves and wrapping,
 * the three comparison methods, parceling, saving and loading through PlaylistLoader, and
 * expanding podcast feed entries. Most cases build lists with list(), where each uri also serves
 * as title and description. Only the feed test starts AppHost for its local server.
 */
package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist model's rules that the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** A playlist of asset tracks named by their uris, made as a manager makes one. */
	private static Playlist list(String id, String... uris) {
		// All types are "asset"; only the feed test below uses other track types.
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "asset");
		return new Playlist.PlaylistExpander(id, id).expand(uris, uris, uris, types).build();
	}

	@Test
	public void cursorStaysInBoundsAndWraps() {
		Playlist p = list("p", "a", "b", "c");
		// A new list has no current track: index -1, no current item, and out-of-range reads such
		// as index 3 or -1 give null.
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
		assertNull(p.getItem(3));
		assertNull(p.getUri(-1));
		// Index 3 on a 3-item list is refused and leaves the cursor at -1.
		p.setCurrentIndex(3);
		assertEquals(-1, p.getCurrentIndex());
		// previous from -1 goes to the last item, c; advance and previous then wrap between the
		// ends, 2 to 0 and back to 2.
		p.previous();
		assertEquals("c", p.getCurrentItem().uri);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		p.setCurrentIndex(1);
		// After shuffle the current item is still b, shuffleMode reads SEQUENTIAL, every uri is
		// still found, and indexOf agrees with the cursor.
		p.shuffle();
		assertEquals("b", p.getCurrentItem().uri);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, p.shuffleMode);
		assertTrue(p.indexOfUri("a") >= 0 && p.indexOfUri("c") >= 0);
		assertEquals(p.getCurrentIndex(), p.indexOf(p.getCurrentItem()));
		assertEquals(-1, p.indexOfUri("d"));
	}

	@Test
	public void comparisonsTakeTheirOwnRole() {
		Playlist a = list("x", "1", "2");
		Playlist reversed = list("x", "2", "1");
		Playlist other = list("y", "1", "2");
		// isSamePlaylist compares ids only, so reversed order matches and another id does not;
		// isEqualTo needs id and order, while hasSameOrder ignores the id.
		assertTrue(a.isSamePlaylist(reversed));
		assertFalse(a.isSamePlaylist(other));
		assertFalse(a.isSamePlaylist(null));
		assertTrue(a.isEqualTo(list("x", "1", "2")));
		assertFalse(a.isEqualTo(reversed));
		assertFalse(a.isEqualTo(other));
		assertTrue(a.hasSameOrder(other));
		assertFalse(a.hasSameOrder(reversed));
	}

	@Test
	public void audioItemsTravelInAParcelAndMatchByUri() {
		AudioItem item = list("p", "http://localhost/x").getItem(0);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		// The uri was also passed as the title, so the copy's title shows the fields survived the
		// parcel; areSame matches the two and rejects null.
		assertEquals("http://localhost/x", copy.title);
		assertEquals(AudioItem.TrackType.ASSET, copy.type);
		assertTrue(AudioItem.areSame(item, copy));
		assertFalse(AudioItem.areSame(null, copy));
		assertFalse(AudioItem.empty().isSameAs(list("p", "").getItem(0)));
	}

	@Test
	public void loaderRoundTripsThroughAPrivateFile() throws Exception {
		Playlist p = list("x", "1", "2");
		p.author = "Me";
		new Playlist.PlaylistLoader(p).save(AppHost.app(), "x.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(AppHost.app(), "x.json");
		Playlist copy = loader.toPlaylist(AppHost.app());
		assertTrue(p.isEqualTo(copy));
		assertEquals("Me", copy.author);
		// timestamp holds the file's time in milliseconds, checked here to be within the last
		// minute.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try {
			// A missing file throws FileNotFoundException and leaves hasFailed() true.
			missing.load(AppHost.app(), "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
			assertTrue(missing.hasFailed());
		}
	}

	@Test
	public void expanderFetchesPodcastFeeds() throws Exception {
		AppHost.start();
		// isExpandable is true for the Audio291110 arrays, which hold a feed entry, and false for
		// Audio291120.
		assertTrue(Playlist.isExpandable(AppHost.app(), R.array.Audio291110_track_types, R.array.Audio291110_track_files));
		assertFalse(Playlist.isExpandable(AppHost.app(), R.array.Audio291120_track_types, R.array.Audio291120_track_files));
		android.content.res.Resources res = AppHost.app().getResources();
		String[] files = res.getStringArray(R.array.Audio291110_track_files);
		String[] titles = res.getStringArray(R.array.Audio291110_track_titles);
		String[] descriptions = res.getStringArray(R.array.Audio291110_track_descriptions);
		String[] types = res.getStringArray(R.array.Audio291110_track_types);
		Playlist p = new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build();
		// The arrays expand into 5 items: index 2 is a live stream, and index 4 is the feed
		// episode "Episode 2" at /track.wav?2.
		assertEquals(5, p.size());
		assertTrue(p.getItem(2).type.isLiveStream());
		assertEquals(AppHost.url("/track.wav?2"), p.getUri(4));
		assertEquals("Episode 2", p.getItem(4).title);

		// Pointing the feed entry at a missing URL makes build return null instead of a partial
		// list.
		files[3] = AppHost.url("/missing.xml");
		assertNull(new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build());
	}
}
