package com.melnedex.pbdsmguiyw;

/**
 * Shows track info using only the item's title and description, with every other field blank.
 */
final class ShowTrackInfoRunnable 
implements Runnable 
{
	final Audio291200 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio291200 pAudio, AudioItem pItem)
	{
		this.audio = pAudio;
		this.item = pItem;
	}
	
	@Override
	public final void run()
	{
		// Close the progress dialog, then show the track info dialog
		audio.removeDialog(3);
		
		audio.clearTrackInfo();
		// Unlike TrackInfoResultListener, the view is updated right after clearing, before the new
		// fields are set.
		audio.updateTrackInfoView();		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; 
		audio.trackInfoAlbum = ""; 
		audio.trackInfoYear = ""; 
		audio.trackInfoShoutcast = ""; 
		audio.trackInfoDescription = item.description; 
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
