package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using the activity as the toast's context.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio291160 audio;

    TrackInfoErrorTask (Audio291160 audio) {
        this.audio = audio;
    }

    @Override
    public final void run () {
        audio.removeDialog(3);
        Toast.makeText(audio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
