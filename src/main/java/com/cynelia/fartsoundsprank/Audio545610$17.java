package com.cynelia.fartsoundsprank;

/**
 * Fills the details from the captured item alone, with artist, album and year blank. Unlike the
 * track-info path, resetTrackInfoScroll runs before the fields are set.
 */
final class Audio545610$17 implements Runnable {

    final AudioItem    item;
    final Audio545610        owner;


    Audio545610$17( Audio545610 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }


    @Override
    public final void run()
    {

        owner.removeDialog(3);
        owner.resetTrackDetails();
        owner.resetTrackInfoScroll();
        owner.detailsTitle = item.title;

        owner.detailsArtist = "";
        owner.detailsAlbum = "";
        owner.detailsYear = "";

        owner.detailsComment = "";
        owner.detailsDescription = item.description;

        owner.applyTrackDetails();

        owner.showingDetails = true;

        owner.showDialog(2);
    }
}
