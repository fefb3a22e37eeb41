package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio291201 owner;

	TrackInfoErrorRunnable( final Audio291201 owner ) { this.owner=owner; }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}		// public final void run()

}		// final class TrackInfoErrorRunnable implements Runnable
