/*
 * Runnable bound to one Audio291202 when it is built; running it reports, on that activity, that
 * track info could not be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/** Inner adapter class */
final class Audio291202ErrorRunnable implements Runnable
{
	final Audio291202 activity;

	Audio291202ErrorRunnable(Audio291202 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and the failure is shown as a long toast.
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
