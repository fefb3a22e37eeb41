/*
 * Callback that fills the activity's track-info fields for one pending audio item from a looked-up
 * TrackInfo, then opens dialog 2. Title and description always come from the item, artist, album
 * and year from the TrackInfo when one is given, and shoutcast is always blanked.
 */
package com.dalravik.player;

final class PlayerActivityTrackInfoListener
implements TrackInfoListener
{
  final PlayerActivity this$0;
  final AudioItem itemPendingTrackInfo;

  PlayerActivityTrackInfoListener(PlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    itemPendingTrackInfo = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    PlayerActivity.access$5100(this$0);
    this$0.trackInfoTitle = itemPendingTrackInfo.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result still opens the dialog, with these three fields as empty strings instead of
      // values from a previous lookup.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = itemPendingTrackInfo.description;
    PlayerActivity.access$4900(this$0);
    this$0.showingTrackInfo = true;
    // Here access$5300 runs after showingTrackInfo is set to true, whereas the show-info runnable
    // calls it before the fields are filled.
    PlayerActivity.access$5300(this$0);
    this$0.showDialog(2);
  }
}
