package com.melnedex.pbdsmguiyw;

final class Audio291141ShowInfoRunnable implements Runnable
{
    final Audio291141 this$0;
    final AudioItem val$item;

    Audio291141ShowInfoRunnable(Audio291141 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // This is the same as the metadata path, but with every field except title and description
        // left empty.
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
