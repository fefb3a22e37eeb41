/*
 * Removes dialog 3 from the held Audio291169 instance, then shows a long toast saying track info
 * could not be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio291169 audio;
	
	UnableToGetInfoRunnable(final Audio291169 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
