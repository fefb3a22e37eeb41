/*
 * Tests the three background track-info tasks against AppHost's local server and Robolectric's
 * metadata shadow. run() resets the shared calls list and done flag, executes a task, and polls
 * until a listener sets done. Each listener appends what it receives to calls, so a test reads
 * back the whole sequence of callbacks. onError does not set done, so the wait ends only once
 * onMetadata follows an error.
 */
package com.melnedex.pbdsmguiyw;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private final List<Object> calls = new ArrayList<>();
	private boolean done;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	/** Executes the task as the screens do, through a raw TrackInfoTask, and returns the listener calls. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private List<Object> run(TrackInfoTask task, Object[] params) {
		calls.clear();
		done = false;
		task.execute(params);
		AppHost.await("track info", () -> done, 10000);
		return calls;
	}

	private MetadataTask metadataTask() {
		return new MetadataTask(new MetadataTask.ResultListener() {
			@Override
			public void onMetadata(StreamMetadata metadata) {
				calls.add(metadata);
				done = true;
			}

			@Override
			public void onError(String html, int code) {
				calls.add(code + " " + html);
			}
		});
	}

	private final TrackInfoListener tags = info -> {
		// Records the tags in the order artist, album, year, genre, title. A null info is recorded
		// as null, so the tests can tell it apart from a list of empty strings.
		calls.add(info == null ? null : Arrays.asList(info.artist, info.album, info.year, info.genre, info.title));
		done = true;
	};

	@Test
	public void metadataTaskReadsTheStatusPage() {
		StreamMetadata metadata = (StreamMetadata) run(metadataTask(), new String[] {AppHost.url("/live")}).get(0);
		// The status page's numbers 3,1,7,100,5,128 map to current, status, peak, max, unique and
		// bitrate, in that order.
		assertEquals(Arrays.asList(3, 1, 7, 100, 5, 128, "Local Song"), Arrays.asList(metadata.currentListeners,
				metadata.status, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
				metadata.bitrate, metadata.getSongTitle()));
	}

	@Test
	public void metadataTaskReportsPagesAndServersItCannotRead() throws Exception {
		byte[] status = "<html><body>3,1,7,100,5,128,Local Song</body></html>".getBytes("UTF-8");
		// The status page is swapped for one without the numbers, which gives error code -3
		// followed by empty metadata. The finally block restores it so later tests see the real
		// page.
		AppHost.serve("/7.html", "text/html", "<html><body><p>Server status</p></body></html>".getBytes("UTF-8"));
		try {
			assertEquals(Arrays.asList("-3 " + AppHost.url("/live"), StreamMetadata.empty()),
					run(metadataTask(), new String[] {AppHost.url("/live")}));
		} finally {
			AppHost.serve("/7.html", "text/html", status);
		}
		// Nothing listens on port 1, so the connection fails with code -1.
		assertEquals(Arrays.asList("-1 http://localhost:1/live", StreamMetadata.empty()),
				run(metadataTask(), new String[] {"http://localhost:1/live"}));
	}

	@Test
	public void assetInfoTaskReadsTheAssetsTags() throws Exception {
		AssetFileDescriptor fd = AppHost.app().getAssets().openFd("track.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		// Tags that are not registered come back as "", so genre and title are empty.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
		assertEquals(Arrays.asList("Artist", "Album", "2001", "", ""),
				run(new AssetInfoTask(tags), new AssetFileDescriptor[] {fd}).get(0));
		// A newly opened descriptor is a different data source with no tags registered, so the
		// listener gets null.
		assertEquals(null, run(new AssetInfoTask(tags),
				new AssetFileDescriptor[] {AppHost.app().getAssets().openFd("track.wav")}).get(0));
	}

	@Test
	public void urlInfoTaskReadsTheFilesTags() {
		ShadowMediaMetadataRetriever.addMetadata(AppHost.url("/track.wav"), METADATA_KEY_GENRE, "Jazz");
		assertEquals(Arrays.asList("", "", "", "Jazz", ""),
				run(new UrlInfoTask(tags), new String[] {AppHost.url("/track.wav")}).get(0));
		// The query string makes a different URL with no registered tags, so the listener gets
		// null.
		assertEquals(null, run(new UrlInfoTask(tags), new String[] {AppHost.url("/track.wav?2")}).get(0));
	}
}
