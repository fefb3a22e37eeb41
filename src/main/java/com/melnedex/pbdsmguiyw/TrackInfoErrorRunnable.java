package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio291130 owner;
    TrackInfoErrorRunnable(Audio291130 context) {
        owner = context;

    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
