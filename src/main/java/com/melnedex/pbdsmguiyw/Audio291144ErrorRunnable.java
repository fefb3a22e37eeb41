package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291144ErrorRunnable implements Runnable
{
	final Audio291144 this$0;

	Audio291144ErrorRunnable( final Audio291144 audio )
	{
		this$0 = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
	 */
	@Override public final void run()
	{
		this$0.removeDialog( 3 );

		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
