package com.melnedex.pbdsmguiyw;

final class StreamMetadataListener implements MetadataTask.ResultListener
{
    final Audio291126 audio;
    final AudioItem item;

    StreamMetadataListener(Audio291126 audio, AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    /**
     * Only reasons -3 and -1 keep the returned html in lastHtml. Any other reason is ignored.
     */
    @Override
    public final void onError(String html, int reason)
    {
        switch(reason)
        {
            case -3:
                audio.lastHtml=html;
                break;

            case -1:
                audio.lastHtml=html;
                break;

            default:
                break;
        }
    }
}
