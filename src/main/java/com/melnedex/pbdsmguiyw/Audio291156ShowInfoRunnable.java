/*
 * Runnable that ends an Audio291156 screen's pending lookup, clearing infoTask and pendingTrack,
 * and opens dialog 2 using only data the AudioItem already carries.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291156ShowInfoRunnable implements Runnable {
    final Audio291156 owner;
	final AudioItem item;

	Audio291156ShowInfoRunnable(Audio291156 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

    @Override
    public final void run()
    {
    	// Fills the same fields as the null case in Audio291156TrackInfoListener, but clears the pending track
    	// before setting them rather than after.
    	owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        // Artist, album and year are copied from the item rather than blanked, so this path still
        // shows any tags the playlist entry has.
        owner.trackInfoArtist = item.artist;
        owner.trackInfoAlbum = item.album;
        owner.trackInfoYear = item.year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
