package com.melnedex.pbdsmguiyw;

/**
 * Shows dialog 2 after removing dialog 3. Title and description always come from the item. A null
 * info leaves artist, album and year empty.
 */
final class AudioInfoCallback implements TrackInfoListener {

    final Audio291160 audio;
    final AudioItem item;

    AudioInfoCallback (Audio291160 audio, AudioItem item) {
        super ();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded (TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo ();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        audio.showDialog(2);
    }

}
