/*
 * When run, this closes dialog 3 and refreshes the play controls for one AudioItem. It then fills
 * Audio291164's info fields from that item alone and opens dialog 2.
 */
package com.melnedex.pbdsmguiyw;

 final class Audio291164ShowInfoRunnable implements Runnable
{
   final AudioItem item;
   final Audio291164 audio;
   
   Audio291164ShowInfoRunnable(Audio291164 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      // This is the no-metadata path. It blanks every info field except the title and description
      // before showing dialog 2.
      audio.removeDialog(3);
      audio.enablePlayPauseButton();
      audio.updatePlayerControls();
      audio.infoTitle = item.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
      audio.infoComment = "";
      audio.infoDescription = item.description;
      audio.updateTrackInfo();
      // The flag is raised only after all six fields are filled, just before dialog 2 opens.
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   } // run()
}
