/*
 * A Runnable bound to one Audio291164 that, when run, removes dialog 3 and shows a long toast
 * saying track info could not be obtained.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291164ErrorRunnable implements Runnable
{
   final Audio291164 audio;
   
   Audio291164ErrorRunnable(Audio291164 audio)
   {
      this.audio = audio;
   }
   
   @Override
   public final void run()
   {
      // Dialog 3 is closed, and the track info fields are left unchanged.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   } // run()
}
