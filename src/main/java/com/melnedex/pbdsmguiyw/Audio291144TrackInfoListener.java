/*
 * Receives a lookup's TrackInfo for the AudioItem fixed at construction and moves an Audio291144
 * object from waiting to showing dialog 2. Dialog 3 goes first and the task reference is dropped;
 * the fields are then filled, and pendingItem is cleared only just before showDialog(2).
 */
package com.melnedex.pbdsmguiyw;

final class Audio291144TrackInfoListener implements TrackInfoListener
{
	final Audio291144 audio;
	final AudioItem item;

	Audio291144TrackInfoListener( final Audio291144 audio,
	                               final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2 once track info arrives.
	 */
	@Override public final void onTrackInfo( TrackInfo trackInfo )
	{
		audio.removeDialog( 3 );

		audio.pendingTask = null;

		audio.trackInfoTitle = item.title;

		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if( trackInfo != null )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Title and description always come from the item, not from trackInfo.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Zeroed so a newly opened dialog does not start at an earlier track's scroll offset.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.pendingItem = null;

		audio.showDialog( 2 );
	}
}
