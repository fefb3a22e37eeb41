package com.melnedex.pbdsmguiyw;

final class Audio291124$17 implements TrackInfoListener {
    final Audio291124 activity;
    final AudioItem item;

    Audio291124$17(final Audio291124 theOwner, final AudioItem theItem) {
        this.activity = theOwner;
        this.item = theItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo theInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // With no info the fields get empty strings, never null. Title and description always come
        // from the item.
        if (theInfo != null) {
            this.activity.trackInfoArtist = theInfo.artist;
            this.activity.trackInfoAlbum = theInfo.album;
            this.activity.trackInfoYear = theInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
