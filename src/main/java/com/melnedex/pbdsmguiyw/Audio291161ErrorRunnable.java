/*
 * Runnable that ends a failed track info lookup on an Audio291161 activity. It removes dialog 3
 * and shows a long toast, opening no info dialog.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291161ErrorRunnable implements Runnable {
	final Audio291161 activity;

	Audio291161ErrorRunnable(Audio291161 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
