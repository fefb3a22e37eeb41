package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio291157 
	    audio;
	
	TrackInfoErrorRunnable(final Audio291157 AUDIO) {
		audio = AUDIO;
    return;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
		    audio,
		    R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
		return;
	}
}
