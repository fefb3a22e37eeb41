package com.melnedex.pbdsmguiyw;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio291201 owner;
	final AudioItem item;

	TrackInfoLoadedListener( final Audio291201 owner, final AudioItem item )
	{
		this.owner=owner;
		this.item=item;
	}		// TrackInfoLoadedListener( Audio291201 owner, AudioItem item )

	@Override
	public final void onTrackInfo( final TrackInfo ti )
	{
		owner.removeDialog(3);

		Audio291201.stopTrackInfoLoading(owner);

		owner.trackInfoTitle=item.title;

		// A null result blanks artist, album and year. Title and description always come from the
		// item.
		if ( ti!=null )
		{
			owner.trackInfoArtist=ti.artist;
			owner.trackInfoAlbum=ti.album;
			owner.trackInfoYear=ti.year;
		}		// if ( ti!=null )
		else
		{
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}		// else

		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;

		Audio291201.updateTrackInfo(owner);

		// This flag is set before refreshTrackInfoState runs, so the refresh sees it.
		owner.showingTrackInfo=true;
		Audio291201.refreshTrackInfoState(owner);
		owner.showDialog(2);
	}		// public final void onTrackInfo( TrackInfo ti )

}		// final class TrackInfoLoadedListener implements TrackInfoListener
