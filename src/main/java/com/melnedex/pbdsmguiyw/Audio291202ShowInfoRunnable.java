/*
 * Runnable that shows one AudioItem's own title and description in the Audio291202 info dialog,
 * with no looked-up details. It fills the activity's trackInfo fields, resets the scroll offset to
 * 0 and sets showingTrackInfo before showDialog(2), so dialog 2 is prepared from values that are
 * already in place.
 */
package com.melnedex.pbdsmguiyw;

/** Inner adapter class */
final class Audio291202ShowInfoRunnable implements Runnable
{
	final Audio291202 activity;
	final AudioItem item;

	Audio291202ShowInfoRunnable(Audio291202 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same sequence as the track info callback, but the player bar's title becomes the item's,
		// and only the item's title and description are shown; every other field is an empty
		// string.
		activity.removeDialog(3);
		activity.setTrackTitle(item.title);

		activity.pendingTask = null;
		activity.pendingItem = null;

		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.infoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
