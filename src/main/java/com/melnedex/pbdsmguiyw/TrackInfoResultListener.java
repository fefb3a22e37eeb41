/*
 * Callback for a finished track info lookup. It closes dialog 3, clears the owner's pending task
 * and item, copies the tags (or blanks) into the owner's track info fields, and opens dialog 2
 * with scrolling reset to the top.
 */
package com.melnedex.pbdsmguiyw;

final class TrackInfoResultListener implements TrackInfoListener {
    final Audio291130 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio291130 context, AudioItem item) {
        owner = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        // An empty or missing title tag falls back to the item's own title.
        owner.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
