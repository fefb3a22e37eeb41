package com.melnedex.pbdsmguiyw;

/**
 * Shows the track info dialog with only ITEM's title and description, all other fields blank.
 */
final class ResetTrackRunnable
          implements Runnable {
	
  final Audio291157 
	    audio;
  
  final AudioItem 
      item;
	
  ResetTrackRunnable(final Audio291157 AUDIO,
		                 final AudioItem  ITEM) {
    audio = AUDIO;
    item = ITEM;
    return;
  }

  @Override
  public final void run() {
    
    audio.removeDialog(3);
    Audio291157.access$5100(audio);
    
    Audio291157.access$5300(audio);
    
    // Title and description come from ITEM; the lookup fields are emptied.
    audio.trackInfoTitle =
        item.title;
    
    audio.trackInfoArtist =
        "";
    
    audio.trackInfoAlbum =
        "";
    
    audio.trackInfoYear =
        "";
    
    audio.trackInfoShoutcast = 
        "";

    audio.trackInfoDescription =
        item.description;
    
    Audio291157.access$4900(audio);
    
    audio.showingTrackInfo = true;
    
    audio.showDialog(2);
    
    return;
  }
}
