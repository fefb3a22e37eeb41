/*
 * Runnable holding only its Audio291156 owner; posting it ends a failed lookup with a long
 * unable_to_get_track_info toast.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291156ErrorRunnable implements Runnable {
    final Audio291156 owner;

    Audio291156ErrorRunnable(Audio291156 audio) {
		owner = audio;
	}

    @Override
    public final void run() {
		// Dialog 3 is removed on failure too, and no dialog 2 is opened.
		owner.removeDialog(3);
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
