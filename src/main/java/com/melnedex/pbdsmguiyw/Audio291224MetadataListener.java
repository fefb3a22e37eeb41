/*
 * Holds one item across a metadata fetch for Audio291224. Success forwards the item to
 * showTrackInfo, and failure may only store the message text in lastBadHtml.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291224MetadataListener implements MetadataTask.ResultListener {
	final Audio291224 activity;
	final AudioItem item;

	Audio291224MetadataListener(Audio291224 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
    }

	@Override
	public final void onMetadata(StreamMetadata meta) {
		// Passes the item on with the metadata.
		activity.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message in lastBadHtml; every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		}
	}
}
