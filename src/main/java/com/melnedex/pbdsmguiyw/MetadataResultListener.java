package com.melnedex.pbdsmguiyw;

final class MetadataResultListener
implements MetadataTask.ResultListener {

	final Audio291122 audio;
	final AudioItem item;
	MetadataResultListener(final Audio291122 a, final AudioItem i) {
		this.audio = a;
		this.item = i;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		Audio291122.access$3100(audio, item, metadata);
	}
	
	@Override
	public final void onStatus(final String lastHtml, final int retry) {
		// Only retry values -3 and -1 record the HTML; all other values are ignored.
		switch (retry) {
		case -3:
		case -1:
			audio.lastBadHtml = lastHtml;
			break;
		default:
			break;
		}
	}
	
}
