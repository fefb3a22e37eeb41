package com.melnedex.pbdsmguiyw;

final class ShowTrackInfoRunnable
implements Runnable {

	final Audio291122 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(final Audio291122 a, final AudioItem i) {
		this.audio = a;
		this.item = i;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		Audio291122.access$5100(audio);
		Audio291122.access$5300(audio);

		// Only the item's own title and description are known here.
		audio.trackTitle = item.title;
		// Cleared so that values left from a previously shown track do not appear in dialog 2.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio291122.access$4900(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
	
}
