/*
 * Finishes a track info lookup for one AudioItem on an Audio291156 screen. It closes dialog 3,
 * drops infoTask, fills the trackInfo fields from the TrackInfo with the item as fallback, clears
 * pendingTrack and opens dialog 2. Example: an empty title tag with the item title "Song" shows
 * "Song", while a title tag "Live" shows "Live".
 */
package com.melnedex.pbdsmguiyw;

final class Audio291156TrackInfoListener implements TrackInfoListener {
    final Audio291156 owner;
	final AudioItem item;

	Audio291156TrackInfoListener(Audio291156 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		// The title tag is shown, or the item's title when there is none. The description always
		// comes from the item.
		owner.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
		
        // A null result (no tags) still opens dialog 2, with artist, album and year taken from
        // the playlist item, so values from an earlier item do not carry over.
        if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = item.artist;
			owner.trackInfoAlbum = item.album;
			owner.trackInfoYear = item.year;
		}
		
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingTrack is cleared only after all fields are set, just before the dialog is shown.
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
