/*
 * Runnable bound to one Audio291205 when it is built; running it reports, on that activity, that
 * no track info could be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291205ErrorRunnable implements Runnable {
    final Audio291205 audio;
    
    @Override
    public final void run()
    {
        // Dismisses dialog 3 and tells the user no track info was available.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio291205ErrorRunnable(Audio291205 audio)
    {
        super();
        this.audio = audio;
    }
}
