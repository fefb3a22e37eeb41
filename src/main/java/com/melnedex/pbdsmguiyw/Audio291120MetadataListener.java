/*
 * Connects a MetadataTask callback to an Audio291120 activity. Both fields are fixed at
 * construction, so each lookup needs its own listener and every result stays tied to the item that
 * started it.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Receives metadata results for one item and passes them to the activity together with that item.
 */
final class Audio291120MetadataListener implements MetadataTask.ResultListener
{
    final Audio291120 audio;
    final AudioItem item;

    Audio291120MetadataListener(final Audio291120 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata result)
    {
        // The result is passed on exactly as received, null included, so showTrackInfo alone
        // decides how missing metadata looks.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String message, final int type)
    {
        switch (type)
        {
            // Only messages of types -3 and -1 are kept. A later message overwrites an earlier
            // one, and all other types are dropped.
            case -3:
            case -1:
            {
                // Keep the message of these event types
                this.audio.lastBadUri = message;
                break;
            }
            default:
                break;
        }
    }
}
