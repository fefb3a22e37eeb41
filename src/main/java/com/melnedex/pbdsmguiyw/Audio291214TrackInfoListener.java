/*
 * Turns a finished track-info fetch for one captured item into the Audio291214 track-info fields
 * and swaps dialog 3 for dialog 2. It also releases the activity's task and pending-item
 * references: the task first, and the pending item just before the dialog opens.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291214TrackInfoListener implements TrackInfoListener {

    final Audio291214 owner;
    final AudioItem   item;

    Audio291214TrackInfoListener(Audio291214 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.trackInfoTask = null;

        // Title and description always come from the item, never from trackInfo.
        owner.trackInfoTitle       = item.title;
        // A null trackInfo blanks artist, album and year, so values from a previous item are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist      = trackInfo.artist;
            owner.trackInfoAlbum       = trackInfo.album;
            owner.trackInfoYear        = trackInfo.year;
        }
        else {
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
        }
        // Shoutcast is blanked on both branches.
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before the scroll position is reset and the dialog shown, so it
        // displays this item from the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
