/*
 * Closes dialog 3 on the Audio291143 it holds, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291143ErrorRunnable implements Runnable {
    final Audio291143 audio;

    Audio291143ErrorRunnable(final Audio291143 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
