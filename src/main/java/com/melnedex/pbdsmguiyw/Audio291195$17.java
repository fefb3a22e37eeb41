package com.melnedex.pbdsmguiyw;

final class Audio291195$17 implements TrackInfoListener {
    final Audio291195 audio;
    final AudioItem item;

    Audio291195$17(Audio291195 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Both branches dismiss dialog 3 and then show dialog 2. With null info, only the item's title
     * and description are filled, and artist, album and year are blanked. The shoutcast field is
     * always empty here.
     */
    @Override
	public final void onDetailsLoaded(TrackInfo info) {
    	audio.removeDialog(3);
    	audio.clearTrackInfo();
        if (info != null) {
        	audio.trackInfoTitle = item.title;
        	audio.trackInfoArtist = info.artist;
        	audio.trackInfoAlbum = info.album;
        	audio.trackInfoYear = info.year;
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfo();
            audio.showingTrackInfo = true;
            audio.refreshControls();
            audio.showDialog(2);
        } else {
        	audio.trackInfoTitle = item.title;
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfo();
            audio.showingTrackInfo = true;
            audio.refreshControls();
            audio.showDialog(2);
        }
    }
}
