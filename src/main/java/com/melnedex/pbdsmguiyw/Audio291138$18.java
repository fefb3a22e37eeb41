package com.melnedex.pbdsmguiyw;

final class Audio291138$18 implements Runnable
{
	final AudioItem item;
	final Audio291138 audio;
	
	Audio291138$18(Audio291138 audio291138, AudioItem audioItem) {
		super();
		audio = audio291138;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio291138.clearTrackInfo(audio);
		Audio291138.resetTrackInfoState(audio);
		audio.trackTitle = item.title;
		// Only the item's own title and description are shown. Every other field is blanked so
		// nothing from a previous track remains.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio291138.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
