package com.melnedex.pbdsmguiyw;

final class Audio291129MetadataListener implements StreamMetadataReader.ResultListener {
    final Audio291129 owner;
    final AudioItem item;

    Audio291129MetadataListener(final Audio291129 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata m) {
        Audio291129.access$3100(this.owner, this.item, m);
    }

    @Override
    public final void onResult(final String html, final int resultCode) {
        switch (resultCode) {
            // Codes -3 and -1 keep the returned HTML in the owner's lastBadHtml. All other codes
            // are ignored.
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                break;
        }
    }
}
