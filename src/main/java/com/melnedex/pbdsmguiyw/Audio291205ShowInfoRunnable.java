/*
 * Runnable that fills an Audio291205's trackInfo fields from one AudioItem alone and opens dialog
 * 2. It clears infoTask and pendingItem, sets the scroll offset to 0 and sets showingTrackInfo
 * before showDialog(2), so the dialog is prepared from values that are already in place.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291205ShowInfoRunnable
    implements Runnable {

    @Override
    public final void run()
    {
        // Shows only the item's title and description, with every other field blank.
        audio.removeDialog(3);
        audio.infoTask = null;
        // Here the pending item is cleared before the fields are set, whereas Audio291205TrackInfoListener
        // clears it after resetting the scroll position.
        audio.pendingItem = null;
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

    final Audio291205 audio;
    final AudioItem item;

    Audio291205ShowInfoRunnable(Audio291205 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
