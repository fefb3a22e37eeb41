/*
 * Runs for the Audio291136 activity when a track info lookup fails. It closes the loading dialog
 * and shows a long toast in place of the info dialog.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291136ErrorRunnable implements Runnable {
    final Audio291136 outer;

    Audio291136ErrorRunnable(final Audio291136 activity) {
      outer = activity;
    }

    @Override
    public final void run() {
      // Dialog 3 shows loading progress.
      outer.removeDialog(3);
      // Only the progress dialog is dismissed. No track info dialog is shown.
      Toast.makeText(outer,
          R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
  }
