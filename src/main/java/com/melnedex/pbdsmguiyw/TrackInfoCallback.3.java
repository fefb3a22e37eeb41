package com.melnedex.pbdsmguiyw;

/**
 * Fills the track info fields for ITEM and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback 
          implements TrackInfoListener {
	
  final Audio291157 
      audio;

  final AudioItem 
      item;
	
  TrackInfoCallback(final Audio291157 AUDIO,
		                final AudioItem  ITEM) {
    audio = AUDIO;
    item = ITEM;
    return;
  }

  @Override
	public final void onTrackInfo(final TrackInfo TRACK_INFO) {
      
    audio.removeDialog(3);
    Audio291157.access$5100(audio);
      
    audio.trackInfoTitle =
        item.title;
      
    // A null TRACK_INFO leaves artist, album and year as empty strings, never null.
    if (TRACK_INFO != null) {
      audio.trackInfoArtist = TRACK_INFO.artist;
      audio.trackInfoAlbum = TRACK_INFO.album;
      audio.trackInfoYear = TRACK_INFO.year;
    
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
      
    // Always cleared on this path.
    audio.trackInfoShoutcast = "";
      
    audio.trackInfoDescription =
        item.description;
    
    Audio291157.access$4900(audio);
        
    // Set before showDialog so the dialog sees the flag.
    audio.showingTrackInfo = true;
    
    Audio291157.access$5300(audio);
    
    audio.showDialog(2);
    
    return;
		}
}
