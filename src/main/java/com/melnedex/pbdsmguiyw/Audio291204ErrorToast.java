/*
 * Runnable run for the owner: it dismisses dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291204ErrorToast implements Runnable {

    final Audio291204 owner;

    Audio291204ErrorToast(Audio291204 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
