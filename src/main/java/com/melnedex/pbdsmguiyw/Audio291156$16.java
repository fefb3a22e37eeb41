package com.melnedex.pbdsmguiyw;

final class Audio291156$16 implements MetadataTask.ResultListener {
    final Audio291156 owner;
	final AudioItem item;

	Audio291156$16(Audio291156 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

    @Override
    public final void onMetadata(StreamMetadata streammetadata){
		owner.showStreamTrackInfo(item, streammetadata);
	}

    @Override
    public final void onError(String s, int i){
		// Only codes -1 and -3 keep the message on the owner; -2 and any other code are dropped.
		switch(i) {
        case -3: 
        case -1: 
			owner.lastBadHtml = s;
            break;
        case -2: 
        default:
            break;
		}
	}
}
