package com.melnedex.pbdsmguiyw;

final class TrackInfoCallback implements TrackInfoListener {

	TrackInfoCallback(Audio291207 audio, AudioItem item) {
	    this.owner = audio;
	    this.item = item;
	}
	  
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) { 

		// Dialog 3 is dismissed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.youMustConstructAdditionalPages();
		owner.trackInfoTitle = item.title;
		    
		// A null result clears artist, album and year, so values from an earlier track do not
		// carry over.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		    
		// All fields are assigned before the redraw, so the dialog shows this item.
		owner.redrawInfoDialog();
		owner.showingTrackInfo = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	 }

	final Audio291207 owner;
	final AudioItem item;
}
