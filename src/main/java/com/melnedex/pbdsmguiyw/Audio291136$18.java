package com.melnedex.pbdsmguiyw;

final class Audio291136$18 implements Runnable {
    final Audio291136 outer;
    final AudioItem item;

    Audio291136$18(final Audio291136 activity,
                   final AudioItem item) {
      outer = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // Dialog 3 shows loading progress, dialog 2 shows the track info.
      outer.removeDialog(3);

      Audio291136.resetTrackInfo(outer);
      // The view is refreshed right after the reset, before the fields are filled. Only the title
      // and description carry values here.
      Audio291136.refreshTrackInfoView(outer);

      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist
          = outer.trackInfoAlbum
          = outer.trackInfoYear
          = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      Audio291136.updateTrackInfoViews(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
