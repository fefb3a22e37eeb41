package com.melnedex.pbdsmguiyw;

final class Audio291143$17 implements TrackInfoListener {
    final Audio291143 audio;
    final AudioItem item;

    Audio291143$17(final Audio291143 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        Audio291143.access$5100(audio);
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio291143.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio291143.access$5300(audio);
        audio.showDialog(2);
    }
}
