/*
 * Fills the activity's track-info fields from one captured item and swaps dialog 3 for dialog 2,
 * without any fetched data. The spinner is stopped and clearTrackInfoState is called before any
 * field is set.
 */
package com.melnedex.pbdsmguiyw;

// Shows the track info dialog with only the item's own title and description
final class Audio291212ShowInfoRunnable implements Runnable
{
    final Audio291212 activity;
    final AudioItem currentStreamableObject;

    Audio291212ShowInfoRunnable(Audio291212 activity, AudioItem item)
    {
        this.activity = activity;
        currentStreamableObject = item;
    }

    @Override
    public final void run()
    {
        // The same steps as Audio291212TrackInfoListener, but without any fetched track info.
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        activity.clearTrackInfoState();
        activity.trackInfoTitle = currentStreamableObject.title;
        // Artist, album, year and shoutcast are always empty here.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = currentStreamableObject.description;
        // Called only once every field has been assigned, so it works from this item's values.
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
