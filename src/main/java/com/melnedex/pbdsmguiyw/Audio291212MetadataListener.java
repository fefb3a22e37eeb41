/*
 * Carries one item through a metadata fetch and back to its activity. A result is handed with that
 * item to showTrackInfoDialog, and a failure can at most store the page text in lastBadHtml.
 */
package com.melnedex.pbdsmguiyw;

// Receives the stream metadata of an item, or the page that could not be read
final class Audio291212MetadataListener implements MetadataTask.ResultListener
{
    final Audio291212 activity;
    final AudioItem currentStreamableObject;

    Audio291212MetadataListener(Audio291212 activity, AudioItem item)
    {
        this.activity = activity;
        currentStreamableObject = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        // Uses the item captured at construction, not whatever item the activity holds when the
        // result arrives.
        activity.showTrackInfoDialog(currentStreamableObject, streamMetadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the page on the activity as lastBadHtml; any other code is
        // dropped and nothing is shown.
        switch (code)
        {
            case -3:
            case -1:
            {
                activity.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
