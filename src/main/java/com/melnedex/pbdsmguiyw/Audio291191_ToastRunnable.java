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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio291191 outer;
}
