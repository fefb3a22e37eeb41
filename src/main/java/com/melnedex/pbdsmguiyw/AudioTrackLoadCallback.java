package com.melnedex.pbdsmguiyw;

/**
 * Forwards stream metadata results for one item to its owner.
 */
final class AudioTrackLoadCallback
	implements StreamMetadataLoader.ResultListener {
	
	final Audio291165 owner;
	final AudioItem item;
	
	AudioTrackLoadCallback(Audio291165 o, AudioItem ai) {
		owner = o;
		item = ai;
	} // ctor
	
	@Override
	public final void onTrackLoaded(StreamMetadata _sm) {
		owner.onStreamMetadataLoaded(item, _sm);
	} // onTrackLoaded
	
	@Override
	public final void onLoadError(String _html, int _code) {
		// Only codes -3 and -1 keep the returned text. Other codes are ignored.
		switch (_code) {
			case -3:
			case -1:
				// keep the text delivered with these error codes
				owner.lastBadHtml = _html;
				break;
		} // switch
	} // onLoadError
	
} // class AudioTrackLoadCallback
