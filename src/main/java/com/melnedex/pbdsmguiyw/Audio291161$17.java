package com.melnedex.pbdsmguiyw;

final class Audio291161$17 implements TrackInfoListener {
	final Audio291161 activity;

	final AudioItem audioItem;

	Audio291161$17(Audio291161 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();
		// The fields are set and the views updated before the state is refreshed and the dialog
		// shown.
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoState();
		activity.showDialog(2);
	}
}
