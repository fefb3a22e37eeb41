package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio291209 activity;
    
    TrackInfoErrorRunnable(Audio291209 activity) {
      super();
      this.activity = activity;
    }

      /**
       * Removes dialog 3 and shows a long toast.
       */
      public void run() {
        activity.removeDialog(3);
        
        // The activity is the toast's context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();          
    }
  };
