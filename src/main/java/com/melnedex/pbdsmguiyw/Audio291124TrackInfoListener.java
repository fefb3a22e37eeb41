/*
 * Completes a tag lookup for one AudioItem on an Audio291124 screen. A null TrackInfo ends with an
 * error toast and no dialog. A real one fills the track-info fields, preferring the tag's title,
 * and opens dialog 2. On both paths metadataTask and gettingTrackInfoItem end up null.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291124TrackInfoListener implements TrackInfoListener {
    final Audio291124 activity;
    final AudioItem item;

    Audio291124TrackInfoListener(final Audio291124 theOwner, final AudioItem theItem) {
        this.activity = theOwner;
        this.item = theItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo theInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        // A file whose tags cannot be read opens no dialog: the item could not be got.
        if (theInfo == null) {
            // The pending item is cleared on the failure path as well, so the item is no longer
            // marked as being looked up.
            this.activity.gettingTrackInfoItem = null;
            this.activity.showToast(this.activity.getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // An empty title tag falls back to the item's own title. The description always comes
        // from the item.
        this.activity.trackInfoTitle = theInfo.title.length() > 0 ? theInfo.title : this.item.title;
        this.activity.trackInfoArtist = theInfo.artist;
        this.activity.trackInfoAlbum = theInfo.album;
        this.activity.trackInfoYear = theInfo.year;
        // The stream status text is always blank for a tag lookup.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
