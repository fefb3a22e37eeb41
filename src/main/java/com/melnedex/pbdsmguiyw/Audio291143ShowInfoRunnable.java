/*
 * Opens the track info dialog for one AudioItem with only its title and description. It closes
 * dialog 3, clears the task and gettingTrackInfo, blanks artist, album, year and shoutcast,
 * scrolls to the top and shows dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291143ShowInfoRunnable implements Runnable {
    final Audio291143 audio;
    final AudioItem item;

    Audio291143ShowInfoRunnable(final Audio291143 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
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
