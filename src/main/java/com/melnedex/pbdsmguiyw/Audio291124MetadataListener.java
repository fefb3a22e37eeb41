/*
 * Ties one MetadataTask to an Audio291124 activity and to the AudioItem the task was started for.
 * Metadata goes to postTrackInfo together with that item. Errors only update lastBadHtml and never
 * open a dialog.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Forwards metadata results for one item to the owning activity.
 */
final class Audio291124MetadataListener implements MetadataTask.ResultListener {
    final Audio291124 activity;
    final AudioItem item;

    Audio291124MetadataListener(final Audio291124 theOwner, final AudioItem theItem) {
        this.activity = theOwner;
        this.item = theItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata theMetadata) {
        // The metadata is passed on unchanged, null included.
        this.activity.postTrackInfo(this.item, theMetadata);
    }

    @Override
    public final void onError(final String theHtml, final int theError) {
        // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
        switch (theError) {
            case -3: {
                this.activity.lastBadHtml = theHtml;
                break;
            }
            case -1: {
                this.activity.lastBadHtml = theHtml;
                break;
            }
        }
    }
}
