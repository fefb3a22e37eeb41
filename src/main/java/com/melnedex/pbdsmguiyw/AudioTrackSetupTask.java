package com.melnedex.pbdsmguiyw;

/**
 * Keeps its own item, so the title and description shown are those of the item given at
 * construction.
 */
final class AudioTrackSetupTask implements Runnable {

    final Audio291160 audio;
    final AudioItem item;

    AudioTrackSetupTask (Audio291160 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run () {
        // No track info available, so show the item's own title and
        // description with the other fields left empty.
        audio.removeDialog (3);
        audio.clearTrackInfo ();
        audio.refreshTrackInfo ();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
