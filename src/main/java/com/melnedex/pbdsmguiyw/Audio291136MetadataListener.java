/*
 * Receives the outcome of a MetadataTask for one AudioItem and applies it to the Audio291136
 * activity. A result, even a null one, ends the pending load and opens the track info through
 * showTrackInfo. An error only stores the response message in lastBadHtml.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291136MetadataListener implements MetadataTask.ResultListener {
    final Audio291136 outer;
    final AudioItem item;

    Audio291136MetadataListener(final Audio291136 activity,
                   final AudioItem item) {
      outer = activity;
      this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata mdata) {
      boolean error = false;
      StreamMetadata result = mdata;
      // The loader reference is dropped on every result, null or not. onError leaves it set.
      outer.trackInfoLoader = null;

      // A null result is replaced by the empty metadata so showTrackInfo always gets an object.
      // The URI is then kept in lastBadHtml so isNewHtml skips it next time.
      if (result == null) {
        result = StreamMetadata.empty();
        error = true;
      }

      outer.showTrackInfo(item, result);

      if (error) {
        outer.lastBadHtml = item.uri;
      }
    }

    @Override
    public final void onError(final String errorRespMsg,
                              final int errorId) {
      // Only error ids -3 and -1 keep the response message. Other errors are ignored.
      switch (errorId) {
        case -3:
        case -1:
          // errorRespMsg is stored as given, even when it is null.
          outer.lastBadHtml = errorRespMsg;
          break;
      }
    }
  }
