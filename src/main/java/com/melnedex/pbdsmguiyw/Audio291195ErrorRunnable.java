/*
 * Holds only the Audio291195 activity given at construction; running it ends a failed track-info
 * request through that activity's dialog and toast calls, so it must run on a thread with a
 * Looper, as Toast requires.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291195ErrorRunnable implements Runnable {
    final Audio291195 audio;

    Audio291195ErrorRunnable(Audio291195 audio)
    {
    	this.audio = audio;
    }

    /**
     * Dismisses dialog 3 and reports the failure with a long toast instead of showing details.
     */
    @Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
