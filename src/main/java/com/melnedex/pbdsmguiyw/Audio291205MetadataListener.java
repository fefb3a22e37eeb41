/*
 * MetadataTask listener for one AudioItem that hands a result, together with the item, to
 * Audio291205.showTrackInfo. Unlike the Audio291202 listener, a result writes no field of the
 * activity here, and only onError records anything, in lastBadHtml.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Routes metadata results for one AudioItem back to the Audio291205 instance.
 */
final class Audio291205MetadataListener implements MetadataTask.ResultListener {
    final Audio291205 audio;
    final AudioItem item;
    
    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    Audio291205MetadataListener(Audio291205 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
}
