/*
 * Copies a TrackInfoListener result for one AudioItem into an Audio291202's trackInfo fields and
 * then opens dialog 2. The title and description always come from the item, and artist, album and
 * year come from the result when there is one. The shoutcast text is always blanked on this path.
 */
package com.melnedex.pbdsmguiyw;

/** Inner adapter class. Callback receiving the track info */
final class Audio291202TrackInfoListener implements TrackInfoListener
{
	final Audio291202 activity;
	final AudioItem item;

	Audio291202TrackInfoListener(Audio291202 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are rewritten and dialog 2 is shown.
		activity.removeDialog(3);

		activity.pendingTask = null;

		activity.trackInfoTitle = item.title;

		// track info not always available
		if( trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Without track info these fields become empty strings, never null, and nothing from a
			// previous track is kept.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.infoScrollY = 0;

		activity.showingTrackInfo = true;
		// Unlike pendingTask, which is cleared first, pendingItem is cleared only after every
		// field is set, just before the dialog is shown.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
