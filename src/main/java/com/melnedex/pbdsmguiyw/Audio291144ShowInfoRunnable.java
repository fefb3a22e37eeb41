/*
 * Runnable that takes an Audio291144 object from waiting on a lookup to showing dialog 2, filled
 * only from the AudioItem given at construction. Dialog 3 is removed and the pending task and item
 * are cleared before any field is written.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291144ShowInfoRunnable implements Runnable
{
	final Audio291144 audio;
	final AudioItem item;

	Audio291144ShowInfoRunnable( final Audio291144 audio, final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 using only the item's title and description. The other fields are emptied.
	 */
	@Override public final void run()
	{
		audio.removeDialog( 3 );

		audio.pendingTask = null;
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.showDialog( 2 );
	}
}
