/*
 * Receives the outcome of one MetadataTask for a single AudioItem on an Audio291117 screen.
 * Metadata goes to showTrackInfo together with the item captured at construction, while errors
 * only record their HTML and open nothing.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291117MetadataListener
    implements MetadataTask.ResultListener
{

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml; all other codes are
        // ignored.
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
        // The item comes from the constructor, not from the result, so the dialog always describes
        // the row that started the lookup.
        audio.showTrackInfo(item, metadata);
    }

    final Audio291117 audio;
    final AudioItem item;

    Audio291117MetadataListener(Audio291117 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
