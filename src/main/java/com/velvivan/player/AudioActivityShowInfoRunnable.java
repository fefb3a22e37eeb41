/*
 * Shows the track-info dialog for an item whose tags are not read. It removes dialog 3, calls
 * access$5100 and access$5300, fills the trackInfo fields from the item alone and shows dialog 2.
 */
package com.velvivan.player;

final class AudioActivityShowInfoRunnable implements Runnable {

	final AudioActivity audio;
	final AudioItem item;

	AudioActivityShowInfoRunnable(AudioActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		AudioActivity.access$5100(audio);
		AudioActivity.access$5300(audio);

		// Title and description come from the item; every other field is cleared before dialog 2
		// is shown.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		AudioActivity.access$4900(audio);
		// Set before showDialog, so the flag already holds when dialog 2 is created.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
