package com.melnedex.pbdsmguiyw;

final class Audio291129ShowInfoRunnable implements Runnable {
    final Audio291129 owner;
    final AudioItem item;

    Audio291129ShowInfoRunnable(final Audio291129 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio291129.access$5100(this.owner);

        Audio291129.access$5300(this.owner);

        // Same dialog flow as the track-info listener, but artist, album, year and shoutcast are
        // always blank. Only the title and description come from the item.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio291129.access$4900(this.owner);

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
