package com.melnedex.pbdsmguiyw;

/**
 * Hands metadata on to the owner's track info display. The URL of a failed request is kept
 * only for some response codes.
 */
final class ShowTrackInfoResultListener implements MetadataTask.ResultListener {
    final Audio291139 owner;
    final AudioItem item;

    ShowTrackInfoResultListener(Audio291139 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 store the URL in lastBadHtml. All other codes are ignored.
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
        }
    }
}
