package com.melnedex.pbdsmguiyw;

/**
 * Passes fetched stream metadata to the activity for the given item.
 */
final class MetadataResultListener 
implements MetadataTask.ResultListener 
{
	final Audio291200 audio;
	final AudioItem item;
	
	MetadataResultListener(Audio291200 pAudio, AudioItem pItem)
	{
		this.audio = pAudio;
		this.item = pItem;
	}
	
	@Override 
	public final void onMetadata(StreamMetadata metadata)
	{	
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Any other result code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int httpResultCode)
	{
		// Keep the returned page only for these result codes
		switch (httpResultCode)
		{
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
