package com.melnedex.pbdsmguiyw;

final class Audio291144ShowInfoRunnable implements Runnable
{
	final Audio291144 this$0;
	final AudioItem val$item;

	Audio291144ShowInfoRunnable( final Audio291144 audio, final AudioItem item )
	{
		this$0 = audio;
		val$item = item;
	}

	/**
	 * Shows dialog 2 using only the item's title and description. The other fields are emptied.
	 */
	@Override public final void run()
	{
		this$0.removeDialog( 3 );

		this$0.pendingTask = null;
		this$0.pendingItem = null;

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;

		this$0.showDialog( 2 );
	}
}
