/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast on the given activity. Unlike
 * the success paths, it sets no track-info field and opens no other dialog.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Used when the track info cannot be obtained.
 */
final class Audio291212ErrorRunnable implements Runnable
{
    final Audio291212 activity;

    Audio291212ErrorRunnable(Audio291212 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
