package com.melnedex.pbdsmguiyw;

/**
 * Passes metadata for one item to the activity. Only error codes -3 and -1 keep the error text in
 * lastInfoHtml, and all other codes are ignored.
 */
final class AudioDownloadListener implements MetadataTask.ResultListener {

    final Audio291160 audio;
    final AudioItem item;

    AudioDownloadListener (Audio291160 audio, AudioItem item) {
        super ();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata (StreamMetadata metadata) {
        audio.showTrackInfo (item, metadata);
    }

    @Override
    public final void onError (String errorInfo, int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            audio.lastInfoHtml = errorInfo;
            break;
        default:
        }
    }

}
