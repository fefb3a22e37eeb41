/*
 * Completes a tag lookup for one AudioItem on an Audio291120 screen by replacing progress dialog 3
 * with track-info dialog 2. Title and description always come from the item, and artist, album and
 * year come from the TrackInfo when one arrived. Both the lookup task and the gettingTrackInfo
 * item end up null, so the activity no longer treats the item as pending.
 */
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
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;

        // Missing info leaves the artist, album and year empty rather than null.
        if (info != null)
        {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The comment is always cleared; the description always comes from the item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        // Set before showDialog(2), which is the last step.
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackInfo = null;
        this.audio.showDialog(2);
    }
}
