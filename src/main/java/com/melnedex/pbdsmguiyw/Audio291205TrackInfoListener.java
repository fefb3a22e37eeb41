/*
 * TrackInfoListener for one AudioItem that copies a TrackInfo result into an Audio291205's
 * trackInfo fields and then opens dialog 2. The item supplies the title and description, and the
 * result supplies artist, album and year when it is present. infoTask is cleared first and
 * pendingItem last, just before the dialog is shown.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291205TrackInfoListener implements TrackInfoListener {
    final Audio291205 audio;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier track do not
        // carry over. The Shoutcast field is always cleared.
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
        // The scroll position is reset before the dialog is shown, so it opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    Audio291205TrackInfoListener(Audio291205 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
