/*
 * Completes a track info lookup for one AudioItem on an Audio291155 screen. A TrackInfo opens
 * dialog 2 with its artist, album and year beside the item's title and description; a null result
 * becomes a posted toast instead. Both paths clear trackInfoTask and pendingItem.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291155TrackInfoListener implements TrackInfoListener {

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    // Null track info (no tags read) is a failure: the lookup is dropped, dialog 3 is removed
    // and a toast says the track's metadata is not available, with no dialog 2.
    if (trackInfo == null) {
      audio.trackInfoTask = null;
      audio.pendingItem = null;
      // With no handler nothing is posted, so dialog 3 is not removed and no toast appears.
      if (audio.handler != null) {
        audio.handler.post(new Runnable() {
            @Override
            public void run() {
            audio.removeDialog(3);
            // The toast names the item by title, falling back to its uri when the title is null or
            // empty, and to an empty name when there is no item.
            String name = "";
            if (item != null) {
              name = item.title;
              if (name == null || name.length() <= 0) {
                name = item.uri;
              }
            }
            audio.showToast(audio.getString(R.string.track_metadata_na, name));
          }});
      }
      return;
    }

    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);

    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;

    audio.trackInfoArtist = trackInfo.artist;
    audio.trackInfoAlbum = trackInfo.album;
    audio.trackInfoYear = trackInfo.year;
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.dialogScrollReset();

    audio.showingTrackInfo = true;

    audio.pendingItem = null;

    // showingTrackInfo is already true when the dialog appears.
    audio.showDialog(2);

  }

  Audio291155TrackInfoListener (Audio291155 audio, AudioItem item)
  {

    this.audio = audio;
    this.item = item;
  }

  private final Audio291155 audio;
  private final AudioItem item;
}
