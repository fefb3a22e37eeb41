package com.melnedex.pbdsmguiyw;

final class ResetTrackRunnable implements Runnable
	{
		final Audio291211	audio;
		final AudioItem		item;

		ResetTrackRunnable(Audio291211 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);

			// Show Track Info using the list item's title and description,
			// using "" for the other track information fields
			Audio291211.resetTrackInfo(audio);
			// The fields match TrackInfoCallback with a null TrackInfo. Here the refresh runs
			// before they are set and before showingTrackInfo is true.
			Audio291211.refreshTrackInfoDisplay(audio);
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			Audio291211.updateTrackInfoViews(audio);
			audio.showingTrackInfo = true;

			audio.showDialog(2);
		}
	}
