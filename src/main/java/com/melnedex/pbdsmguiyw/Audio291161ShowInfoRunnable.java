/*
 * Runnable that opens dialog 2 on an Audio291161 activity from the AudioItem's title and
 * description alone, after closing dialog 3 and ending the pending lookup. Artist, album, year and
 * shoutcast text are blanked so no earlier track's values remain.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291161ShowInfoRunnable implements Runnable {
	final Audio291161 activity;

	final AudioItem audioItem;

	Audio291161ShowInfoRunnable(Audio291161 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.trackInfoTask = null;
		// The task and the item are both cleared before the new fields are set.
		activity.gettingTrackItem = null;

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
