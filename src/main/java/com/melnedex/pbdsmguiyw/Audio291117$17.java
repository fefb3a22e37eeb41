package com.melnedex.pbdsmguiyw;

final class Audio291117$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio1.removeDialog(3);
        audio1.trackInfoTask = null;
        audio1.trackInfoTitle = item.title;
        // A null track info still opens the dialog, with artist, album and year set to empty
        // strings instead of null.
        if (trackinfo != null)
        {
            audio1.trackInfoArtist = trackinfo.artist;
            audio1.trackInfoAlbum = trackinfo.album;
            audio1.trackInfoYear = trackinfo.year;
        } else
        {
            audio1.trackInfoArtist = "";
            audio1.trackInfoAlbum = "";
            audio1.trackInfoYear = "";
        }
        audio1.trackInfoShoutcast = "";
        audio1.trackInfoDescription = item.description;
        audio1.trackInfoScrollY = 0;
        audio1.showingTrackInfo = true;
        audio1.trackInfoItem = null;
        audio1.showDialog(2);
    }

    final Audio291117 audio1;
    final AudioItem item;

    Audio291117$17(Audio291117 audio291117, AudioItem audioitem)
    {
        audio1 = audio291117;
        item = audioitem;
    }
}
