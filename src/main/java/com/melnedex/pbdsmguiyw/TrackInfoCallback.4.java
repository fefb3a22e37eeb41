package com.melnedex.pbdsmguiyw;

// callback after getting track info
final class TrackInfoCallback implements TrackInfoListener {
    
    TrackInfoCallback(Audio291159 a, AudioItem i) {
        owner = a;
        item = i;
    }
    
    /**
     * A null info still shows the dialog, with artist, album and year blank. The title and
     * description always come from the item, never from info.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        
        owner.removeDialog(3);
        owner.clearTrackInfoInProgress();
        owner.trackInfoTitle = item.title;
        if(info!=null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.switchTrackInfoFormat();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoTimerTask();
        owner.showDialog(2);
        
        return;
    }
    
    final Audio291159 owner;
    final AudioItem item;
}
