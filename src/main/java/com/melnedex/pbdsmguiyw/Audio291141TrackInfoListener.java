/*
 * Takes a TrackInfo result for one AudioItem and shows it on Audio291141. It swaps dialog 3 for
 * dialog 2 after filling the shared trackInfo fields. Title and description come from the item,
 * while artist, album and year come from the result.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291141TrackInfoListener implements TrackInfoListener
{
    final Audio291141 audio;
    final AudioItem item;

    Audio291141TrackInfoListener(Audio291141 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // The task has finished, so it is let go before the fields are set.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty instead of null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path whatever the result holds, so an older value
        // never shows.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The description opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
