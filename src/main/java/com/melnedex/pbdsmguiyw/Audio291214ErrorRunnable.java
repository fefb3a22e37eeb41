/*
 * Failure step for an Audio291214 track-info fetch. It holds the activity because it needs it both
 * to remove dialog 3 and as the Context of the toast.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291214ErrorRunnable implements Runnable {

    final Audio291214 owner;

    Audio291214ErrorRunnable(Audio291214 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure in a long toast. No track-info fields are
        // changed.
        owner.removeDialog(3);
        Toast.makeText(owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
