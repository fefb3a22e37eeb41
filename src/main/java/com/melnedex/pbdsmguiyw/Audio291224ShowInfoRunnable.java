/*
 * Opens dialog 2 for a captured item without fetched track info, after dropping the activity's
 * trackInfoTask and pendingTrack references.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291224ShowInfoRunnable implements Runnable {
	final Audio291224 activity;
	final AudioItem item;

	Audio291224ShowInfoRunnable(Audio291224 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
    }

	@Override
	public final void run() {
		// Same as the track-info path with no info: every field except title and description is
		// left blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Here the pending track is cleared before the fields are filled, unlike the track-info
		// path.
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The scroll position is reset to 0 so the dialog starts at the top for this item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
