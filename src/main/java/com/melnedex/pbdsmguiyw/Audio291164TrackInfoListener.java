/*
 * Copies a TrackInfo for one AudioItem into Audio291164's info fields and then opens dialog 2. The
 * title and description always come from the item. Artist, album and genre come from the TrackInfo
 * when one is given.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291164TrackInfoListener implements TrackInfoListener
{
   final Audio291164 audio;
   final AudioItem item;
   
   Audio291164TrackInfoListener(Audio291164 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      // Dialog 3 is closed before dialog 2 opens.
      audio.removeDialog(3);
      audio.enablePlayPauseButton();
      
      audio.infoTitle = item.title;
      // A null info blanks these fields, so values from an earlier track are not shown.
      if (info != null)
      {
         audio.infoArtist = info.artist;
         audio.infoAlbum = info.album;
         audio.infoGenre = info.genre;
      }
      else
      {
         audio.infoArtist = "";
         audio.infoAlbum = "";
         audio.infoGenre = "";
      }
      // The comment is always cleared, whatever info contains.
      audio.infoComment = "";
      audio.infoDescription = item.description;
      audio.updateTrackInfo();
      audio.showingTrackInfo = true;
      // The controls are refreshed only after the fields are set and showingTrackInfo is true,
      // unlike the no-metadata runnable, which refreshes them first.
      audio.updatePlayerControls();
      audio.showDialog(2);
   } // onTrackInfo()
}
