package com.melnedex.pbdsmguiyw;

final class Audio291141MetadataListener implements MetadataTask.ResultListener
{
    final Audio291141 this$0;
    final AudioItem val$item;

    Audio291141MetadataListener(Audio291141 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String errorHtml, int displayMode) {
        // Only display modes -3 and -1 keep the error text; all other modes drop it.
        switch (displayMode) {
            case -3:
            case -1:
                this$0.lastErrorHtml = errorHtml;
                break;
            default:
                break;
        }
    }
}
