package com.velvivan.player;

final class StreamMetadataHandler implements StreamMetadataFetcher.ResultListener {
  final PlayerActivity owner;
  final AudioItem item;

  StreamMetadataHandler(PlayerActivity activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onError(String html, int code) {
    switch (code) {
      default:
        break;

      // Only codes -3 and -1 keep the html in lastBadHtml.
      case -3:
      case -1: 
        owner.lastBadHtml = html;
        break;
    }
  }

  @Override
  public final void onResult(StreamMetadata streamMetadata) {
    owner.showTrackInfo(item, streamMetadata);
  }
}
