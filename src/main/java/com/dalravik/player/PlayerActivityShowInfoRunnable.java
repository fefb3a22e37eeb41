/*
 * Runnable that opens dialog 2 for one audio item using only the item's title and description, and
 * sets showingTrackInfo first.
 */
package com.dalravik.player;

final class PlayerActivityShowInfoRunnable
implements Runnable
{
  final PlayerActivity this$0;
  final AudioItem itemPendingTrackInfo;

  PlayerActivityShowInfoRunnable(PlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    itemPendingTrackInfo = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    PlayerActivity.access$5100(this$0);
    PlayerActivity.access$5300(this$0);
    this$0.trackInfoTitle = itemPendingTrackInfo.title;
    // Artist, album, year and shoutcast have no source on this path, so they are blanked rather
    // than left over from an earlier item.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = itemPendingTrackInfo.description;
    PlayerActivity.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
