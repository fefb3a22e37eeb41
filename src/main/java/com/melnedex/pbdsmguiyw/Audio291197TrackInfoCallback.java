/*
 * Copies a track lookup result into the owner's track-info fields, then shows dialog 2 in place of
 * dialog 3.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291197TrackInfoCallback implements TrackInfoListener {

	private final AudioItem item;
	private final Audio291197 owner;

	Audio291197TrackInfoCallback(Audio291197 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; title and description always come from the
		// item, and shoutcast is always cleared.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Cleared after the scroll position is reset.
		owner.pendingTrack = null;
		owner.showDialog(2);
	}

}
