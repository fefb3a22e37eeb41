/*
 * Completes a track info lookup on an Audio291147 screen for the AudioItem given at construction.
 * It drops trackInfoTask, takes artist, album and year from the TrackInfo when there is one, keeps
 * title and description from the item, and clears pendingTrackItem only after every field is set.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291147TrackInfoListener implements TrackInfoListener {

    final Audio291147 audio;
    final AudioItem item;

    Audio291147TrackInfoListener(Audio291147 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. With no track details, artist, album and year
     * become empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";    	
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Zeroed so the new dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}
