package com.melnedex.pbdsmguiyw;

/**
 * Routes metadata results for one item back to the activity, tagged with the item they were
 * requested for.
 */
final class MetadataResultListener implements MetadataTask.ResultListener {
    final Audio291132 audio;
    final AudioItem item;
    MetadataResultListener(Audio291132 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
    }
    @Override
    public final void onMetadata(StreamMetadata md) {
        audio.onMetadata(item, md);
    }
    @Override
    public final void onHtmlResult(String html, int typ) {
        // keep the HTML only for these two result types
        switch(typ) {
            case -3:
            case -1:
                // Other types leave any earlier lastBadHtml in place.
                audio.lastBadHtml=html;
                break;
            default: break;
        }
    }
}
