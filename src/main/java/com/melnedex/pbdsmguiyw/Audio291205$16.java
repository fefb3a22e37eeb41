package com.melnedex.pbdsmguiyw;

/**
 * Routes metadata results for one AudioItem back to the Audio291205 instance.
 */
final class Audio291205$16 implements MetadataTask.ResultListener {
    final Audio291205 audio;
    final AudioItem item;
    
    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    Audio291205$16(Audio291205 audio291205, AudioItem audioitem)
    {
        super();
        audio = audio291205;
        item = audioitem;
    }
}
