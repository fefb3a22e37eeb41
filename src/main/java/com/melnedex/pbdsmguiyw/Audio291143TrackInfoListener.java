/*
 * Fills Audio291143's track info fields from a TrackInfo result and the AudioItem, then swaps
 * dialog 3 for dialog 2. With a null result, artist, album and year become empty strings rather
 * than null.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291143TrackInfoListener implements TrackInfoListener {
    final Audio291143 audio;
    final AudioItem item;

    Audio291143TrackInfoListener(final Audio291143 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // This is cleared only after all fields are set, just before the dialog opens.
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
