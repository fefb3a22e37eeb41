/*
 * Bound to one Audio291144 at construction; when run, it tells the user through that object that
 * track info could not be fetched.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291144ErrorRunnable implements Runnable
{
	final Audio291144 audio;

	Audio291144ErrorRunnable( final Audio291144 audio )
	{
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast.
	 */
	@Override public final void run()
	{
		audio.removeDialog( 3 );

		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
