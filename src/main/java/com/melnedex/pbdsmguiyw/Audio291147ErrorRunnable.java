/*
 * Runnable for the failure path of a track info lookup on an Audio291147 screen. It needs no item,
 * because the message is the same for every track, and it opens no info dialog.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291147ErrorRunnable implements Runnable {

    final Audio291147 audio;

    Audio291147ErrorRunnable(Audio291147 audio) {
        this.audio = audio;
    }

    // Shows a toast when track information could not be retrieved.
    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the other track info callbacks.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
