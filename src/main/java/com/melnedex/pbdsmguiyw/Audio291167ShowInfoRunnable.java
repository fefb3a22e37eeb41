package com.melnedex.pbdsmguiyw;

/**
 * Shows dialog 2 with only the title and description, when the asset cannot be opened. The task
 * and the pending item are cleared before the fields are set.
 */
final class Audio291167ShowInfoRunnable
implements Runnable {
    final Audio291167 this$0;
    final AudioItem val$audioItem;

    Audio291167ShowInfoRunnable(Audio291167 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
