/*
 * Receives MetadataTask results for one AudioItem. Metadata is passed to the screen's
 * showTrackInfo, and for error codes -1 and -3 the returned HTML is stored in lastBadHtml.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291110MetadataListener
    implements MetadataTask.ResultListener
{

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    final Audio291110 audio;
    final AudioItem item;

    Audio291110MetadataListener(Audio291110 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
