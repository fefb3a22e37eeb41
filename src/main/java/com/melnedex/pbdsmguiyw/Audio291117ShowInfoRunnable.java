package com.melnedex.pbdsmguiyw;

final class Audio291117ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio1.removeDialog(3);
        audio1.trackInfoTask = null;
        audio1.trackInfoItem = null;
        audio1.trackInfoTitle = item.title;
        // Everything except title and description is blanked, so values from an earlier track do
        // not remain.
        audio1.trackInfoArtist = "";
        audio1.trackInfoAlbum = "";
        audio1.trackInfoYear = "";
        audio1.trackInfoShoutcast = "";
        audio1.trackInfoDescription = item.description;
        audio1.trackInfoScrollY = 0;
        audio1.showingTrackInfo = true;
        audio1.showDialog(2);
    }

    final Audio291117 audio1;
    final AudioItem item;

    Audio291117ShowInfoRunnable(Audio291117 audio, AudioItem item)
    {
        audio1 = audio;
        this.item = item;
    }
}
