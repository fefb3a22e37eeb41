/*
 * Takes the result of a track-info fetch for one captured item, turns it into the activity's
 * track-info fields, then swaps dialog 3 for dialog 2. Artist, album and year come from the
 * result; everything else is taken from the item or blanked.
 */
package com.melnedex.pbdsmguiyw;

// Shows the track info dialog once the track info has been fetched
final class Audio291212TrackInfoListener implements TrackInfoListener
{
    final Audio291212 activity;
    final AudioItem currentStreamableObject;

    Audio291212TrackInfoListener(Audio291212 activity, AudioItem item)
    {
        this.activity = activity;
        currentStreamableObject = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        // Title and description are taken from the item, so they still show when the fetch
        // returned nothing.
        activity.trackInfoTitle = currentStreamableObject.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blank on every path of this listener.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = currentStreamableObject.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        // This runs after the fields are updated and showingTrackInfo is set, whereas
        // Audio291212ShowInfoRunnable calls it before setting any field.
        activity.clearTrackInfoState();
        activity.showDialog(2);
    }
}
