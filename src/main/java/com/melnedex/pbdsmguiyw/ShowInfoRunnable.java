/*
 * Fills the Audio291207 track info fields from the AudioItem's title and description, clears the
 * others, redraws, and swaps dialog 3 for dialog 2.
 */
package com.melnedex.pbdsmguiyw;

final class ShowInfoRunnable implements Runnable {
	ShowInfoRunnable(Audio291207 audio, AudioItem item) {
	    this.owner = audio;
	    this.item = item;
	  }
	
	  @Override
	  public final void run() {
		owner.removeDialog(3);
	    owner.clearTrackInfoTask();
	    owner.prepareInfoDialog();
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.redrawInfoDialog();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	  }

	  final Audio291207 owner;
	  final AudioItem item;
}
