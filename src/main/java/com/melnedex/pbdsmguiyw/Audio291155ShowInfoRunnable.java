/*
 * Runnable that ends an Audio291155 screen's pending lookup, clearing trackInfoTask and
 * pendingItem, and opens dialog 2 built from the AudioItem alone.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291155ShowInfoRunnable
        implements Runnable
{
  public final void run()
  {

    // Fallback without track info: the title and description come from the item, and everything
    // else is blank.
    audio.removeDialog(3);

    audio.trackInfoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The scroll reset goes through dialogScrollReset, and it runs before showingTrackInfo is set.
    audio.dialogScrollReset();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  Audio291155ShowInfoRunnable (Audio291155 audio, AudioItem item)
  {

    this.audio = audio;
    this.item = item;
  }

  private final Audio291155 audio;
  private final AudioItem item;
}
