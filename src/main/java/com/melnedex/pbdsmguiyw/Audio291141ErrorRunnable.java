/*
 * Closes dialog 3 on the Audio291141 it holds, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291141ErrorRunnable implements Runnable
{
    final Audio291141 audio;

    Audio291141ErrorRunnable(Audio291141 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
