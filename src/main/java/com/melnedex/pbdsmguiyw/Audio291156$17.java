package com.melnedex.pbdsmguiyw;

final class Audio291156$17 implements TrackInfoListener {
    final Audio291156 owner;
	final AudioItem item;

	Audio291156$17(Audio291156 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		// The title tag is shown, or the item's title when there is none. The description always
		// comes from the item.
		owner.trackInfoTitle = trackinfo != null && trackinfo.title.length() > 0 ? trackinfo.title : item.title;
		
        // A null result (no tags) still opens dialog 2, with artist, album and year taken from
        // the playlist item, so values from an earlier item do not carry over.
        if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = item.artist;
			owner.trackInfoAlbum = item.album;
			owner.trackInfoYear = item.year;
		}
		
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
