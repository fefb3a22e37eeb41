package com.melnedex.pbdsmguiyw;

final class TrackInfoCallback implements TrackInfoListener {

    private final Audio291215 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio291215 audio291215, AudioItem audioitem) {
        activity = audio291215;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are reset, and dialog 2 is shown only after the
        // views are refreshed. A null trackinfo leaves artist, album and year blank.
        activity.removeDialog(3);
        Audio291215.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio291215.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio291215.hideTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
