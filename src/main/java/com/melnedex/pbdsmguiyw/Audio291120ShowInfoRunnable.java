/*
 * Runnable that resets the Audio291120 track-info state for one item and opens dialog 2 in place
 * of progress dialog 3.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Shows track details from the item alone. Artist, album, genre and comment are always blank.
 */
final class Audio291120ShowInfoRunnable implements Runnable
{
    final Audio291120 audio;
    final AudioItem item;

    Audio291120ShowInfoRunnable(final Audio291120 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        // The running lookup and the item being looked up are both cleared, so nothing counts as
        // pending once the dialog opens.
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // A freshly shown dialog starts scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
