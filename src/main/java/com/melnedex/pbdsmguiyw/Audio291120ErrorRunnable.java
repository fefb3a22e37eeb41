/*
 * Removes dialog id 3 from the given Audio291120 and shows a long toast saying track info could
 * not be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291120ErrorRunnable implements Runnable
{
    final Audio291120 audio;

    Audio291120ErrorRunnable(final Audio291120 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
