package com.melnedex.pbdsmguiyw;

final class TrackInfoCallback implements TrackInfoListener
	{
		final Audio291211	audio;
		final AudioItem		item;

		TrackInfoCallback(Audio291211 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;

		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			audio.removeDialog(3);

			Audio291211.resetTrackInfo(audio);

			audio.trackTitle = item.title;
			// Title and description always come from the list item. A null TrackInfo leaves
			// artist, album and year empty.
			if(trackInfo != null)
			{
				audio.trackArtist = trackInfo.artist;
				audio.trackAlbum = trackInfo.album;
				audio.trackYear = trackInfo.year;
			}
			else
			{
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			Audio291211.updateTrackInfoViews(audio);

			// This is set before refreshTrackInfoDisplay() runs, so the refresh sees the info as
			// showing.
			audio.showingTrackInfo = true;
			Audio291211.refreshTrackInfoDisplay(audio);
			audio.showDialog(2);
		}
	}
