/*
 * A Runnable bound to one AudioActivity that ends a failed track-info lookup; it touches a dialog
 * and shows a toast, so it must run on the main thread.
 */
package com.velvivan.player;

import android.widget.Toast;

final class AudioActivityErrorRunnable implements Runnable {

	final AudioActivity audio;

	AudioActivityErrorRunnable(AudioActivity audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 first, then reports the failure as a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
