package com.melnedex.pbdsmguiyw;

final class Audio291141$17 implements TrackInfoListener
{
    final Audio291141 this$0;
    final AudioItem val$item;

    Audio291141$17(Audio291141 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // clearTrackInfo must run before the fields are set, or it would wipe them.
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo leaves artist, album and year empty instead of null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Values are refreshed before showDialog so the dialog shows this track rather than the
        // last one.
        this$0.refreshDialogValues();
        this$0.showingTrackInfo = true;
        this$0.clearLastWhatText();
        this$0.showDialog(2);
    }
}
