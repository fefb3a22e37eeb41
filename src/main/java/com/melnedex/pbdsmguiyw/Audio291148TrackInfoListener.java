/*
 * Delivers the TrackInfo for the AudioItem fixed at construction into an Audio291148 screen's
 * trackInfo fields. The task is dropped first and trackInfoItem is cleared last, so the item stays
 * recorded as pending until every field has been written.
 */
package com.melnedex.pbdsmguiyw;

	// Callback for a track info lookup - closes the progress
	// dialog and shows the new track info
final class Audio291148TrackInfoListener implements TrackInfoListener {
	final Audio291148 owner;
	final AudioItem item;

	Audio291148TrackInfoListener(Audio291148 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The title always comes from the item, even when info carries its own tags.
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank instead of keeping values from an
		// earlier track.
		if (info != null) {
			owner.trackInfoArtist 		= info.artist;
			owner.trackInfoAlbum 		= info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";
		}
	    owner.trackInfoShoutcast		= "";
        owner.trackInfoDescription		= item.description;
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
		// Dialog 3 is removed first, then dialog 2 is shown once every field has been filled in.
		owner.showDialog(2);
	}
}
