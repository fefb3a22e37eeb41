/*
 * Copies a finished track-info lookup into the owner's fields, then swaps dialog 3 for dialog 2.
 * Title and description always come from the item, while artist, album and year come from the
 * result.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291204TrackInfoListener implements TrackInfoListener {

    final Audio291204 owner;
    final AudioItem item;

    Audio291204TrackInfoListener(Audio291204 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {

        owner.removeDialog(3);

        // Drops the owner's reference to the task that just finished.
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;

        if (result != null) {

            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;

        } else {

            // A null result gives empty strings, not nulls, so the dialog always sees strings.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Resets the saved scroll offset to zero for the new info.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.pendingTrackItem = null;

        owner.showDialog(2);
    }
}
