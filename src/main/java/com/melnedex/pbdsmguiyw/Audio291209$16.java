package com.melnedex.pbdsmguiyw;

final class TrackMetadataListener implements MetadataTask.ResultListener {

    private final Audio291209 activity;
    private final AudioItem item;
    
    TrackMetadataListener(Audio291209 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }

    /**
     * Only indexes -3 and -1 record the message; every other index is ignored.
     */
    @Override
    public void onError(String errorMsg, int index) {
    	switch (index){
    		case -3:
    		case -1:
    			activity.lastBadHtml = errorMsg;
    			break;
    			
    		default:
    			break;
    	}
    }

    @Override
    public void onResult(StreamMetadata metadata) {
    	// The result is passed on with the item this listener was created for.
    	activity.showTrackInfo(item, metadata);
    }
  }
