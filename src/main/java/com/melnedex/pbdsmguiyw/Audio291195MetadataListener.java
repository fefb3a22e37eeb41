/*
 * Receives the outcome of a MetadataTask for one AudioItem on behalf of the Audio291195 activity.
 * A real result goes to the activity's showTrackInfo, while a failure may record the fingerprint
 * in lastBadHtml and posts a toast through the activity's handler. Both paths read the activity's
 * pendingInfoTask, and onError clears it, so the activity must set that field before the task
 * reports back or the error stays silent.
 */
package com.melnedex.pbdsmguiyw;

import android.widget.Toast;

final class Audio291195MetadataListener implements MetadataTask.ResultListener {
    final Audio291195 audio;
    final AudioItem item;

    Audio291195MetadataListener(Audio291195 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onMetadata(StreamMetadata serverMetadata) {
    	// After onError the task still hands over StreamMetadata.empty(); the toast has then been
    	// posted, so the dialog is not opened.
    	if (serverMetadata != StreamMetadata.empty()) {
    		audio.showTrackInfo(item, serverMetadata);
    	}
    }

    /**
     * Unless the activity is finishing or the request was cancelled, only reasons -1 and -3 keep
     * the fingerprint in lastBadHtml, and every reason posts a long toast naming the stream. The
     * pending request is cleared either way.
     */
    @Override
	public final void onError(final String serverFingerprint, int reason) {
    	// A null pendingInfoTask, as after an earlier clear, skips both the record and the toast,
    	// though the field is still cleared below.
    	if (!audio.isFinishing() && audio.pendingInfoTask != null && !audio.pendingInfoTask.isCancelled()) {
    		switch (reason) {
    		case -2:
    		case -4:
    		case -5:
    		case -6:
    		default:
    			break;
    		case -1:
    		case -3:
    			audio.lastBadHtml = serverFingerprint;
    		}
    		// The toast is posted to the Handler created with the
    		// activity, so it shows on that thread whichever thread
    		// reports the error.
    		if (audio.handler != null) {
    			audio.handler.post(new Runnable() {
    				@Override
    				public final void run() {
    					Toast.makeText(audio,
    							audio.getString(R.string.web_page_metadata_na, serverFingerprint),
    							Toast.LENGTH_LONG).show();
    				}
    			});
    		}
    	}
    	// Cleared only after the checks above, since they read this field; clearing it first would
    	// make every error silent.
    	audio.pendingInfoTask = null;
    }
}
