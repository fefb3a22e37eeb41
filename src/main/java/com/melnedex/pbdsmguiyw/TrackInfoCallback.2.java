package com.melnedex.pbdsmguiyw;

/**
 * Fills the track info fields for one item and shows dialog 2 once the info arrives.
 */
final class TrackInfoCallback implements TrackInfoListener {
    private final Audio291151 activity;
    private final AudioItem item;

    TrackInfoCallback(final Audio291151 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Prepared only after every field is filled and the views are refreshed.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
