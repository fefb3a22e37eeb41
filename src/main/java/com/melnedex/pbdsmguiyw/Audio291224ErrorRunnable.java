/*
 * Failure step for an Audio291224 track-info request. It leaves every track-info field as it was
 * and only reports the error.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291224ErrorRunnable implements Runnable {
	final Audio291224 activity;
	Audio291224ErrorRunnable(Audio291224 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Closes dialog 3 before the long toast is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
