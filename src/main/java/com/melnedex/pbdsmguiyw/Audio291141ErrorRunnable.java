package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291141ErrorRunnable implements Runnable
{
    final Audio291141 this$0;

    Audio291141ErrorRunnable(Audio291141 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
