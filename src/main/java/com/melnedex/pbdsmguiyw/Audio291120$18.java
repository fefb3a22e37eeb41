package com.melnedex.pbdsmguiyw;

/**
 * Shows track details from the item alone. Artist, album, genre and comment are always blank.
 */
final class Audio291120ShowTrackRunnable implements Runnable
{
    final Audio291120 audio;
    final AudioItem item;

    Audio291120ShowTrackRunnable(final Audio291120 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio291120.access$5100(this.audio);
        Audio291120.access$5300(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio291120.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
