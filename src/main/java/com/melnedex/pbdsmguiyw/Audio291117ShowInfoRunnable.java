/*
 * Runnable that opens the Audio291117 track-info dialog from an AudioItem alone. It closes
 * progress dialog 3, clears the lookup task and item, fills title and description from the item,
 * then shows dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291117ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Everything except title and description is blanked, so values from an earlier track do
        // not remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // A newly opened dialog starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio291117 audio;
    final AudioItem item;

    Audio291117ShowInfoRunnable(Audio291117 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
