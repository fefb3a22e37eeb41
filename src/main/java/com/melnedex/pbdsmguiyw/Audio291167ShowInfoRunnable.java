/*
 * Closes dialog 3 and opens dialog 2 on an Audio291167, filling its track-info fields from the
 * bound AudioItem alone. Title and description come from the item, while artist, album, year and
 * the shoutcast text are set to empty strings. The scroll offset is reset to 0 and
 * showingTrackInfo is set to true before showDialog(2) runs, so the dialog is recorded as open.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Shows dialog 2 with only the title and description, when the asset cannot be opened. The task
 * and the pending item are cleared before the fields are set.
 */
final class Audio291167ShowInfoRunnable
implements Runnable {
    final Audio291167 audio;
    final AudioItem item;

    Audio291167ShowInfoRunnable(Audio291167 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
