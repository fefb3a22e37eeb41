package com.velvivan.player;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
  final PlayerActivity owner;

  TrackInfoFailedTask(PlayerActivity activity) {
    owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
