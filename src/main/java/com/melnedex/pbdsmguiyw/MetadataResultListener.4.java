package com.melnedex.pbdsmguiyw;

/**
 * Passes metadata for one item to its owner and stores the HTML on the owner only for certain
 * status codes; other HTML is dropped.
 */
final class MetadataResultListener implements MetadataTask.ResultListener {
    
    MetadataResultListener(Audio291159 a, AudioItem i) {
 
        owner = a;
        item = i;

        return;
    }
    
    @Override
    public final void onMetadata(StreamMetadata m) {
        
        owner.handleStreamMetadata(item,m);
        
        return;
    }

    @Override
    public final void onHtml(String html, int status) {
        
        // the HTML is kept only for these two status codes
        switch(status) {
            case -3:
            case -1:
                owner.lastInfoHtml = html;
                break;
            default:
                break;
        }
        
        return;
        
    }

    final Audio291159 owner;
    final AudioItem item;
}
