/*
 * Runnable that fills the owner's track-info fields from the item alone, with artist, album, year
 * and status text blank, resets the scroll and opens dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291129ShowInfoRunnable implements Runnable {
    final Audio291129 owner;
    final AudioItem item;

    Audio291129ShowInfoRunnable(final Audio291129 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing the task and the pending item ends the request, so nothing is left to deliver a
        // later result.
        this.owner.trackInfoTask = null;

        this.owner.pendingTrackInfoItem = null;

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
