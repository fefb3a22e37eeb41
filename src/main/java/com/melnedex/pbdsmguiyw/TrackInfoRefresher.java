package com.melnedex.pbdsmguiyw;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is blanked.
 */
final class TrackInfoRefresher implements Runnable {
    final Audio291132 audio;
    final AudioItem item;
    TrackInfoRefresher(Audio291132 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoDisplay();
        audio.dismissTrackInfoDialog();
        audio.trackTitle=item.title;
        audio.trackArtist="";
        audio.trackAlbum="";
        audio.trackYear="";
        audio.trackShoutcast="";
        audio.trackDescription=item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo=true;
        audio.showDialog(2);
    }
}
