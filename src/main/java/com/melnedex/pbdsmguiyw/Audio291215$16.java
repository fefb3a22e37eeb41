package com.melnedex.pbdsmguiyw;

final class TrackMetadataListener implements MetadataTask.ResultListener {

    private final Audio291215 activity;
    private final AudioItem item;

    TrackMetadataListener(Audio291215 audio291215, AudioItem audioitem) {
        activity = audio291215;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streammetadata) {
        Audio291215.showTrackInfo(activity, item, streammetadata);
    }

    @Override
    public final void onResult(String result, int resultCode) {
        // Codes -1 and -3 both keep the raw result in lastBadHtml. Any other code is ignored.
        switch (resultCode) {
            case -1:
                activity.lastBadHtml = result;
                break;

            case -3:
                activity.lastBadHtml = result;
                break;
        }
    }
}
