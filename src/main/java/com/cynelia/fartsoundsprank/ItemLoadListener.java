/*
 * Passes the metadata lookup result for one AudioItem to Audio545599.handleLookupResult, and keeps
 * the error message for codes -1 and -3.
 */
package com.cynelia.fartsoundsprank;

final class ItemLoadListener implements ResultCallbacks.LoadListener {
   final AudioItem item;
   final Audio545599 outer;
   
   ItemLoadListener(Audio545599 audio, AudioItem audioItem)
   {
      this.outer = audio;
      this.item = audioItem;
   }
   
   @Override
   public final void onLoaded(TrackMetadata result)
   {
      Audio545599.handleLookupResult(this.outer, this.item, result);
   }
   
   @Override
   public final void onError(String message, int code)
   {
      switch (code)
      {
         // For any other code, loadErrorMessage keeps its earlier value.
         default: 
            break;
         case -1: 
         case -3: 
            this.outer.loadErrorMessage = message;
            break;
      }
   }
}
