package com.melnedex.pbdsmguiyw;

/**
 * Shows track info from the AudioItem alone, with artist, album, year and shoutcast left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem ai;
	final Audio291169 audio;
	
	ShowTrackInfoRunnable(final Audio291169 audio, final AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.dismissTrackInfo();
		this.audio.trackInfoTitle = ai.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = ai.description;
		this.audio.createTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
