package com.melnedex.pbdsmguiyw;

/**
 * Fills the activity's track info fields from a lookup result. A null result shows blank artist,
 * album and year.
 */
final class TrackInfoResultListener 
implements TrackInfoListener 
{
	final Audio291200 audio;
	final AudioItem item;
	
	TrackInfoResultListener(Audio291200 pAudio, AudioItem pItem)
	{
		this.audio = pAudio;
		this.item = pItem;
	}
	
	@Override 
	public final void onTrackInfo(TrackInfo info)
	{
		// Close the progress dialog, then show the track info dialog
		audio.removeDialog(3);
		
		// Clearing first keeps values from a previous track out of the dialog.
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		
		// The view is updated after the fields are set and before dialog 2 is shown.
		audio.updateTrackInfoView();
		audio.showDialog(2);
	}	
}
