package com.cynelia.fartsoundsprank;

/**
 * Fills the activity's detail fields from the track info and the captured item, then shows dialog
 * 2.
 */
final class Audio545610$16 implements TrackDetailsListener {

    final AudioItem    item;
    final Audio545610        owner;


    Audio545610$16( Audio545610 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }


    @Override
    public final void onTrackDetails(TrackInfo trackInfo)
    {

        // Dialog 3 is removed and the fields are reset before new values are set, so nothing from
        // an earlier item remains.
        owner.removeDialog(3);
        owner.resetTrackDetails();

        owner.detailsTitle = item.title;

        // A null trackInfo gives empty strings rather than nulls.
        if (null != trackInfo)
        {
            owner.detailsArtist = trackInfo.artist;
            owner.detailsAlbum = trackInfo.album;
            owner.detailsYear = trackInfo.year;
        }
        else
        {
            owner.detailsArtist = "";
            owner.detailsAlbum = "";
            owner.detailsYear = "";
        }

        owner.detailsComment = "";
        owner.detailsDescription = item.description;

        owner.applyTrackDetails();

        // Set before resetTrackInfoScroll and showDialog(2) run.
        owner.showingDetails = true;

        owner.resetTrackInfoScroll();
        owner.showDialog(2);

    }

}
