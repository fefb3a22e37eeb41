package com.melnedex.pbdsmguiyw;

final class Audio291110$16
    implements MetadataTask.ResultListener
{

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        switch (i)
        {
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    final Audio291110 audio;
    final AudioItem item;

    Audio291110$16(Audio291110 audio291110, AudioItem audioitem)
    {
        audio = audio291110;
        item = audioitem;
    }
}
