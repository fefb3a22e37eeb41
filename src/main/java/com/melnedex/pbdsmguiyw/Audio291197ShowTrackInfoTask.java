/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left blank, clears the pending request and task, then swaps dialog 3 for dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291197ShowTrackInfoTask implements Runnable {

	private final AudioItem item;
	private final Audio291197 owner;

	Audio291197ShowTrackInfoTask(Audio291197 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
