/*
 * Runnable holding only its Audio291148 owner; it needs no item, because the failure message is
 * the same for every track.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291148ErrorRunnable implements Runnable {
	final Audio291148 owner;
	Audio291148ErrorRunnable(Audio291148 owner) {
		this.owner = owner;
	}

	// Shows a prompt saying that the track info is unavailable
	@Override
	public final void run() {		
		// Removes progress dialog 3 and shows a long toast instead of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
						 		Toast.LENGTH_LONG).show();
	}
}
