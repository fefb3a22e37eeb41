package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291117ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio1.removeDialog(3);
        // Dialog 3 is dismissed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio1, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio291117 audio1;

    Audio291117ErrorRunnable(Audio291117 audio)
    {
        audio1 = audio;
    }
}
