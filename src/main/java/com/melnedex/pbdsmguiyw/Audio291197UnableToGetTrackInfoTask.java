package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class Audio291197UnableToGetTrackInfoTask implements Runnable {

	private final Audio291197 owner;

	Audio291197UnableToGetTrackInfoTask(Audio291197 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Tell the user the track info could not be fetched.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
