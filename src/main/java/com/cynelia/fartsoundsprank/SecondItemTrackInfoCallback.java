/*
 * When track details arrive, it dismisses dialog 3, fills Audio545603's info fields from the item
 * and the TrackInfo, applies them, marks the info loaded and shows dialog 2.
 */
package com.cynelia.fartsoundsprank;

final class SecondItemTrackInfoCallback implements TrackDetailsListener {
   final AudioItem item;
   final Audio545603 outer;
   
   SecondItemTrackInfoCallback(Audio545603 audio, AudioItem audioItem)
   {
      this.outer = audio;
      this.item = audioItem;
   }
   
   @Override
   public final void onTrackDetails(TrackInfo trackInfo)
   {
      this.outer.removeDialog(3);
      Audio545603.resetTrackFields(this.outer);
      this.outer.infoTitle = this.item.title;
      // A null TrackInfo still shows the dialog, with artist, album and year set to empty strings;
      // the comment is cleared in both cases.
      if (trackInfo != null)
      {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoYear = trackInfo.year;
      }
      else
      {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audio545603.applyTrackInfo(this.outer);
      this.outer.trackInfoLoaded = true;
      // Here the scroll reset comes after applyTrackInfo, unlike in SecondItemTrackInfoRunnable.
      Audio545603.resetTrackInfoScroll(this.outer);
      this.outer.showDialog(2);
   }
}
