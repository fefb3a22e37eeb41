/*
 * Holds an Audio291144 and the AudioItem being looked up. onMetadata forwards the result, with
 * that item, to showTrackInfo. onError changes state only for the two codes named below and never
 * shows anything itself.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Listener for metadata fetched for a single item.
 */
final class Audio291144MetadataListener implements MetadataTask.ResultListener
{
	final Audio291144 audio;
	final AudioItem item;

	Audio291144MetadataListener( final Audio291144 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override public final void onError( String html, int errorCode )
	{
		switch( errorCode )
		{
			// Only codes -1 and -3 keep the returned text in lastBadHtml. All other codes are
			// ignored.
			case -1:
			case -3:
				audio.lastBadHtml = html;
				break;
		}
	}

	@Override public final void onMetadata( StreamMetadata metadata )
	{
		// Passes the item this listener was created for along with the metadata.
		audio.showTrackInfo( item, metadata );
	}
}
