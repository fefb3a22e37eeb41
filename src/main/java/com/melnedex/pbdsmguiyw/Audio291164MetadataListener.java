/*
 * Takes a MetadataTask result for one AudioItem on behalf of Audio291164. On success it forwards
 * the item and metadata to showTrackInfo. On failure it may store the message in errorMessage.
 */
package com.melnedex.pbdsmguiyw;

final class Audio291164MetadataListener implements MetadataTask.ResultListener
{
   final Audio291164 audio;
   final AudioItem item;
   
   Audio291164MetadataListener(Audio291164 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(StreamMetadata metadata)
   {
      // The metadata is passed on without any checks.
      audio.showTrackInfo(item, metadata);
   } // onMetadata()
   
   @Override
   public final void onError(String message, int error)
   {
      // Only these error codes keep the message.
      switch (error)
      {
         case -3:
         case -1:
            audio.errorMessage = message;
            break;
      
         // Other codes leave errorMessage untouched, so an earlier message can remain.
         default:
            break;
      }
   } // onError()
}
