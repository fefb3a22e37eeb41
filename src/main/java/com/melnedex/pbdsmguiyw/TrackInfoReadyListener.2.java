package com.melnedex.pbdsmguiyw;

/**
 * Fills the track info for one AudioItem from a lookup result and then shows dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final AudioItem ai;
	final Audio291169 audio;

	TrackInfoReadyListener(final Audio291169 audio, final AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = ai.title;
		// A null trackInfo gives empty strings for artist, album and year rather than null. The
		// title and description always come from the AudioItem.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = ai.description;
		this.audio.createTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.dismissTrackInfo();
		this.audio.showDialog(2);
	}
}
