package com.melnedex.pbdsmguiyw;

final class Audio291117$16
    implements MetadataTask.ResultListener
{

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml; all other codes are
        // ignored.
        switch (i)
        {
        default:
            return;

        case -3:
        case -1:
            audio1.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio1.showTrackInfo(item, streammetadata);
    }

    final Audio291117 audio1;
    final AudioItem item;

    Audio291117$16(Audio291117 audio291117, AudioItem audioitem)
    {
        audio1 = audio291117;
        item = audioitem;
    }
}
