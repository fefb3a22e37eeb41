/*
 * Runnable that, when run, removes dialog 3 and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) saying track info could not be fetched.
 */
package com.dalravik.player;

import android.widget.Toast;

final class PlayerActivityErrorRunnable
implements Runnable
{
  final PlayerActivity this$0;

  PlayerActivityErrorRunnable(PlayerActivity activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
