package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Cancels and clears any pending fetch, closes dialog 3 and shows a long toast. It must run on a
 * thread with a Looper, as Toast requires.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
    private final Audio291151 activity;

    ShowTrackInfoErrorRunnable(final Audio291151 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Cancel the task currently running
        if (this.activity.pendingItem != null && this.activity.pendingTask != null) {
            this.activity.pendingTask.cancel(true);
            this.activity.pendingTask = null;
            this.activity.pendingItem = null;
        }
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
