/*
 * Passes a stream reader's results back to the activity it was made for: metadata goes, together
 * with the item, to AudioActivity.access$3100, and an error may keep the page's HTML in
 * lastBadHtml.
 */
package com.velvivan.player;

final class AudioActivityMetadataListener implements StreamMetadataReader.Listener {

	final AudioActivity audio;
	final AudioItem item;

	AudioActivityMetadataListener(AudioActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		AudioActivity.access$3100(audio, item, metadata);
	}

	@Override
	public final void onError(String html, int errNum) {
		// Only error codes -3 and -1 keep the returned HTML; any other code is ignored.
		switch (errNum) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
		}
	}

}
