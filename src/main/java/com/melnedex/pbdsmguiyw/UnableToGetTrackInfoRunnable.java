/*
 * Runnable that removes dialog 3 from the Audio291122 context and shows a long toast saying track
 * info could not be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable {

	final Audio291122 audio;
	UnableToGetTrackInfoRunnable(final Audio291122 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
