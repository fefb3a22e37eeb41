/*
 * Resets the owner's track info to the given item's title and description, after removing dialog 3
 * and stopping any track-info loading, then shows dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class TrackInfoResetRunnable implements Runnable
{
	final Audio291201 owner;
	final AudioItem item;

	TrackInfoResetRunnable( final Audio291201 owner, final AudioItem item )
	{
		this.owner=owner;
		this.item=item;
	}		// TrackInfoResetRunnable( Audio291201 owner, AudioItem item )

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audio291201.stopTrackInfoLoading(owner);
		Audio291201.refreshTrackInfoState(owner);

		owner.trackInfoTitle=item.title;
		// Only title and description come from the item; these other fields are blanked before
		// updateTrackInfo runs.
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;

		Audio291201.updateTrackInfo(owner);

		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}		// public final void run()

}		// final class TrackInfoResetRunnable implements Runnable
