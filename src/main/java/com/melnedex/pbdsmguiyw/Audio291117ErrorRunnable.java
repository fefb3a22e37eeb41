/*
 * Runnable for a failed track-info lookup on an Audio291117 screen: it closes dialog 3, then shows
 * the unable_to_get_track_info text as a long toast, with the held activity as the Context.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291117ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio291117 audio;

    Audio291117ErrorRunnable(Audio291117 audio)
    {
        this.audio = audio;
    }
}
