package com.melnedex.pbdsmguiyw;

final class TrackInfoReadyListener
implements TrackInfoListener {

	final Audio291122 audio;
	final AudioItem item;
	TrackInfoReadyListener(final Audio291122 a, final AudioItem i) {
		this.audio = a;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		audio.removeDialog(3);

		Audio291122.access$5100(audio);

		audio.trackTitle = item.title;
		// A null trackInfo blanks these fields, so values from an earlier track are not shown.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		// Title and description always come from the item, never from trackInfo.
		audio.trackDescription = item.description;
		Audio291122.access$4900(audio);
		audio.showingTrackInfo = true;

		Audio291122.access$5300(audio);
		audio.showDialog(2);
	}
	
}
