package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast; no track info dialog is opened.
 */
final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio291159 a) { owner = a; }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
        return;
    }
    
    final Audio291159 owner;
}
