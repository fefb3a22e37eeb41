/*
 * Shows track information for an AudioItem that carries only a title and description. It blanks
 * the artist, album, year and Shoutcast fields, clears the pending fetch references, and swaps
 * dialog 3 for dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class ShowBasicTrackInfoRunnable implements Runnable {
    private final Audio291151 activity;
    private final AudioItem item;

    ShowBasicTrackInfoRunnable(final Audio291151 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        // Here the pending item is cleared right after the task, before the fields are filled.
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top instead of at the scroll position of a previous
        // track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
