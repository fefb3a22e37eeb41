/*
 * Resets the owner's track-info fields to the item's title and description, blanks the rest,
 * clears the pending task and track, scrolls to the top, removes dialog 3 and shows dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class ResetTrackInfoTask implements Runnable {
	final Audio291165 owner;
	final AudioItem item;

	ResetTrackInfoTask(Audio291165 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	} // ctor

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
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
	} // run
} // class ResetTrackInfoTask
