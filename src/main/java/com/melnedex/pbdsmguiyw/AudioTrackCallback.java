package com.melnedex.pbdsmguiyw;

final class AudioTrackCallback implements StreamMetadataFetcher.ResultListener
	{
		final Audio291211	audio;
		final AudioItem		item;

		AudioTrackCallback(Audio291211 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(StreamMetadata streamMetadata)
		{
			Audio291211.showTrackInfo(audio, item, streamMetadata);
		}

		@Override
		public final void onResult(String html, int result)
		{
			switch(result)
			{
				// Only result codes -3 and -1 store the html. Any other result keeps the previous
				// lastBadHtml.
				case -3:
				case -1:
					// Keep a copy of the html string for these result codes
					audio.lastBadHtml = html;
			}
		}
	}
