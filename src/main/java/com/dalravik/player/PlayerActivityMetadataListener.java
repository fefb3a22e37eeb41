/*
 * Handles stream-info callbacks for one pending audio item: metadata is passed with that item to
 * the activity, and two error codes store the returned HTML on it.
 */
package com.dalravik.player;

final class PlayerActivityMetadataListener
implements StreamInfoTask.Listener
{
  final PlayerActivity this$0;
  final AudioItem itemPendingTrackInfo;

  PlayerActivityMetadataListener(PlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    itemPendingTrackInfo = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    PlayerActivity.access$3100(this$0, itemPendingTrackInfo, metadata);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only -3 and -1 fall through to set lastBadHtml; any other code returns and leaves the
    // previous value in place.
    switch (code)
    {
    default: 
      return;
    case -3: 
    case -1: 
      this$0.lastBadHtml = html;
    }
  }
}
