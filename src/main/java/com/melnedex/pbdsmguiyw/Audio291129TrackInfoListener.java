/*
 * Listener that takes a fetched TrackInfo, closes dialog 3, fills the owner's track-info fields
 * from the item and the info, then clears the pending item and opens dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291129TrackInfoListener implements TrackInfoListener {
    final Audio291129 owner;
    final AudioItem item;

    Audio291129TrackInfoListener(final Audio291129 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;

        this.owner.trackInfoTitle = this.item.title;

        // A null info leaves artist, album and year blank, so a failed lookup still shows the
        // item's own title and description.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The status section shows a file's bitrate when it is known, and is cleared otherwise.
        this.owner.trackInfoShoutcast = info != null && info.bitrate > 0
                ? this.owner.getString(R.string.metadata_bitrate, info.bitrate) : "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;

        // The pending item is cleared just before the dialog opens, ending this request.
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
