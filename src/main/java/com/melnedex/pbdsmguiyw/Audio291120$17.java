package com.melnedex.pbdsmguiyw;

final class Audio291120TrackInfoListener implements TrackInfoListener
{
    final Audio291120 audio;
    final AudioItem item;

    Audio291120TrackInfoListener(final Audio291120 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown for the same item.
        this.audio.removeDialog(3);
        Audio291120.access$5100(this.audio);
        this.audio.trackTitle = this.item.title;

        // Missing info leaves the artist, album and genre empty rather than null.
        if (info != null)
        {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackGenre = info.genre;
        }
        else
        {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }

        // The comment is always cleared; the description always comes from the item.
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio291120.access$4900(this.audio);
        // Set before showDialog(2), which is the last step.
        this.audio.showingTrackInfo = true;
        Audio291120.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
