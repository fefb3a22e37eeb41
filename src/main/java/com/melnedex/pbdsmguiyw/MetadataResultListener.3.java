package com.melnedex.pbdsmguiyw;

/**
 * Passes stream metadata for one item to the activity.
 */
final class MetadataResultListener implements ResultListener {
    private final Audio291151 activity;
    private final AudioItem item;

    MetadataResultListener(final Audio291151 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML as lastBadHtml. All other codes are ignored.
        switch(code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
