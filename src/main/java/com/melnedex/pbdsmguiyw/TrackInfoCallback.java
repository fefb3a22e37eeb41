package com.melnedex.pbdsmguiyw;

/**
 * Fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio291132 audio;
    final AudioItem item;
    TrackInfoCallback(Audio291132 audio,AudioItem item) {
        this.audio=audio;
        this.item=item;
    }
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.clearTrackInfoDisplay();
        audio.trackTitle=item.title;
        if(ti!=null) {
            audio.trackArtist = ti.artist;
            audio.trackAlbum = ti.album;
            audio.trackYear = ti.year;
        } else {
            audio.trackArtist="";
            audio.trackAlbum="";
            audio.trackYear="";
        }
        audio.trackShoutcast="";
        audio.trackDescription=item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo=true;
        audio.dismissTrackInfoDialog();
        audio.showDialog(2);
    }
}
