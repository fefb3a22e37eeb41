/*
 * Callback bound to one Audio291167 and one AudioItem that turns a track-info result into the
 * fields read by dialog 2. For a non-null result, artist, album and year come from the TrackInfo
 * and title and description come from the item. The shoutcast text and scroll offset are cleared,
 * and then dialog 3 is swapped for dialog 2.
 */
package com.melnedex.pbdsmguiyw;

/**
 * On arrival of track info, replaces dialog 3 with dialog 2 and fills the trackInfo fields for the
 * bound item. A null result opens no dialog: Audio291167.TrackInfoErrorRunnable reports it.
 */
final class Audio291167TrackInfoListener
implements TrackInfoListener {
    final Audio291167 audio;
    final AudioItem item;

    Audio291167TrackInfoListener(Audio291167 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        if (trackInfo == null) {
            if (this.audio.handler != null) {
                // The error runnable is posted rather than run here, so it runs on the handler's
                // thread. With no handler, a null result leaves dialog 3 and the lookup fields as
                // they were.
                this.audio.handler.post(new Audio291167.TrackInfoErrorRunnable(this.audio, this.item));
            }
            return;
        }
        // On this path the lookup has succeeded, so the progress dialog and the task reference are
        // dropped before any field is written.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = trackInfo.artist;
        this.audio.trackInfoAlbum = trackInfo.album;
        this.audio.trackInfoYear = trackInfo.year;
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set before the pending item is cleared and showDialog(2) runs.
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}
