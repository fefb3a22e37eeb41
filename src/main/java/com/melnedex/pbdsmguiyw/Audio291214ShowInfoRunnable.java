/*
 * Opens dialog 2 for one captured item when no fetched track info is used, after clearing the
 * activity's task and pending-item references.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291214ShowInfoRunnable implements Runnable {

    final Audio291214 owner;
    final AudioItem   item;

    Audio291214ShowInfoRunnable(Audio291214 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's own title and description. Artist, album, year and
        // shoutcast are cleared.
        owner.removeDialog(3);
        // Both references are dropped before the fields are set, so neither still points at this
        // request when the dialog opens.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        // Resetting the scroll position makes the dialog open at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
