package com.melnedex.pbdsmguiyw;

/**
 * Sends a metadata result for item to the owner. An error only records the URL and shows
 * nothing.
 */
final class Audio291197MetadataListener implements MetadataTask.ResultListener {

	private final AudioItem item;
	private final Audio291197 owner;

	Audio291197MetadataListener(Audio291197 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these error codes keep the URL.
		switch (code) {
			// Codes -3 and -1 keep the URL in lastErrorHtml. All other errors are
			// dropped.
			case -3:
			case -1:
				owner.lastErrorHtml = url;
				break;
			default:
				break;
		}
	}
}
