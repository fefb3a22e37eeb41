/*
 * Runnable that closes dialog 3 and opens dialog 2, showing only the item's own title and
 * description: it blanks the artist, album, year and shoutcast fields, resets the scroll position,
 * and drops the pending task and item.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291191_ShowInfoRunnable implements Runnable
{
    Audio291191_ShowInfoRunnable(Audio291191 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio291191 outer;
}
