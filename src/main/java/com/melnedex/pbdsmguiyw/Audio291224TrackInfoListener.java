/*
 * Applies a finished track-info fetch for one captured item to Audio291224. Artist, album and year
 * come from the result, and title and description from the item. The task and the pending track
 * are released before dialog 2 opens.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291224TrackInfoListener implements TrackInfoListener {
	final Audio291224 activity;
	final AudioItem item;

	Audio291224TrackInfoListener(Audio291224 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		// The task reference is released first, before any field changes.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves the fields blank rather than null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path never fills the Shoutcast field.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		// Set before dialog 2 is shown.
		activity.showingTrackInfo = true;

		activity.pendingTrack = null;

		activity.showDialog(2);
	}
}
