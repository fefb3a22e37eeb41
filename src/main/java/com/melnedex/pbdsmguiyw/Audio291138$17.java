package com.melnedex.pbdsmguiyw;

final class Audio291138$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio291138 audio;
	
	Audio291138$17(Audio291138 audio291138, AudioItem audioItem) {
		super();
		audio = audio291138;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio291138.clearTrackInfo(audio);
		audio.trackTitle = item.title;
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		}
		else {
			// A null result still opens the dialog. Artist, album and year are blanked rather than
			// kept from the previous track.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio291138.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio291138.resetTrackInfoState(audio);
		audio.showDialog(2);
	}

}
