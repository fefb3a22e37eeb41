package com.melnedex.pbdsmguiyw;

/**
 * Bound to one AudioItem, which is passed back to Audio291167 together with the metadata while
 * that item is still pending.
 */
final class Audio291167MetadataListener
implements MetadataTask.ResultListener {
    final Audio291167 this$0;
    final AudioItem val$audioItem;

    Audio291167MetadataListener(Audio291167 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // A result is used only while pendingTrackItem is still this item. Once the dialog is
        // cancelled or another track is requested, the result is dropped, and the progress dialog
        // is removed with the no-track toast.
        if ((this.this$0.pendingTrackItem != null) &&
                this.this$0.pendingTrackItem.equals(this.val$audioItem)) {
            this.this$0.showTrackInfo(this.val$audioItem, metadata);
        } else if (this.this$0.handler != null) {
            this.this$0.handler.post(new Audio291167ErrorRunnable(this.this$0));
        }
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the error text in lastBadHtml. Any other code is dropped.
            case -3:
            case -1: {
                this.this$0.lastBadHtml = error;
                break;
            }
        }
    }
}
