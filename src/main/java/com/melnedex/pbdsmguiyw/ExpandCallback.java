package com.melnedex.pbdsmguiyw;

/**
 * Keeps the AUDIO and ITEM pair for a metadata request.
 */
final class ExpandCallback
          implements MetadataTask.ResultListener {

  final Audio291157 
      audio;
  
  final AudioItem 
      item;
	
  ExpandCallback(final Audio291157 AUDIO,
		               final AudioItem  ITEM) {
    audio = AUDIO;
    item = ITEM;
    return;
  }
      
  @Override
  public final void onResult(final StreamMetadata STREAM_METADATA) {
    Audio291157.access$3100(audio,
                            item,
    		                STREAM_METADATA);
    return;
  }

  @Override
  public final void onError(final String  MESSAGE,
                            final int INTERNAL_ERROR_CODE) {
    // Only codes -3 and -1 keep MESSAGE in lastBadHtml. Any other code is ignored.
    switch (INTERNAL_ERROR_CODE) {
      case -3:
      case -1: {
        audio.lastBadHtml =
            MESSAGE;
        break;
      }
    }
    return;
  }
}
