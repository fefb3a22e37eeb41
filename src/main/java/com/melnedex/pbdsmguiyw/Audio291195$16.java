package com.melnedex.pbdsmguiyw;

final class Audio291195$16 implements MetadataTask.ResultListener {
    final Audio291195 audio;
    final AudioItem item;

    Audio291195$16(Audio291195 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onInfoLoaded(StreamMetadata serverMetadata) {
    	audio.onMetadataLoaded(item, serverMetadata);
    }

    /**
     * Only reasons -1 and -3 keep the fingerprint in lastBadHtml. Every other reason, including
     * unlisted ones, is ignored.
     */
    @Override
	public final void onErrorText(String serverFingerprint, int reason) {
    	switch (reason) {
    	case -2:
    	case -4:
    	case -5:
    	case -6:
    	default:
    		break;
    	case -1:
    	case -3:
    		audio.lastBadHtml = serverFingerprint;
    	}
    }
}
