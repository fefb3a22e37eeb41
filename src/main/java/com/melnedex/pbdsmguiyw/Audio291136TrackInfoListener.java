/*
 * Receives a TrackInfo lookup for one AudioItem, fills the Audio291136 activity's track info
 * fields and shows the info dialog. Title and description always come from the item. Artist, album
 * and year come from the lookup, or are blanked when it returns null, and that case also records
 * the item's URI as bad.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291136TrackInfoListener implements TrackInfoListener {
    final Audio291136 outer;
    final AudioItem item;

    Audio291136TrackInfoListener(final Audio291136 activity,
                   final AudioItem item) {
      outer = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 shows loading progress, dialog 2 shows the track info.
      outer.removeDialog(3);

      // The finished loader is let go first.
      outer.trackInfoLoader = null;
      // The title comes from the item whether or not the lookup succeeded.
      outer.trackInfoTitle = item.title;

      if (null != trackInfo) {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
      } else {
        // With no track info, blank strings replace the old values, so the views show nothing
        // rather than old data. The URI is kept in lastBadHtml, as for a null stream result.
        outer.trackInfoArtist
            = outer.trackInfoAlbum
            = outer.trackInfoYear
            = "";
        outer.lastBadHtml = item.uri;
      }
      // The Shoutcast text is blanked on both paths, because this listener never supplies it.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      // The saved scroll offset is reset so the new dialog starts at the top.
      outer.trackInfoScrollY = 0;
      // The flag is set before the pending item is cleared and before dialog 2 is shown.
      outer.showingTrackInfo = true;
      outer.gettingTrackInfo = null;
      outer.showDialog(2);
    }
  }
