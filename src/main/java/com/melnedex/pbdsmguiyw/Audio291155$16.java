package com.melnedex.pbdsmguiyw;

/**
 * Forwards metadata results for the item captured when this listener was made.
 */
final class Audio291155$16 implements MetadataTask.ResultListener {

  @Override
  public final void onResult(StreamMetadata sm)
  {
    audio.updateTrackInfoUI(item, sm);
  }

  Audio291155$16 (Audio291155 audio, AudioItem item) {

    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errCode)
  {
    // Only codes -3 and -1 record the URL in lastBadHtml. Every other code is dropped.
    switch (errCode) {
      case -3:
      case -1:
        audio.lastBadHtml = url;
        break;
      default:
        break;
    }
  }

  private final Audio291155 audio;
  private final AudioItem item;
}
