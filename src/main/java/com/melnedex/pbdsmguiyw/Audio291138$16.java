package com.melnedex.pbdsmguiyw;

final class Audio291138$16 implements MetadataTask.ResultListener
{
	final AudioItem item;
	final Audio291138 audio;
	
	Audio291138$16(Audio291138 audio291138, AudioItem audioItem) {
		super();
		audio = audio291138;
		item = audioItem;
	}
	
	@Override
	public final void onResult(StreamMetadata metadata) {
		Audio291138.showTrackInfoDialog(audio, item, metadata);
	}
	
	@Override
	public final void onError(String errorMessage, int errorType) {
        //	only these two error types keep the message
        switch (errorType) {
        	case -3:
        	case -1:
        		// Other error types leave lastBadHtml unchanged, so it holds the latest message
        		// from one of these two.
        		audio.lastBadHtml = errorMessage;
        		break;
        }
    }

}
