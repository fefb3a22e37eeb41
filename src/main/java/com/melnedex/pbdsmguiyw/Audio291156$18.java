package com.melnedex.pbdsmguiyw;

final class Audio291156$18 implements Runnable {
    final Audio291156 owner;
	final AudioItem item;

	Audio291156$18(Audio291156 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

    @Override
    public final void run()
    {
    	// Fills the same fields as the null case in Audio291156$17, but calls access$5300 before
    	// setting them rather than after.
    	owner.removeDialog(3);
        Audio291156.access$5100(owner);
        Audio291156.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio291156.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
