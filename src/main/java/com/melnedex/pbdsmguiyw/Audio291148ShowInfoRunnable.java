/*
 * Runnable that ends an Audio291148 screen's track info lookup, clearing trackInfoTask and
 * trackInfoItem, and then opens dialog 2 from the AudioItem's own title and description.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291148ShowInfoRunnable implements Runnable {
	final Audio291148 owner;
	final AudioItem item;
	
	Audio291148ShowInfoRunnable(Audio291148 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Closes the progress dialog and shows the track info,
		// using the most basic information
		owner.removeDialog(3);
		owner.trackInfoTask = null;
        owner.trackInfoItem = null;
		// Fallback with no lookup data: title and description come from the item, and the other
		// fields are blank.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription		= item.description;
        // Zeroed so the new dialog opens at the top instead of at an earlier track's offset.
        owner.trackInfoScrollY = 0;
		// Set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
