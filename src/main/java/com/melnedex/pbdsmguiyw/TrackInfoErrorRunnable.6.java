package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
	{
		final Audio291211 audio;

		TrackInfoErrorRunnable(Audio291211 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is removed and a long toast is shown instead of dialog 2.
			audio.removeDialog(3);

            Toast.makeText(audio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
		}
	}
