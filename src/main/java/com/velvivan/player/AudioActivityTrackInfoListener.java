/*
 * Receives the tags read for one item, fills the activity's trackInfo fields from them and shows
 * dialog 2. Unlike the show-info runnable, it calls access$5300 after showingTrackInfo is set
 * rather than before the fields are filled.
 */
package com.velvivan.player;

final class AudioActivityTrackInfoListener implements TrackInfoListener {

	final AudioActivity audio;
	final AudioItem item;

	AudioActivityTrackInfoListener(AudioActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		AudioActivity.access$5100(audio);

		audio.trackInfoTitle = item.title;
		// Every field is set on each call, so values from an earlier track never carry over. A
		// null info leaves artist, album and year empty.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared on this path; nothing here fills the SHOUTCAST line.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		AudioActivity.access$4900(audio);
		audio.showingTrackInfo = true;
		AudioActivity.access$5300(audio);
		audio.showDialog(2);
	}

}
