/*
 * Fallback runnable for an Audio291147 screen that opens dialog 2 from the AudioItem alone. It
 * ends the pending lookup, copies the title and description, blanks the tag and shoutcast fields
 * and zeroes the scroll offset.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291147ShowInfoRunnable implements Runnable {

    final Audio291147 audio;
    final AudioItem item;

    Audio291147ShowInfoRunnable(Audio291147 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Shows the track info dialog without track details.
    @Override
    public final void run() {
        // Unlike the lookup listener, the pending item is cleared right after the task, before
        // the title and description are set.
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
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
