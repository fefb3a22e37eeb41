/*
 * Passes a metadata result for one AudioItem to Audio291143.showTrackInfo. On error codes -1 or -3
 * only, it stores the returned string in lastBad7Html; other codes are ignored.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291143MetadataListener implements MetadataTask.ResultListener {
    final Audio291143 audio;
    final AudioItem item;

    Audio291143MetadataListener(final Audio291143 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onError(final String url, final int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                audio.lastBad7Html = url;
                break;
        }
    }
    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
}
