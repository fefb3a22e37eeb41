/*
 * Finishes a tag lookup for one AudioItem on an Audio291117 screen by swapping progress dialog 3
 * for track-info dialog 2. Title and description come from the item, while artist, album and year
 * come from the TrackInfo when one arrived. The running task and the pending item are both
 * cleared, so nothing is left waiting once the dialog opens.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291117TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null track info still opens the dialog, with artist, album and year set to empty
        // strings instead of null.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, just before the dialog is
        // shown.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

    final Audio291117 audio;
    final AudioItem item;

    Audio291117TrackInfoListener(Audio291117 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
