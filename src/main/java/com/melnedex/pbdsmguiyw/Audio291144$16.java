package com.melnedex.pbdsmguiyw;

/**
 * Listener for metadata fetched for a single item.
 */
final class Audio291144$16 implements MetadataTask.ResultListener
{
	final Audio291144 this$0;
	final AudioItem val$item;

	Audio291144$16( final Audio291144 audio291144, final AudioItem audioitem )
	{
		this$0 = audio291144;
		val$item = audioitem;
	}

	@Override public final void onError( String s, int errorCode )
	{
		switch( errorCode )
		{
			// Only codes -1 and -3 keep the returned text in lastBadHtml. All other codes are
			// ignored.
			case -1:
			case -3:
				this$0.lastBadHtml = s;
				break;
		}
	}

	@Override public final void onMetadata( StreamMetadata streammetadata )
	{
		// Passes the item this listener was created for along with the metadata.
		this$0.showTrackInfo( val$item, streammetadata );
	}
}
