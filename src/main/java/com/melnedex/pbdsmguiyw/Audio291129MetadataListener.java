package com.melnedex.pbdsmguiyw;

final class Audio291129MetadataListener implements MetadataTask.ResultListener {
    final Audio291129 owner;
    final AudioItem item;

    Audio291129MetadataListener(final Audio291129 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int resultCode) {
        // The parked state is dropped, so it cannot be fetched again. No dialog is posted here:
        // onMetadata follows with empty metadata and shows the one info dialog.
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTask = null;

        switch (resultCode) {
            // Codes -3 and -1 keep the URL in the owner's lastBadHtml. All other codes
            // are ignored.
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
                break;
        }
    }
}
