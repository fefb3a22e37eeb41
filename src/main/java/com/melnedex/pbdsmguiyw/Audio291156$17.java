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
		Audio291156.access$5100(owner);
		// Title and description always come from the item, never from the track info.
		owner.trackInfoTitle = item.title;
		
        // A null result still opens dialog 2, with artist, album and year blanked so values from
        // an earlier item do not carry over.
        if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
        owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio291156.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio291156.access$5300(owner);
		owner.showDialog(2);
	}
}
