package com.melnedex.pbdsmguiyw;

final class EmptyTrackInfoRunnable implements Runnable {
    private final Audio291209 activity;
    private final AudioItem item;
    
    EmptyTrackInfoRunnable(Audio291209 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }

      /**
       * Same outcome as a null result in TrackInfoLoadedListener: only the item's title and
       * description are shown.
       */
      public void run() {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
                  
        // Cleared so values from an earlier track do not remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are filled before the dialog content is updated and shown.
        activity.updateDialogContent();
        activity.showingTrackInfo = true;
        activity.showDialog(2);       
    }
  }
