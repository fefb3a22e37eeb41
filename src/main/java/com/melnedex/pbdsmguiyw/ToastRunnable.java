/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
  ToastRunnable(Audio291207 audio) {
    this.owner = audio;
  }
  
  @Override
  public final void run() {
	owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio291207 owner;
}
