/*
 * Runnable that closes dialog 3 on the given Audio291132 and shows a long toast saying track info
 * could not be obtained.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio291132 audio;
    TrackInfoErrorNotifier(Audio291132 audio) {
        this.audio=audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
