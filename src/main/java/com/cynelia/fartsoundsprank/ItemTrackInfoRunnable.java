/*
 * Fills Audio545599's info fields from the item alone, with artist, album, year and comment left
 * empty, then applies them and replaces dialog 3 with dialog 2.
 */
package com.cynelia.fartsoundsprank;

final class ItemTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio545599 outer;
   
   ItemTrackInfoRunnable(Audio545599 audio, AudioItem audioItem)
   {
      this.outer = audio;
      this.item = audioItem;
   }
   
   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      Audio545599.resetTrackFields(this.outer);
      // Here the scroll is reset before the fields are filled, unlike in ItemTrackInfoCallback.
      Audio545599.resetTrackInfoScroll(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audio545599.applyTrackInfo(this.outer);
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
