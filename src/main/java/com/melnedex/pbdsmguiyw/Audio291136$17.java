package com.melnedex.pbdsmguiyw;

final class Audio291136$17 implements TrackInfoListener {
    final Audio291136 outer;
    final AudioItem item;

    Audio291136$17(final Audio291136 activity,
                   final AudioItem item) {
      outer = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 shows loading progress, dialog 2 shows the track info.
      outer.removeDialog(3);

      // Reset first, so any field not assigned below is cleared.
      Audio291136.resetTrackInfo(outer);
      outer.trackInfoTitle = item.title;

      if (null != trackInfo) {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
      } else {
        // With no track info, blank strings replace the reset values, so the views show nothing
        // rather than old data.
        outer.trackInfoArtist
            = outer.trackInfoAlbum
            = outer.trackInfoYear
            = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      Audio291136.updateTrackInfoViews(outer);
      // The flag is set before the refresh and before dialog 2 is shown.
      outer.showingTrackInfo = true;
      Audio291136.refreshTrackInfoView(outer);
      outer.showDialog(2);
    }
  }
