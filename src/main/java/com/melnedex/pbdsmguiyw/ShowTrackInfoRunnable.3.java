package com.melnedex.pbdsmguiyw;

// shows the track info dialog with only the item's own title and description
final class ShowTrackInfoRunnable implements Runnable {
    
    ShowTrackInfoRunnable(Audio291159 a, AudioItem i) {
        owner = a;
        item = i;
    }
    
    /**
     * Same steps as TrackInfoCallback with a null info, except that the timer task is reset before
     * the fields are set rather than after.
     */
    @Override
    public final void run() {
        
        owner.removeDialog(3);
        owner.clearTrackInfoInProgress();
        owner.resetTrackInfoTimerTask();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.switchTrackInfoFormat();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        
        return;
    }
    
    final Audio291159 owner;
    final AudioItem item;
}
