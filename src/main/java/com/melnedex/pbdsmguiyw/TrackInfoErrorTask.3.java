package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * This task touches a dialog and shows a Toast, so it has to run on the UI thread.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio291165 owner;

	TrackInfoErrorTask(Audio291165 o) {
		owner = o;
	} // ctor
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	} // run
} // class TrackInfoErrorTask
