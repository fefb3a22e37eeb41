package com.melnedex.pbdsmguiyw;

final class Audio291205$17 implements TrackInfoListener {
    final Audio291205 audio;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio291205.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier track do not
        // carry over. The Shoutcast field is always cleared.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are filled before the dialog is shown, so it opens with the new values.
        Audio291205.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio291205.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    Audio291205$17(Audio291205 audio291205, AudioItem audioitem)
    {
        super();
        audio = audio291205;
        item = audioitem;
    }
}
