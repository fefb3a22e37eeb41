/*
 * Takes a MetadataTask result for Audio291167. A result for a pending item goes to showTrackInfo,
 * and a stale one posts an error runnable instead. A failure may record its text.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Bound to one AudioItem, which is passed back to Audio291167 together with the metadata while
 * that item is still pending.
 */
final class Audio291167MetadataListener
implements MetadataTask.ResultListener {
    final Audio291167 audio;
    final AudioItem item;

    Audio291167MetadataListener(Audio291167 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // A result is used only while pendingTrackItem is still this item. Once the dialog is
        // cancelled or another track is requested, the result is dropped, and the progress dialog
        // is removed with the no-track toast.
        if ((this.audio.pendingTrackItem != null) &&
                this.audio.pendingTrackItem.equals(this.item)) {
            this.audio.showTrackInfo(this.item, metadata);
        } else if (this.audio.handler != null) {
            this.audio.handler.post(new Audio291167ErrorRunnable(this.audio));
        }
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the error text in lastBadHtml. Any other code is dropped.
            case -3:
            case -1: {
                this.audio.lastBadHtml = error;
                break;
            }
        }
    }
}
