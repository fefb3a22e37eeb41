/*
 * Callback for one AudioItem: when track details arrive it fills the Audio291126 track info fields
 * from the item and those details, prepares the view and shows it in a dialog.
 */
package com.melnedex.pbdsmguiyw;

final class TrackInfoReceiver implements TrackInfoListener
{
    final Audio291126 audio;
    final AudioItem item;
    TrackInfoReceiver(Audio291126 audio, AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);

        audio.createTrackInfoView();

        audio.trackInfoTitle=item.title;

        // Without details, artist, album and year are set to empty strings, so no values from an
        // earlier item remain.
        if (trackInfo!=null)
        {
            audio.trackInfoArtist=trackInfo.artist;
            audio.trackInfoAlbum=trackInfo.album;
            audio.trackInfoYear=trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist="";
            audio.trackInfoAlbum="";
            audio.trackInfoYear="";
        }

        audio.trackInfoShoutcast="";

        audio.trackInfoDescription=item.description;

        audio.prepareTrackInfoView();

        audio.showingTrackInfo=true;

        audio.removeTrackInfoDialog();

        audio.showDialog(2);
    }
}
