package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Reports a failed track info lookup.
 */
final class TrackInfoErrorRunnable 
implements Runnable 
{
	final Audio291200 audio;
	
	TrackInfoErrorRunnable(Audio291200 pAudio)
	{
		this.audio = pAudio;
	}
	
	@Override
	public final void run()
	{
		// Close the progress dialog before reporting the failure
		audio.removeDialog(3);
		
		// The toast uses the activity as its context.
		Toast 
			.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
