package com.melnedex.pbdsmguiyw;

final class TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio291209 activity;
    private final AudioItem item;
    
    TrackInfoLoadedListener(Audio291209 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed and progress hidden before the track info dialog is filled.
      activity.removeDialog(3);
      activity.hideProgress();
      activity.trackInfoTitle = item.title;

      // A null result clears the fields so no values from an earlier track are shown.
      if (trackInfo != null) {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
      } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      // Always cleared on this path.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;

      // Fields must be set before this call, and the content updated before dialog 2 is shown.
      activity.updateDialogContent();
      activity.showingTrackInfo = true;
      activity.clearTrackInfoRequest();
      activity.showDialog(2);  
    }
  }
