/*
 * Opens the track info dialog for one AudioItem when no details were fetched. It closes dialog 3
 * and drops the running task. It fills the shared trackInfo fields from the item's title and
 * description, scrolls to the top and shows dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291141ShowInfoRunnable implements Runnable
{
    final Audio291141 audio;
    final AudioItem item;

    Audio291141ShowInfoRunnable(Audio291141 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // This is the same as the metadata path, but with every field except title and description
        // left empty.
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
}
