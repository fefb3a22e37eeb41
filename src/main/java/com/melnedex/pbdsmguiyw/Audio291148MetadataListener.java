/*
 * Listener passed to a MetadataTask for one AudioItem on an Audio291148 screen. Success hands that
 * item and the metadata to showTrackInfoDialog, and a failure at most records the returned HTML.
 */
package com.melnedex.pbdsmguiyw;

	// Receives the result of a metadata read for a track
final class Audio291148MetadataListener implements MetadataTask.ResultListener {
	final Audio291148	owner;
	final AudioItem		item;

	Audio291148MetadataListener(Audio291148 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}
	
	// Callback for a failed metadata read
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the owner. All other errors are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// Both codes overwrite lastBadHtml, so only the text of the latest such error is
				// kept.
				owner.lastBadHtml = html;
			default:
				break;
		}
	}
}
