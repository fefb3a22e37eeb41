package com.melnedex.pbdsmguiyw;

/**
 * Sends a metadata result for item to the owner. An error only records a message and shows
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
	public final void onError(String message, int subClass) {
		// Only these error codes keep the message.
		switch (subClass) {
			// Subclasses -3 and -1 keep the message in lastErrorHtml. All other errors are
			// dropped.
			case -3:
			case -1:
				owner.lastErrorHtml = message;
				break;
			default:
				break;
		}
	}
}
