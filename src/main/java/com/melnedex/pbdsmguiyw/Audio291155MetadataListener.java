/*
 * Connects a MetadataTask to one Audio291155 screen and one AudioItem. Success goes to
 * showTrackInfo. An error clears trackInfoTask and pendingItem at once, then closes dialog 3 and
 * shows the web_page_metadata_na toast from a runnable posted on the screen's handler.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Forwards metadata results for the item captured when this listener was made. A failed lookup
 * shows one result: the toast from onError, not the dialog as well.
 */
final class Audio291155MetadataListener implements MetadataTask.ResultListener {

  @Override
  public final void onMetadata(StreamMetadata sm)
  {
    // After onError the task still hands over StreamMetadata.empty(); the toast has then been
    // shown, so the dialog is not opened.
    if (sm != StreamMetadata.empty()) {
      audio.showTrackInfo(item, sm);
    }
  }

  Audio291155MetadataListener (Audio291155 audio, AudioItem item) {

    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errCode)
  {
    // Only codes -3 and -1 record the URL in lastBadHtml, so the next request for it is not
    // retried.
    switch (errCode) {
      case -3:
      case -1:
        audio.lastBadHtml = url;
        break;
      default:
        break;
    }
    // The view work is posted to the handler because this callback need not run on the
    // main thread.
    audio.trackInfoTask = null;
    audio.pendingItem = null;
    // With no handler nothing is posted, so dialog 3 stays open and no toast appears, though the
    // fields above are already cleared.
    if (audio.handler != null)
    {
      audio.handler.post(new Runnable() {
          @Override
          public void run() {
            audio.removeDialog(3);
            // The toast names the item by its title, or by its uri when the title is null or
            // empty; with no item the name stays empty.
            String name = "";
            if (item != null) {
              name = item.title;
              if (name == null || name.length() <= 0) {
                name = item.uri;
              }
            }
            audio.showToast(audio.getString(R.string.web_page_metadata_na, name));
        }});
    }
  }

  private final Audio291155 audio;
  private final AudioItem item;
}
