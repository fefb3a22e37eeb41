/*
 * Shows the track-info dialog for one AudioItem: it closes dialog 3, clears the pending track-info
 * request, copies the item's title and description, blanks the other info fields, resets scrolling
 * and opens dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291110ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio291110 audio;
    final AudioItem item;

    Audio291110ShowInfoRunnable(Audio291110 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
