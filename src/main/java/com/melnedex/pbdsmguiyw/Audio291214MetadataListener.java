/*
 * Routes a metadata fetch for one captured item back to its Audio291214. Success goes to
 * showTrackInfo with that item; failure may only record the html.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291214MetadataListener implements MetadataTask.ResultListener {

    final Audio291214 owner;
    final AudioItem   item;

    Audio291214MetadataListener(Audio291214 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // The item passed on is the one given at construction.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError( final String html, final int reason ) {
        // Only reasons -3 and -1 keep the html. Other reasons are ignored, and lastBadHtml keeps
        // its earlier value.
        switch( reason ) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
