package com.melnedex.pbdsmguiyw;

final class Audio291143$18 implements Runnable {
    final Audio291143 audio;
    final AudioItem item;

    Audio291143$18(final Audio291143 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio291143.access$5100(audio);
        Audio291143.access$5300(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio291143.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
