/*
 * Runnable that shows dialog 2 with only the item's title and description, every other track-info
 * field set to an empty string, after removing dialog 3.
 */
package com.velvivan.player;

final class BasicTrackInfoTask
  implements Runnable {
  final PlayerActivity owner; final AudioItem item;
  BasicTrackInfoTask(PlayerActivity activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    // The dialog is prepared before the fields are written, unlike SongInfoHandler, which prepares
    // it after updating the views.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
