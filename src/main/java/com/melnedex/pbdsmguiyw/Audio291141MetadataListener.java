/*
 * Reports the outcome of a metadata request for one AudioItem back to Audio291141. A result goes
 * straight to showTrackInfo along with the item stored at construction. Errors are never shown
 * from here; at most they leave their text in lastErrorHtml.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291141MetadataListener implements MetadataTask.ResultListener
{
    final Audio291141 audio;
    final AudioItem item;

    Audio291141MetadataListener(Audio291141 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorHtml, int code) {
        // Only codes -3 and -1 keep the error text; all other codes drop it.
        switch (code) {
            case -3:
            case -1:
                audio.lastErrorHtml = errorHtml;
                break;
            default:
                break;
        }
    }
}
