package com.melnedex.pbdsmguiyw;

/**
 * Fills the owner's track info fields and then shows dialog 2 in place of dialog 3.
 */
final class ShowTrackInfoHandler implements TrackInfoListener {
    final Audio291139 owner;
    final AudioItem item;

    ShowTrackInfoHandler(Audio291139 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        // The title tag is shown, or the item's title when there is none. With no info, artist,
        // album and year come from the playlist item itself.
        this.owner.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = this.item.artist;
            this.owner.trackInfoAlbum = this.item.album;
            this.owner.trackInfoYear = this.item.year;
        }

        // Always cleared here, even when info is present.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Every field is set before the scroll reset and before showDialog(2).
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
