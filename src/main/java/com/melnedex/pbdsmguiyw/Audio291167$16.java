package com.melnedex.pbdsmguiyw;

/**
 * Bound to one AudioItem, which is passed back to Audio291167 together with the metadata.
 */
final class Audio291167$16
implements MetadataTask.Listener {
    final Audio291167 this$0;
    final AudioItem val$audioItem;

    Audio291167$16(Audio291167 audio291167, AudioItem audioItem) {
        this.this$0 = audio291167;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio291167.access$3100(this.this$0, this.val$audioItem, metadata);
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
