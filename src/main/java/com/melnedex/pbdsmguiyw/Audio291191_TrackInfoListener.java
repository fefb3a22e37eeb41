/*
 * Receives the track-info result for one AudioItem and fills the Audio291191 track-info fields
 * before closing dialog 3 and opening dialog 2. Artist, album and year come from the result, or
 * are empty strings when it is null. Title and description always come from the item, and the
 * shoutcast field is always blanked.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291191_TrackInfoListener implements TrackInfoListener
{
    Audio291191_TrackInfoListener(Audio291191 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's own title and description.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is set.
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio291191 outer;
}
