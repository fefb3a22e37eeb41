/*
 * Runnable that reports a failed track info lookup on an Audio291155 screen with a long toast; it
 * holds only the screen, in a private final field.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291155ErrorRunnable
      implements Runnable
{
  public final void run()
  {
    // Dialog 3 is removed even when no track info could be fetched.
    audio.removeDialog(3);

    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


  Audio291155ErrorRunnable (Audio291155 audio)
  {
    this.audio = audio;
  }

  private final Audio291155 audio;
}
