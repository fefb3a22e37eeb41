/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291129ErrorRunnable implements Runnable {
    final Audio291129 owner;

    Audio291129ErrorRunnable(final Audio291129 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
