package com.melnedex.pbdsmguiyw;

/**
 * Shows the item's own title and description with every metadata field blank. The track info
 * dialog is removed before the fields are filled.
 */
final class ShowTrackInfoTask implements Runnable
{
    final Audio291126 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio291126 audio, AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        audio.createTrackInfoView();
        audio.removeTrackInfoDialog();

        audio.trackInfoTitle=item.title;
        audio.trackInfoArtist="";
        audio.trackInfoAlbum="";
        audio.trackInfoYear="";
        audio.trackInfoShoutcast="";
        audio.trackInfoDescription=item.description;

        audio.prepareTrackInfoView();

        audio.showingTrackInfo=true;

        audio.showDialog(2);
    }
}
