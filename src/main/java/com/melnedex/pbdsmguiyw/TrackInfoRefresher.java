/*
 * Runnable that closes dialog 3 and fills the Audio291132 track-info fields from an AudioItem.
 * Only its title and description are used, and the other fields are blanked. It then clears the
 * pending task and item and opens dialog 2.
 */
package com.melnedex.pbdsmguiyw;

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
        audio.trackInfoTask=null;
        audio.pendingTrackInfoItem=null;
        audio.trackInfoTitle=item.title;
        audio.trackInfoArtist="";
        audio.trackInfoAlbum="";
        audio.trackInfoYear="";
        audio.trackInfoShoutcast="";
        audio.trackInfoDescription=item.description;
        // Reset so dialog 2 starts unscrolled.
        audio.trackInfoScrollY=0;
        audio.showingTrackInfo=true;
        audio.showDialog(2);
    }
}
