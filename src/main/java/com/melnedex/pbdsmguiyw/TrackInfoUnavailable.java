/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * packaged as a Runnable.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
    final Audio291139 owner;

    TrackInfoUnavailable(Audio291139 owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
