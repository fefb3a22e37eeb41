package com.melnedex.pbdsmguiyw;

final class MetadataResultListener implements StreamMetadataFetcher.ResultListener {
  MetadataResultListener(Audio291207 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata) {
    owner.showMetadataResult(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the message on the owner; all other codes are ignored.
    switch (code) {
      case -3:
      case -1:
        owner.lastBadHtml = message;
        break;
    } 
  }
  
  final Audio291207 owner;
  
  final AudioItem item;
}
