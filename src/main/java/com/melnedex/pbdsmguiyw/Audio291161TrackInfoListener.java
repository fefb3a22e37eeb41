/*
 * Completes a track info lookup for one AudioItem on an Audio291161 activity. The task and item
 * references are cleared on the calling thread. Every field write and the dialog swap run in a
 * Runnable posted to the activity's handler, so the dialog is handled on the handler's thread.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291161TrackInfoListener implements TrackInfoListener {
	final Audio291161 activity;

	final AudioItem audioItem;

	Audio291161TrackInfoListener(Audio291161 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The task and item are cleared at once; the dialog work is posted to the activity's
		// handler.
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;

		// With no handler nothing is posted: dialog 3 stays and no field changes, though the
		// lookup has already been forgotten.
		if (activity.handler != null)
			activity.handler.post(new Runnable() {
				public void run() {
					// Dialog 3 is removed before dialog 2 is shown.
					activity.removeDialog(3);
					// An empty or missing title tag falls back to the item's own title.
					activity.trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title;
					if (null != trackInfo) {
						activity.trackInfoArtist = trackInfo.artist;
						activity.trackInfoAlbum = trackInfo.album;
						activity.trackInfoYear = trackInfo.year;
					} else {
						// A null TrackInfo blanks artist, album and year.
						activity.trackInfoArtist = "";
						activity.trackInfoAlbum = "";
						activity.trackInfoYear = "";
					}
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = audioItem.description;
					activity.trackInfoScrollY = 0;
					// The fields are set and the scroll position reset before the dialog is
					// shown.
					activity.showingTrackInfo = true;
					activity.showDialog(2);
				}
			});
	}
}
