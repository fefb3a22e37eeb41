package com.melnedex.pbdsmguiyw;

/**
 * On arrival of track info, replaces dialog 3 with dialog 2 and fills the trackInfo fields for the
 * bound item. A null result opens no dialog: Audio291167.TrackInfoErrorRunnable reports it.
 */
final class Audio291167TrackInfoListener
implements TrackInfoListener {
    final Audio291167 this$0;
    final AudioItem val$audioItem;

    Audio291167TrackInfoListener(Audio291167 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        if (trackInfo == null) {
            if (this.this$0.handler != null) {
                this.this$0.handler.post(new Audio291167.TrackInfoErrorRunnable(this.this$0, this.val$audioItem));
            }
            return;
        }
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before the pending item is cleared and showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
