package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    private final Audio291215 activity;

    TrackInfoErrorTask(Audio291215 audio291215) {
        activity = audio291215;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast is shown.
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
