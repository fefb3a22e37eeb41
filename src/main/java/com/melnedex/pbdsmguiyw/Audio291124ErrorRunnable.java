/*
 * Runnable for a failed track-info lookup on an Audio291124 screen: it closes progress dialog 3
 * and shows unable_to_get_track_info as a long toast, using the owning activity as the Context.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291124ErrorRunnable implements Runnable {
    final Audio291124 activity;

    Audio291124ErrorRunnable(final Audio291124 theOwner) {
        this.activity = theOwner;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a message. No track-info fields change and dialog 2 stays
        // hidden.
        this.activity.removeDialog(3);
        Toast.makeText(
                this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
