package com.melnedex.pbdsmguiyw;

final class StreamMetadataListener implements MetadataTask.ResultListener {
    final Audio291130 owner;
    final AudioItem item;
    StreamMetadataListener(Audio291130 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.setMetadata(item, metadata);
    }
    @Override
    public final void onError(String html, int metadataError) {
        // Only codes -3 and -1 keep the HTML on the owner; other codes are ignored.
        switch (metadataError) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
