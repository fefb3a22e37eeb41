package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291138$19 implements Runnable
{
	final Audio291138 audio;
	
	Audio291138$19(Audio291138 audio291138) {
		super();
		audio = audio291138;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed first, then the failure is reported in a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
