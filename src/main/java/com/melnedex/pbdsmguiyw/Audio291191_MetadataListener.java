/*
 * Receives metadata results for one AudioItem and forwards them to its Audio291191; for error
 * codes -1 and -3 it records the failing URL in lastBadHtml, and it ignores all other codes.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291191_MetadataListener implements MetadataTask.ResultListener
{
    Audio291191_MetadataListener(Audio291191 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        outer.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode)
    {
        // keep the URL for these two error codes
        switch (responseCode) {
            case -3:
            case -1:
                // Each such error overwrites the previously stored URL.
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    final AudioItem item;
    final Audio291191 outer;
}
