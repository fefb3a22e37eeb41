package com.melnedex.pbdsmguiyw;

/**
 * Passes metadata for one AudioItem to its Audio291169 and keeps the page for selected error
 * codes.
 */
final class MetadataResultListener implements MetadataTask.ResultListener {
	final AudioItem ai;
	final Audio291169 audio;
	
	MetadataResultListener(final Audio291169 audio, final AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		this.audio.handleMetadata(this.ai, metadata);
	}

	@Override
	public final void onError(final String html, final int error) {
		// keep the page for these error codes
		switch (error) {
		// Only -3 and -1 store the page. Other codes leave lastBadHtml as it was.
		case -3:
		case -1:
			this.audio.lastBadHtml = html;
			break;
		}
	}
}
