package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. audio serves as the toast's Context.
 */
final class TrackInfoErrorTask implements Runnable
{
    final Audio291126 audio;

    TrackInfoErrorTask(Audio291126 audio)
    {
        this.audio=audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
