/*
 * Handles a finished track-info lookup for one AudioItem. It closes dialog 3, clears the pending
 * task, fills the screen's trackInfo fields from the result and the item, and then opens dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291110TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

    final Audio291110 audio;
    final AudioItem item;

    Audio291110TrackInfoListener(Audio291110 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
