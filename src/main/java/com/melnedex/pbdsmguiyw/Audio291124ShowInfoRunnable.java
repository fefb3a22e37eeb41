/*
 * Runnable that opens the Audio291124 track-info dialog without any fetched tags. It replaces
 * progress dialog 3 with dialog 2, clears the metadata task and gettingTrackInfoItem, and fills
 * only the title and description from the item.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291124ShowInfoRunnable implements Runnable {
    final Audio291124 activity;
    final AudioItem item;

    Audio291124ShowInfoRunnable(final Audio291124 theOwner,
                   final AudioItem theItem) {
        this.activity = theOwner;
        this.item = theItem;
    }

    @Override
    public final void run() {
        // Shows track info with only the item's title and description, the same as the null-info
        // case of the track-info listener.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll resets so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
