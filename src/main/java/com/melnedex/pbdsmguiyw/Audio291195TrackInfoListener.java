/*
 * Turns the TrackInfo read for one AudioItem into either the Audio291195 activity's track info
 * dialog or an error toast. The trackInfo fields are written before showDialog(2), and both paths
 * clear pendingTrackItem and pendingInfoTask, so a later request starts with nothing pending.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291195TrackInfoListener implements TrackInfoListener {
    final Audio291195 audio;
    final AudioItem item;

    Audio291195TrackInfoListener(Audio291195 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Both branches dismiss dialog 3. With info, dialog 2 shows the item's title and description
     * and the file's artist, album and year; the shoutcast field is always empty here. Null info
     * means no tags could be read: unless the activity is finishing or the request was cancelled,
     * the URI is kept in lastBadHtml and a long toast says so. The pending fields are cleared
     * either way.
     */
    @Override
	public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
        if (info != null) {
        	audio.pendingInfoTask = null;
        	audio.trackInfoTitle = item.title;
        	audio.trackInfoArtist = info.artist;
        	audio.trackInfoAlbum = info.album;
        	audio.trackInfoYear = info.year;
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.pendingTrackItem = null;
            audio.showDialog(2);
        } else {
        	// The pendingInfoTask check reads the field before it is cleared at the end of this
        	// branch; with no pending task the error is dropped without a toast.
        	if (!audio.isFinishing() && audio.pendingInfoTask != null && !audio.pendingInfoTask.isCancelled()) {
        		audio.lastBadHtml = item.uri;
        		if (audio.handler != null) {
        			// Posted through the activity's handler so the toast is made on that handler's
        			// thread; with no handler no toast appears, but lastBadHtml is still set.
        			audio.handler.post(new Runnable() {
        				@Override
        				public final void run() {
        					Toast.makeText(audio, audio.getString(R.string.track_metadata_na, item.uri), Toast.LENGTH_LONG).show();
        				}
        			});
        		}
        	}
        	audio.pendingTrackItem = null;
        	audio.pendingInfoTask = null;
        }
    }
}
