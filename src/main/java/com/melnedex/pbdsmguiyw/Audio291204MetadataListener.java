/*
 * Passes a metadata task's outcome to the owner: a result goes to showTrackInfo with the item it
 * was created for, and an error may record its URL.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291204MetadataListener implements MetadataTask.ResultListener {

    final Audio291204 owner;
    final AudioItem item;

    Audio291204MetadataListener(Audio291204 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata result) { owner.showTrackInfo(item, result); }

    @Override
    public final void onError(String url, int code) {
        // Only these error codes keep the URL.
        switch (code) {
            case -3:
            case -1:
                // A later error with either code overwrites the URL stored before.
                owner.lastErrorHtml = url;
                break;
        }
    }
}
