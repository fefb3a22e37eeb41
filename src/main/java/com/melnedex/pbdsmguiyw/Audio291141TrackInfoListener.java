package com.melnedex.pbdsmguiyw;

final class Audio291141TrackInfoListener implements TrackInfoListener
{
    final Audio291141 this$0;
    final AudioItem val$item;

    Audio291141TrackInfoListener(Audio291141 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // The task has finished, so it is let go before the fields are set.
        this$0.trackInfoTask = null;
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
        // The description opens scrolled to the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
