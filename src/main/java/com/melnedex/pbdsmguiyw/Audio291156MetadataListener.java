/*
 * Routes a MetadataTask's result for the AudioItem fixed at construction to an Audio291156 screen.
 * Metadata goes to showStreamTrackInfo with that item, and an error at most stores the returned
 * text in lastBadHtml.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291156MetadataListener implements MetadataTask.ResultListener {
    final Audio291156 owner;
	final AudioItem item;

	Audio291156MetadataListener(Audio291156 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

    @Override
    public final void onMetadata(StreamMetadata metadata){
		owner.showStreamTrackInfo(item, metadata);
	}

    @Override
    public final void onError(String html, int code){
		// Only codes -1 and -3 keep the message on the owner; -2 and any other code are dropped.
		switch(code) {
        case -3: 
        case -1: 
			owner.lastBadHtml = html;
            break;
        case -2: 
        default:
            break;
		}
	}
}
