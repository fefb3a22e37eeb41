package com.melnedex.pbdsmguiyw;

final class Audio291224$18 implements Runnable {
	final Audio291224 activity;
	final AudioItem item;

	Audio291224$18(Audio291224 audio291224, AudioItem audio) {
		activity = audio291224;
		item = audio;
    }

	@Override
	public final void run() {
		// Same as the track-info path with no info: every field except title and description is
		// left blank.
		activity.removeDialog(3);
		Audio291224.access$5100(activity);
		// Here this call comes before the fields are filled, unlike the track-info path.
		Audio291224.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio291224.access$4900(activity);
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
