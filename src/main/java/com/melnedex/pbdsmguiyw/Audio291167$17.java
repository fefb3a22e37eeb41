package com.melnedex.pbdsmguiyw;

/**
 * On arrival of track info, replaces dialog 3 with dialog 2 and fills the trackInfo fields for the
 * bound item.
 */
final class Audio291167$17
implements TrackInfoListener {
    final Audio291167 this$0;
    final AudioItem val$audioItem;

    Audio291167$17(Audio291167 audio291167, AudioItem audioItem) {
        this.this$0 = audio291167;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio291167.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still shows the dialog. Artist, album and year are blanked so values from
        // an earlier item are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio291167.access$4900(this.this$0);
        // Set before access$5300 and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        Audio291167.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
