package com.melnedex.pbdsmguiyw;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio291165 owner;
	final AudioItem item;

	TrackInfoCallback(Audio291165 o, AudioItem a) {
		owner = o;
		item = a;
	} // ctor

	@Override
	public final void onTrackInfoReady(TrackInfo _ti) {
		owner.removeDialog(3);
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		Audio291165 o = owner;
		// Without track info, the fields are cleared to empty strings instead of keeping earlier
		// values.
		if (_ti != null) {
			o.trackInfoArtist = _ti.artist;
			o.trackInfoAlbum = _ti.album;
			o.trackInfoYear = _ti.year;
		} // if
		else {
			o.trackInfoArtist = "";
			o.trackInfoAlbum = "";
			o.trackInfoYear = "";
		} // else
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// State is saved before the dialog opens.
		owner.saveTrackInfoState();
		owner.showDialog(2);
	} // onTrackInfoReady
} // TrackInfoCallback
