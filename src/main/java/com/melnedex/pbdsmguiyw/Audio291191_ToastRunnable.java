/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291191_ToastRunnable implements Runnable
{
    Audio291191_ToastRunnable(Audio291191 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio291191 outer;
}
