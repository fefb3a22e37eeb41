package com.melnedex.pbdsmguiyw;

final class Audio291144TrackInfoListener implements TrackInfoListener
{
	final Audio291144 this$0;
	final AudioItem val$item;

	Audio291144TrackInfoListener( final Audio291144 audio,
	                               final AudioItem item )
	{
		this$0 = audio;
		val$item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2 once track info arrives.
	 */
	@Override public final void onTrackInfo( TrackInfo trackInfo )
	{
		this$0.removeDialog( 3 );

		this$0.pendingTask = null;

		this$0.trackInfoTitle = val$item.title;

		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if( trackInfo != null )
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		// Title and description always come from the item, not from trackInfo.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;

		this$0.pendingItem = null;

		this$0.showDialog( 2 );
	}
}
