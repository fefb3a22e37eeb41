package com.melnedex.pbdsmguiyw;

/**
 * Passes metadata to the owner activity and records only some errors.
 */
final class MetadataResultListener implements MetadataTask.ResultListener
{
	final Audio291201 owner;
	final AudioItem item;

	MetadataResultListener( final Audio291201 owner, final AudioItem item )
	{
		this.owner=owner;
		this.item=item;
	}		// MetadataResultListener( Audio291201 owner, AudioItem item )

	@Override
	public final void onMetadata( final StreamMetadata streamMetadata )
	{
		Audio291201.handleStreamMetadata(owner,item,streamMetadata);
	}		// public final void onMetadata( StreamMetadata streamMetadata )

	@Override
	public final void onError( final String errorDescription, final int httpCode )
	{
		// Only codes -1 and -3 keep their description in lastBadHtml; all other codes are ignored.
		switch (httpCode)
		{
		case -1:
		case -3:
				owner.lastBadHtml=errorDescription;
			break;
		}		// switch (httpCode)
	}		// public final void onError( String errorDescription, int httpCode )

}		// final class MetadataResultListener implements MetadataTask.ResultListener
