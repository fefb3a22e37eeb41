package com.velvivan.player;

final class SongInfoHandler
  implements SongInfoListener {
  final PlayerActivity owner; final AudioItem item;
  SongInfoHandler(PlayerActivity activity, AudioItem audioItem) {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onSongInfo(SongInfo songInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with those three fields empty.
    if (songInfo != null) {
      owner.trackInfoArtist = songInfo.artist;
      owner.trackInfoAlbum = songInfo.album;
      owner.trackInfoYear = songInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
