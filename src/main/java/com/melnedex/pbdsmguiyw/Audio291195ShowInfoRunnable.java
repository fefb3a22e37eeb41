/*
 * Shows the track info dialog for an AudioItem from fields the item already carries, with no
 * lookup. The activity's trackInfo fields are all written before showDialog(2), so they are in
 * place when that dialog is shown.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291195ShowInfoRunnable implements Runnable {
    final Audio291195 audio;
    final AudioItem item;

    Audio291195ShowInfoRunnable(Audio291195 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description. Unlike the
     * listener, it clears the pending item before the fields are set.
     */
    @Override
	public final void run() {
        audio.removeDialog(3);
        audio.pendingInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Starts the dialog at scroll offset 0 rather than any offset left from an earlier
        // display.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
