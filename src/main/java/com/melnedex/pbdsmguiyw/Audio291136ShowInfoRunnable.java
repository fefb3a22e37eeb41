/*
 * Opens the track info dialog for an AudioItem using only the item's own title and description,
 * with no fetched metadata. It resets all of the activity's track info fields and the scroll
 * offset before it shows dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291136ShowInfoRunnable implements Runnable {
    final Audio291136 outer;
    final AudioItem item;

    Audio291136ShowInfoRunnable(final Audio291136 activity,
                   final AudioItem item) {
      outer = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // Dialog 3 shows loading progress, dialog 2 shows the track info.
      outer.removeDialog(3);

      outer.trackInfoLoader = null;
      // The pending item is cleared right after the loader, before the fields are filled. Only
      // the title and description carry values here.
      outer.gettingTrackInfo = null;

      outer.trackInfoTitle = item.title;
      // The chained assignment gives all three fields the same empty string in one statement.
      outer.trackInfoArtist
          = outer.trackInfoAlbum
          = outer.trackInfoYear
          = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      // The stored offset is reset so the dialog opens at the top and does not keep an earlier
      // track's position.
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
