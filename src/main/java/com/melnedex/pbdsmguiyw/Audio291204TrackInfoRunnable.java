/*
 * Shows track info with no lookup result: it dismisses dialog 3, clears the task and pending item,
 * and opens dialog 2 with only the item's title and description.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291204TrackInfoRunnable implements Runnable {

    final Audio291204 owner;
    final AudioItem item;

    Audio291204TrackInfoRunnable(Audio291204 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        // These are the same empty strings the listener sets for a null result.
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
