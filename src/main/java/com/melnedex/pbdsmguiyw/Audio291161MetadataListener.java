/*
 * MetadataTask listener that captures one Audio291161 activity and one AudioItem. A successful
 * read calls showTrackInfo with that item, and a failed one at most records the message.
 */
package com.melnedex.pbdsmguiyw;

/**
 * Passes metadata results for one AudioItem back to the activity.
 */
final class Audio291161MetadataListener implements MetadataTask.ResultListener {
	final Audio291161 activity;

	final AudioItem audioItem;

	Audio291161MetadataListener(Audio291161 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		activity.showTrackInfo(audioItem, streamMetadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 keep the message, in lastBadHtml. All other codes are ignored.
		switch (code) {
			case -1:
			case -3:
				// Each such error overwrites the previous text.
				activity.lastBadHtml = message;
		}
	}
}
