package com.melnedex.pbdsmguiyw;

final class Audio291205$18
    implements Runnable {

    @Override
    public final void run()
    {
        // Shows only the item's title and description, with every other field blank.
        audio.removeDialog(3);
        Audio291205.resetTrackInfo(audio);
        // Here the dialog is prepared before the fields are set, whereas Audio291205$17 prepares
        // it after updating the views.
        Audio291205.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio291205.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio291205 audio;
    final AudioItem item;

    Audio291205$18(Audio291205 audio291205, AudioItem audioitem)
    {
        super();
        audio = audio291205;
        item = audioitem;
    }
}
