package com.melnedex.pbdsmguiyw;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio291130 owner;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio291130 context, AudioItem item) {
        owner = context;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.releaseTrackInfoProgressDialog();
        owner.resetPlayerPanelTapCount();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setShoutcastMetadataFromStoredMetadata();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
