/*
 * When run, this removes dialog 3 from its Audio291167 and shows a long toast saying track info
 * could not be obtained.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291167ErrorRunnable
implements Runnable {
    final Audio291167 audio;

    Audio291167ErrorRunnable(Audio291167 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // No trackInfo fields change on this path.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
