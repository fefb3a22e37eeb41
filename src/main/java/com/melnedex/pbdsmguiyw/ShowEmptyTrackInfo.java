package com.melnedex.pbdsmguiyw;

/**
 * Does the same as ShowTrackInfoHandler with null info, but as a Runnable. Here the pending item
 * is cleared before the fields are filled.
 */
final class ShowEmptyTrackInfo implements Runnable {
    final Audio291139 owner;
    final AudioItem item;

    ShowEmptyTrackInfo(Audio291139 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingTrackItem = null;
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
