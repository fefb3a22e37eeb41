package com.melnedex.pbdsmguiyw;

final class Audio291117TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio1.removeDialog(3);
        audio1.trackInfoTask = null;
        audio1.trackInfoTitle = item.title;
        // A null track info still opens the dialog, with artist, album and year set to empty
        // strings instead of null.
        if (info != null)
        {
            audio1.trackInfoArtist = info.artist;
            audio1.trackInfoAlbum = info.album;
            audio1.trackInfoYear = info.year;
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

    Audio291117TrackInfoListener(Audio291117 audio, AudioItem item)
    {
        audio1 = audio;
        this.item = item;
    }
}
