package com.melnedex.pbdsmguiyw;

final class ShowTrackInfoTask implements Runnable {

    private final Audio291215 activity;
    private final AudioItem item;

    ShowTrackInfoTask(Audio291215 audio291215, AudioItem audioitem) {
        activity = audio291215;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio291215.clearTrackInfoState(activity);
        Audio291215.hideTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // These fields are blanked so nothing from an earlier track is shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio291215.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
