/*
 * Bridges MetadataTask callbacks to one Audio291147 screen for one AudioItem, both fixed at
 * construction.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Handles one item's metadata request. Success shows that item's track info; error codes other
 * than -3 and -1 are ignored.
 */
final class Audio291147MetadataListener implements MetadataTask.ResultListener {

    final Audio291147 audio;
    final AudioItem item;

    Audio291147MetadataListener(Audio291147 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // The item captured at construction is passed on, not the screen's current selection, so
        // the result is matched to the track it was requested for.
        this.audio.showTrackInfo(this.item, metadata);
    }
 
    // Error codes -3 and -1 keep the received text for later use.
    @Override
    public final void onError(final String html, int errorCode) {
        switch (errorCode) {
        case -3:
        case -1: {
                // Each such error overwrites lastBadHtml, so only the latest text is kept.
                this.audio.lastBadHtml = html;
            break;
        }
        default:
            break;
        }
    }
    
}
