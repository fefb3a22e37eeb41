package com.melnedex.pbdsmguiyw;

final class Audio291155$17 implements TrackInfoListener {

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);

    audio.getThumbnail();
    audio.trackInfoTitle = item.title;

    // Null track info blanks the fields so values from the previous track are not shown.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // The fields must be set first, because populateTrackInfoUI reads them.
    audio.populateTrackInfoUI();

    audio.showingTrackInfo = true;

    audio.unlockTrackInfoDialog();

    // showingTrackInfo is already true when the dialog appears.
    audio.showDialog(2);

  }

  Audio291155$17 (Audio291155 audio, AudioItem item)
  {

    this.audio = audio;
    this.item = item;
  }

  private final Audio291155 audio;
  private final AudioItem item;
}
